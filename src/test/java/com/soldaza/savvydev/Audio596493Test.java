/*
 * Drives the Audio596493 screen under Robolectric as a user would and checks what it shows against
 * the AudioService held by Start.audioService. Each action goes through a helper (click, pick,
 * menu) that ends by calling Start.serve, so the work that action sets off in services is done
 * before the next assertion. Track-info lookups and the ringtone copy run on real threads, so
 * waitFor polls a condition, serving between checks. Start.host runs before each test. Every test
 * opens the same eight-row playlist.
 */
package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio596493 screen used as a user would: launched, tapped, its menus picked. */
@RunWith(RobolectricTestRunner.class)
public class Audio596493Test {
    /**
     * The controller of the current screen; pause, stop, destroy and recreate go through it.
     */
    private ActivityController<Audio596493> screen;
    private Audio596493 activity;

    @Before
    public void setUp() throws Exception {
        Start.host();
    }

    /** Launches the screen, and lets the services it starts and binds do their work. */
    private Audio596493 open(Intent intent) {
        // setup() takes the activity through create, start and resume to a visible state; serving
        // afterwards readies the service the screen uses.
        screen = Robolectric.buildActivity(Audio596493.class, intent).setup();
        Start.serve();
        // Keeps activity pointing at the newest instance, which text, list and menu read after a
        // reopen or recreate.
        return activity = screen.get();
    }

    private static AudioService service() {
        return Start.audioService.get();
    }

    private String text(int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    private void click(View view) {
        view.performClick();
        Start.serve();
    }

    /** Scrolls the list to the row. */
    private View row(int index) {
        // Selecting the row and idling the main looper lets the list lay out at that position.
        list().setSelection(index);
        ShadowLooper.idleMainLooper();
        // The child index is relative to the first visible row, e.g. row 7 with row 4 first on
        // screen is child 3.
        return list().getChildAt(index - list().getFirstVisiblePosition());
    }

    @Test
    public void opensWithItsTitleTheTracksAsRowsAndThePlayerBar() {
        open(null);

        assertTrue(Screens.texts(activity).contains("Audio Player"));
        // Eight tracks: the tones come first, and row 7 is the episode.
        assertEquals(8, list().getAdapter().getCount());
        assertEquals("Tone A", text(row(0), R.id.title));
        assertEquals("A 440 Hz tone.", text(row(0), R.id.description));
        assertEquals("Episode 1: Getting started", text(row(7), R.id.title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.next).getVisibility());
    }

    @Test
    public void aRowTapOrPlayPlaysThatTrackAndTheBarAndControlsActOnTheService() {
        open(null);
        click(row(2));
        assertEquals("Tone E", service().getNowPlayingText());
        assertEquals("Tone E", text(R.id.track_title));
        // Tone E lasts three seconds, so its total time reads 0:03.
        assertEquals("0:03", text(R.id.time_total));
        // Only the main looper's clock is moved by 1000 ms, and the shown position follows it to
        // 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", text(R.id.time_current));

        // Pausing swaps the pause button for play.
        click(activity.findViewById(R.id.pause));
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(activity.findViewById(R.id.play));
        assertTrue(service().isPlaying());
        // Next moves from row 2 to row 3, "Getting started", and prev returns to Tone E.
        click(activity.findViewById(R.id.next));
        assertEquals("Getting started", text(R.id.track_title));
        click(activity.findViewById(R.id.prev));
        assertEquals("Tone E", text(R.id.track_title));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the seek bar's listener as if the user had dragged it (fromUser true) to 2000; the
        // value is taken as milliseconds and read back as position 2000, shown as 0:02.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(2000, service().getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Stopping from the menu also brings back the play button.
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptForTheNextStart() {
        open(null);
        // Each indicator tap moves its mode on and toasts the new mode: shuffle off to on, and
        // repeat to one track.
        click(activity.findViewById(R.id.indicator_shuffle));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        click(activity.findViewById(R.id.indicator_repeat));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
        // Turning shuffle off, then on, from the menu leaves the menu's last choice as the one
        // that must be kept.
        menu(R.id.shuffle_mode_off);
        menu(R.id.shuffle_mode_on);

        // Destroying the screen and opening a new one shows that the modes were stored: both the
        // menu checks and the service's playlist carry them.
        screen.pause().stop().destroy();
        open(null);
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called by hand so that the checked items reflect the stored modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
    }

    @Test
    public void rowContextMenuShowsTrackInfoSetsTheRingtoneAfterThePermissionStepsAndShares() throws Exception {
        // Robolectric's retriever shadow keys metadata by data source; this transform names a
        // file-descriptor source by its offset, so tone_c.ogg read through its asset descriptor
        // matches the "Sox" artist tag.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor toneC = RuntimeEnvironment.getApplication().getAssets().openFd("tone_c.ogg")) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + toneC.getStartOffset()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        }
        // The episode's URL gets a year tag in the same way.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1:8585/episodes/episode1.ogg",
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open(null);

        assertEquals("Sox", text(info(1), R.id.artist_text));
        assertEquals("2024", text(info(3), R.id.year_text));
        View live = info(4);
        // Row 4 is the live item: its dialog joins the item title and the station name and shows
        // the stream's listener counts.
        assertEquals("Live radio\n\nSavvyDev Live", text(live, R.id.title_text));
        assertTrue(text(live, R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));
        // Pointing row 2 at an asset that does not exist makes its lookup fail, which brings up
        // the error toast.
        service().getPlaylist().getItem(2).uri = "gone.ogg";
        pick(2, "Track info");
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        AppOpsManager appOps = activity.getSystemService(AppOpsManager.class);
        // With WRITE_SETTINGS refused, setting a ringtone first shows a dialog whose positive
        // button opens the system's manage-write-settings screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        pick(1, "Set as ringtone");
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Once the op is allowed and that screen's result comes back, the screen asks for storage
        // permission with request code 1.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With storage mounted and the permission granted, the copy starts; it runs on a worker
        // thread, so waitFor polls until a default ringtone URI is set.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Start.serve();
        waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null);

        pick(3, "Share");
        // Row 3's share text carries both the title and the stream URL.
        assertEquals("Listening to Getting started http://127.0.0.1:8585/episodes/episode1.ogg",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuSharesRefreshesTheExpandableListAndGoesToTheCurrentTrack() {
        open(null);
        menu(R.id.share);
        // With nothing played yet, the options menu's share names the first track, Tone A.
        assertEquals("Listening to Tone A", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // This screen has no preferences item.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.preferences));
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh action view stays expanded while the EXPAND request is waiting for the
        // service. Serving lets it finish, which collapses the view and leaves the eight rows.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(shadowOf(activity.getApplication()).peekNextStartedService().getAction().endsWith("action.EXPAND"));
        Start.serve();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(8, list().getAdapter().getCount());

        menu(R.id.goto_current_track);
        // Without a playing track, going to the current track only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreationKeepsTheListItsScrollAndTheInfoDialogAndAutoPlayTrackPlaysOnLaunch() throws Exception {
        // The AutoPlayTrack extra starts row 2, Tone E, as the screen opens.
        open(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Tone E", service().getNowPlayingText());
        pick(1, "Track info");
        // Dialog 2 is the info dialog; it appears only after the background lookup, hence the
        // wait.
        waitFor(() -> shadowOf(activity).getDialogById(2) != null);
        row(4);

        // After recreation the list keeps its rows and its scroll position at row 4.
        screen.recreate();
        Start.serve();
        activity = screen.get();
        assertEquals(8, list().getAdapter().getCount());
        assertEquals(4, list().getFirstVisiblePosition());
        // Android shows again the managed dialogs that were open; Robolectric does not keep them.
        activity.showDialog(2);
        // The reshown dialog still holds row 1's Tone C, so its content survives recreation, and
        // playback of Tone E goes on.
        assertEquals("Tone C", text(shadowOf(activity).getDialogById(2).getWindow().getDecorView(), R.id.title_text));
        assertEquals("Tone E", service().getNowPlayingText());
    }

    /** Track info of a row: the info dialog's view, once the lookup is done; the dialog is closed. */
    private View info(int row) throws Exception {
        pick(row, "Track info");
        // The lookup counts as done once dialog 3 no longer exists and dialog 2 is showing.
        waitFor(() -> shadowOf(activity).getDialogById(3) == null && shadowOf(activity).getDialogById(2).isShowing());
        Dialog info = shadowOf(activity).getDialogById(2);
        // Android prepares a managed dialog each time it is shown; Robolectric only when it makes it.
        activity.onPrepareDialog(2, info);
        // Dismissed so that the next pick starts from a closed dialog; its view can still be read
        // afterwards.
        info.dismiss();
        return info.getWindow().getDecorView();
    }

    /** Long-presses the row and picks the context-menu item with that title. */
    private void pick(int index, String title) {
        // Every item whose title matches is clicked. If none matches, the menu stays open and
        // nothing happens, so a wrong title only shows up as a later failed assertion.
        row(index).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(items).performItemClick(i);
            }
        }
        Start.serve();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        Start.serve();
    }

    /** Lets background work (info lookups, the ringtone copy) finish, with the main thread running. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about 5 s, serving between checks.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            Start.serve();
        }
        // Fails the test if the condition still does not hold when the rounds run out.
        assertTrue(done.getAsBoolean());
    }
}
