/*
 * Checks the preferences screen: the play mode defaults to STREAM, the screen shows its title and
 * the chosen mode as summary, picking the second entry of the play-mode dialog stores
 * DOWNLOAD_AND_PLAY under DEFAULT_PLAY_MODE, and the toolbar's navigation button finishes the
 * activity.
 */
package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {

    @Test
    public void choosingAPlayModeStoresItAndShowsItAsSummary() {
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(RuntimeEnvironment.getApplication()));
        ActivityController<PodcastPreferences> controller = Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        // Runs the work posted during setup before the toolbar and texts are read.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Preferences", toolbar.getTitle().toString());
        assertTrue(Screens.texts(activity).contains("Stream"));

        ListView list = activity.findViewById(android.R.id.list);
        // Position 0 is the play-mode preference; clicking it opens its list dialog.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entry index 1 is the one this test expects to store DOWNLOAD_AND_PLAY.
        dialog.getListView().performItemClick(null, 1, 1);
        dialog.dismiss(); // the dismiss the framework posts after a choice
        ShadowLooper.idleMainLooper();

        assertEquals("DOWNLOAD_AND_PLAY", PreferenceManager.getDefaultSharedPreferences(activity).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayMode.DOWNLOAD_AND_PLAY, PodcastPreferences.getPlayMode(activity));
        assertTrue(Screens.texts(activity).contains("Download and play"));

        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The Toolbar's navigation icon is an ImageButton child, so clicking every ImageButton
            // presses it.
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
