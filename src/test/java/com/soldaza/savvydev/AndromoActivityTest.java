package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.Toolbar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {

    /** A detail screen on the shared layout whose parent is the (declared) preferences screen. */
    public static class DetailScreen extends AndromoActivity {
        int swatchBackground;
        int swatchText;

        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio596493_activity_title);
        }

        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }

        @Override
        protected boolean isDetailActivity() {
            return true;
        }

        @Override
        protected boolean isParentReachable() {
            return new NavigationHelper().isReachable(this, "material");
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }

        @Override
        public String[] getParentClassNamesArray() {
            return new String[] {"DetailScreen", "PodcastPreferences"};
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Detail";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Detail";
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
            swatchBackground = backgroundColor;
            swatchText = textColor;
        }
    }

    @Test
    public void toolbarCarriesTheTitleAndTheUpArrowThatClosesTheScreen() {
        DetailScreen screen = Robolectric.buildActivity(DetailScreen.class).setup().get();

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals("Audio Player", toolbar.getTitle().toString());
        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(0xFF3F51B5, screen.swatchBackground);
        assertEquals(0xDEFFFFFF, screen.swatchText);

        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void preferencesItemIsAddedOnlyWhenAsked() {
        DetailScreen screen = Robolectric.buildActivity(DetailScreen.class).setup().get();
        Menu menu = new PopupMenu(screen, null).getMenu();

        screen.onCreateOptionsMenu(screen.getMenuInflater(), menu, false);
        assertFalse(menu.findItem(R.id.preferences) != null);
        screen.onCreateOptionsMenu(screen.getMenuInflater(), menu, true);
        screen.onCreateOptionsMenu(screen.getMenuInflater(), menu, true);
        assertNotNull(menu.findItem(R.id.preferences));
        assertEquals(1, menu.size());
    }
}
