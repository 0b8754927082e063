/*
 * Drives the episode screen under Robolectric, as a user would, and checks what it shows and what
 * the shared AudioService does. setUp starts the host through Start.host, loads the list screen
 * and sends it to the background. open then builds the episode activity for a track index and
 * attaches a watcher that records each status text. The helpers click, menu and seek each act and
 * then call Start.serve, so that started services and main-thread posts finish before the asserts.
 * context does not serve, so its callers do. open must run before any helper, because each of them
 * reads the activity field.
 */
package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The episode screen, opened from the podcast's list as a user would, with its player and menus.
 * The cache's maps outlive a test (as they outlive a screen), so each test downloads its own episode.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast38985_EpisodeTest {
    /**
     * The URI the service reports as current after the episode at track index 2 is played in the
     * play-mode test.
     */
    private static final String EPISODE1 = "http://127.0.0.1:8585/episodes/episode1.ogg";
    /**
     * Set by open; reopen needs it to tear down the previous screen.
     */
    private ActivityController<Podcast38985_Episode> screen;
    private Podcast38985_Episode activity;
    /** What the status line showed, in order. */
    private final List<String> statuses = new ArrayList<>();

    /** The list screen loads the podcast's episodes from the feed, then goes to the background. */
    @Before
    public void setUp() throws Exception {
        // Starts the local server, gives every track 3000 ms, clears the service instances, resets
        // AudioCacheService's static maps and registers the binders; this must happen before any
        // screen binds.
        Start.host();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup takes the list screen to resumed; the serve that follows runs the services it
        // started, so the playlist is loaded before an episode screen reads it.
        ActivityController<Podcast38985> list = Robolectric.buildActivity(Podcast38985.class).setup();
        Start.serve();
        list.pause().stop();
    }

    private void open(int track) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Podcast38985_Episode.class);
        // TRACK_INDEX counts from 0: open(1) shows "2 of 3".
        screen = Robolectric.buildActivity(Podcast38985_Episode.class, intent.putExtra("TRACK_INDEX", track)).setup();
        Start.serve();
        activity = screen.get();
        // Clears after setup and serve, so a reopen drops the previous screen's records and keeps
        // only changes made after this screen opened.
        statuses.clear();
        ((TextView) activity.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                // Tags a text with " [bar]" when the download bar is visible at the moment the
                // text changes, e.g. "Downloading 2.0 kB of 4.8 kB [bar]".
                statuses.add(s + (activity.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE ? " [bar]" : ""));
            }
        });
    }

    private void reopen(int track) {
        // The old screen goes through pause, stop and destroy first, as leaving it would, before
        // the new one is built.
        screen.pause().stop().destroy();
        open(track);
    }

    private static AudioService service() {
        // The single instance made by Start.host, the same one the screens bind to.
        return Start.audioService.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        Start.serve();
    }

    private void menu(int id) {
        // Calls the handler directly with the item from the menu Robolectric built, instead of
        // dispatching a click.
        activity.onOptionsItemSelected(shadowOf(activity).getOptionsMenu().findItem(id));
        Start.serve();
    }

    private void playMode(PlayMode mode) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", mode.name()).commit();
    }

    /** Drags the seek bar to the position, as a user would. */
    private void seek(int position) {
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        seekBar.setProgress(position);
        // setProgress alone reports fromUser as false; this extra call with true makes the screen
        // treat the change as a drag.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
        Start.serve();
    }

    /** Long-presses the player buttons: the context menu's titles; picks the one given, if any. */
    private List<String> context(String pick) {
        activity.findViewById(R.id.buttons).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
            // Picking does not stop the loop, so every title is still collected and each title
            // equal to pick is clicked.
            if (titles.get(i).equals(pick)) {
                shadowOf(items).performItemClick(i);
            }
        }
        // Callers must call Start.serve themselves to run what the chosen item started.
        ShadowDialog.getLatestDialog().dismiss();
        return titles;
    }

    @Test
    public void opensOnTheEpisodeNamedByTrackIndex() {
        open(1);
        assertEquals("Episode 2: Playlists", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("Nov 3", text(R.id.date_text));
        assertEquals("Repeat, shuffle and the playback service.", text(R.id.description_text));
        // 3000 ms from Start.host's media info gives "0:03".
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("", text(R.id.status_text));
        assertEquals(View.GONE, activity.findViewById(R.id.download_progress).getVisibility());
    }

    @Test
    public void playsByThePlayModeAndKeepsThePositionPerEpisode() {
        open(2);
        click(R.id.play);
        assertTrue(service().isPlaying() && service().isStreaming());
        assertEquals(EPISODE1, service().getCurrentItem().uri);
        // The default play mode is STREAM, so playing gives these three statuses in this order.
        assertEquals("[Streaming, Buffering…, Playing]", statuses.toString());
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        seek(2000);
        assertEquals(2000, service().getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));
        menu(R.id.rewind);
        assertEquals(0, service().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        menu(R.id.stop);
        assertTrue(service().isStopped());

        reopen(0);
        // 1500 ms is stored for track 0 and shown as "0:01" after the reopen, because the seconds
        // are cut off rather than rounded.
        seek(1500);
        reopen(0);
        assertEquals(1500, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:01", text(R.id.time_current));

        playMode(PlayMode.DOWNLOAD_AND_PLAY);
        // Edits the loaded playlist in place; the test then expects a partial download status with
        // the bar showing before playback from the cache.
        Podcast38985_PlaylistManager.getLoadedPlaylist().getItem(1).uri += "?slow";
        reopen(1);
        click(R.id.play);
        assertTrue(statuses.contains("Downloading 2.0 kB of 4.8 kB [bar]"));
        assertTrue(service().isPlaying() && service().isPlayingCached());
        assertEquals("Downloaded", text(R.id.status_text));
        assertEquals(View.GONE, activity.findViewById(R.id.download_progress).getVisibility());

        // A download that ends while the service is on another episode keeps this one's position.
        reopen(0);
        // The service is still on track 1 here, so this download finishes for an episode that is
        // not playing.
        menu(R.id.download);
        assertEquals("Downloaded", text(R.id.status_text));
        reopen(0);
        assertEquals(1500, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void optionsMenuSharesGoesToTheCurrentTrackAndOpensThePreferences() {
        open(1);
        menu(R.id.share);
        // The shared text is the title, then author, podcast and date with year in parentheses,
        // then the episode's URI.
        assertEquals("Listening to Episode 2: Playlists (Ben Ortiz, Savvy Developer, Nov 3, 2026) http://127.0.0.1:8585/episodes/episode2.ogg",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        // Before anything is downloaded, in stream mode, neither download nor delete is shown.
        assertFalse(menu.findItem(R.id.download).isVisible() || menu.findItem(R.id.delete).isVisible());

        click(R.id.play);
        reopen(2);
        activity.onPrepareOptionsMenu(menu = shadowOf(activity).getOptionsMenu());
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        menu(R.id.goto_current_track);
        // Goes to the playing track (index 1) from the screen opened on index 2; the same activity
        // now shows that title.
        assertEquals("Episode 2: Playlists", text(R.id.title_text));
        assertTrue((activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Home with the up flag set finishes the screen.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void controlsContextMenuFollowsTheEpisodesState() {
        open(0);
        // Only the first title is checked, because the menu may hold more entries before playback
        // starts.
        assertEquals("[Stream]", context("Stream").subList(0, 1).toString());
        Start.serve();
        assertTrue(service().isPlaying() && service().isStreaming());
        assertEquals("[Stream, Pause, Stop]", context("Pause").subList(0, 3).toString());
        Start.serve();
        assertTrue(service().isPaused());
        seek(1000);
        // While paused at 1000 ms, the whole menu is Stop and Rewind.
        assertEquals("[Stop, Rewind]", context("Rewind").toString());
        Start.serve();
        assertEquals(0, service().getCurrentPosition());
        context("Stop");
        Start.serve();
        assertTrue(service().isStopped());

        playMode(PlayMode.DOWNLOAD_AND_PLAY);
        reopen(0);
        // There is no serve here, so the download is still pending when the menu offers "Cancel
        // download"; the serve that follows returns the FileDownloader cancel intent.
        activity.findViewById(R.id.play).performClick();
        assertTrue(context("Cancel download").contains("Cancel download"));
        assertTrue(Start.serve().stream().anyMatch(i -> FileDownloader.ACTION_CANCEL.equals(i.getAction())));
        context("Stop");
        Start.serve();
        // Once the episode is cached and stopped, only Play and Delete remain, and Play plays from
        // the cache.
        assertEquals("[Play, Delete]", context("Play").toString());
        Start.serve();
        assertTrue(service().isPlaying() && service().isPlayingCached());
    }

    @Test
    public void followsTheServicesAndTheCachesBroadcasts() throws InterruptedException {
        open(0);
        click(R.id.play);
        service().seekTo(1000);
        Start.serve();
        assertEquals("0:01", text(R.id.time_current));
        // Starting the service with its next action moves it from track index 0 to 1; the screen
        // follows the broadcast and shows "2 of 3".
        RuntimeEnvironment.getApplication().startService(new Intent(service().getNextAction(), null,
                RuntimeEnvironment.getApplication(), AudioService.class));
        Start.serve();
        assertEquals("Episode 2: Playlists", text(R.id.title_text));
        assertEquals("2 of 3", text(R.id.track_text));
        assertEquals("Playing", text(R.id.status_text));
        menu(R.id.stop);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.status_text));

        playMode(PlayMode.DOWNLOAD_AND_PLAY);
        Podcast38985_PlaylistManager.getLoadedPlaylist().getItem(2).uri = "http://127.0.0.1:8585/episodes/gone.ogg";
        reopen(2);
        click(R.id.play);
        // The 404 from the local server appears as the status line's error text.
        assertEquals("Error: The server answered 404 Not Found", text(R.id.status_text));

        reopen(1);
        click(R.id.play);
        assertEquals("Downloaded", text(R.id.status_text));
        context("Delete");
        // Polls for up to 500 times 10 ms, serving each time, until the delete's toast appears.
        for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            Start.serve();
        }
        assertTrue(statuses.contains("Deleted"));
        assertEquals("The downloaded episode was deleted", ShadowToast.getTextOfLatestToast());
        // "Deleted" is shown only for a while: after 4.5 s of main-looper time the status shows
        // the playback state again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(4500));
        assertEquals("Playing", text(R.id.status_text));
    }
}
