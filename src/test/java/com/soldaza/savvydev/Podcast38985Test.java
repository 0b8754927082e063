/*
 * Uses the podcast list screen as a user would: taps on the player bar, long-press context menus,
 * options-menu items and the cache state shown in each row. setUp starts the host and the audio
 * and cache services through Start. Each test opens the activity with open, then after each user
 * step calls runServices, which runs the services the app started and returns their actions, so a
 * test can check whether a LOAD or an EXPAND was sent. Rows are read straight from the ListView's
 * children. await polls for results that come from work off the main thread.
 */
package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The podcast's episode list, used as a user would: its feed, player bar, menus and cache states. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h880dp") // all the episodes' rows below the player bar
public class Podcast38985Test {
    static final String P = "com.soldaza.savvydev.";
    /**
     * Manager action prefix; for example PM + "EXPAND".
     */
    static final String PM = P + "Podcast38985.PlaylistManager.action.";
    /**
     * The uri of the episode shown in row 2, "Episode 1: Getting started".
     */
    static final String EPISODE1 = "http://127.0.0.1:8585/episodes/episode1.ogg";

    Application app;
    ActivityController<Podcast38985> controller;
    Podcast38985 screen;
    AudioService player;
    AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Start.host();
        app = RuntimeEnvironment.getApplication();
        // The running service instances, so tests read the player's and the cache's state
        // directly.
        player = (AudioService) Start.service(AudioService.class).get();
        cache = (AudioCacheService) Start.service(AudioCacheService.class).get();
    }

    void open() {
        // setup() takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(Podcast38985.class).setup();
        screen = controller.get();
    }

    ListView list() {
        return (ListView) screen.findViewById(R.id.recycler);
    }

    /** The text of a shown row's view (title, description or cache_state); null while it is not shown. */
    String row(int index, int id) {
        // getChildAt counts only the rows laid out, and it returns null for a row that is not
        // shown.
        View row = list().getChildAt(index);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A tap on the player bar's button. */
    void tap(int id) throws Exception {
        // Asserting visibility first makes a tap on a hidden button fail instead of clicking it.
        assertTrue(screen.findViewById(id).isShown());
        screen.findViewById(id).performClick();
        runServices();
    }

    /** A row's context menu, as a long press builds it. */
    Menu contextMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Fills the menu the way a long press on the row would.
        list().getChildAt(index).createContextMenu(menu);
        return menu;
    }

    /**
     * Joins the item titles, for example "Stream, Share".
     */
    static String titles(Menu menu) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            titles.append(i == 0 ? "" : ", ").append(menu.getItem(i).getTitle());
        }
        return titles.toString();
    }

    void choose(int row, String title) throws Exception {
        Menu menu = contextMenu(row);
        for (int i = 0; i < menu.size(); i++) {
            // Matches the exact title. If none matches, the error lists the titles that were
            // there.
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                screen.onContextItemSelected(menu.getItem(i));
                runServices();
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles(menu));
    }

    Menu options() {
        return shadowOf(screen).getOptionsMenu();
    }

    boolean spinning() {
        // The tests treat the refresh item's expanded action view as the busy indicator while a
        // list is loading.
        return options().findItem(R.id.refresh).isActionViewExpanded();
    }

    void option(int id) throws Exception {
        options().performIdentifierAction(id, 0);
        runServices();
    }

    void await(BooleanSupplier done) throws Exception {
        // At most 300 checks, 10 ms apart, or about 3 s in all, with services run between checks.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            runServices();
        }
        assertTrue(done.getAsBoolean());
    }

    void download(String uri) {
        // Only starts the cache service; the download runs when services are next run.
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri));
    }

    @Test
    public void firstStartExpandsTheFeedThenLaterStartsLoadTheSavedList() throws Exception {
        open();
        ShadowLooper.idleMainLooper();
        // The first started service is the LOAD, which finds no saved list.
        Start.run(shadowOf(app).getNextStartedService()); // LOAD: no saved list yet
        ShadowLooper.idleMainLooper();
        assertTrue(spinning());
        // The EXPAND that follows ends the spinning and fills three rows, newest first, and it
        // saves the list file.
        List<String> actions = runServices();
        assertTrue(actions.toString(), actions.contains(PM + "EXPAND"));
        assertFalse(spinning());
        assertEquals(3, list().getChildCount());
        assertEquals("Episode 3: Caching audio", row(0, R.id.title));
        assertEquals("Why a podcast app downloads before it plays.", row(0, R.id.description));
        assertTrue(app.getFileStreamPath("Podcast38985_playlist.json").exists());

        // The activity is destroyed and reopened, so the saved file is loaded and no EXPAND is
        // sent.
        controller.pause().stop().destroy();
        runServices();
        open();
        actions = runServices();
        assertTrue(actions.toString(), actions.contains(PM + "LOAD") && !actions.contains(PM + "EXPAND"));
        assertFalse(spinning());
        assertEquals("Episode 1: Getting started", row(2, R.id.title));
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() throws Exception {
        open();
        runServices();
        list().getChildAt(1).performClick();
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast38985_Episode.class.getName(), episode.getComponent().getClassName());
        // The episode screen receives the tapped row's index, here 1.
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void playerBarAndContextMenuActOnThePlayerForThisList() throws Exception {
        open();
        runServices();
        // A stopped player offers only Stream and Share.
        assertEquals("Stream, Share", titles(contextMenu(1)));
        choose(1, "Stream");
        assertTrue(player.isPlaying());
        assertEquals("Episode 2: Playlists", player.getCurrentItem().title);
        // A second of looper time runs before the menu is built again, which then offers the
        // controls for a playing track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Stream, Pause, Stop, Rewind, Share", titles(contextMenu(1)));
        choose(1, "Pause");
        assertTrue(player.isPaused());
        // Rewind while paused returns the position to 0.
        choose(1, "Rewind");
        assertEquals(0, player.getCurrentPosition());
        tap(R.id.play);
        assertTrue(player.isPlaying());
        // Next moves down the list from row 1 to row 2, and previous moves back.
        tap(R.id.next);
        assertEquals("Episode 1: Getting started", player.getCurrentItem().title);
        tap(R.id.prev);
        assertEquals("Episode 2: Playlists", player.getCurrentItem().title);
        tap(R.id.pause);
        assertTrue(player.isPaused());
        choose(1, "Stop");
        assertTrue(player.isStopped());
        // After Stop, the menu is back to the stopped set.
        assertEquals("Stream, Share", titles(contextMenu(1)));

        choose(0, "Share");
        // The share text has the title, the episode details in parentheses and the episode's uri.
        assertEquals("Listening to Episode 3: Caching audio (Ana Ruiz, Savvy Developer, Nov 10, 2026) "
                + "http://127.0.0.1:8585/episodes/episode3.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowsFollowTheCacheWhoseDownloadsTheMenuCancelsAndDeletes() throws Exception {
        open();
        runServices();
        // An episode that was never requested shows an empty cache state.
        assertEquals("", row(2, R.id.cache_state));
        download(EPISODE1);
        // Runs the cache's DOWNLOAD. Its request to the downloader is then the next started
        // service.
        Start.run(shadowOf(app).getNextStartedService());
        ShadowLooper.idleMainLooper();
        assertEquals("Queued", row(2, R.id.cache_state));
        // The downloader says it has begun, as it does before the first byte.
        Intent request = shadowOf(app).getNextStartedService();
        // The request's own extras are sent back with DOWNLOADING, so the cache can match it to
        // the episode.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(P + "FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
        ShadowLooper.idleMainLooper();
        assertEquals("Downloading", row(2, R.id.cache_state));
        assertEquals("Cancel download, Share", titles(contextMenu(2)));
        // Item 0 is "Cancel download", and selecting it starts one more service.
        screen.onContextItemSelected(contextMenu(2).getItem(0));
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // The downloader is given the cancel first and the request second, with startIds 1 and 2.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1).withIntent(request).startCommand(0, 2);
        await(() -> "Download cancelled".equals(row(2, R.id.cache_state)));
        // A cancelled download leaves nothing cached.
        assertFalse(cache.isCached(EPISODE1));

        download(EPISODE1);
        // This time the services run to the end, and the episode is downloaded.
        runServices();
        assertEquals("Downloaded", row(2, R.id.cache_state));
        assertEquals("Play, Delete, Share", titles(contextMenu(2)));
        choose(2, "Delete");
        // Deleting reports back with a toast, which is waited for.
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("The downloaded episode was deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("Ready", row(2, R.id.cache_state));
        assertEquals("Stream, Share", titles(contextMenu(2)));
    }

    @Test
    public void optionsMenuRefreshesGoesToTheCurrentEpisodeAndDrivesThePlayer() throws Exception {
        open();
        runServices();
        // Hidden while nothing has been played.
        assertFalse(options().findItem(R.id.goto_current_track).isVisible());
        // Called directly, without runServices, so the spinning can be seen before the EXPAND
        // runs.
        options().performIdentifierAction(R.id.refresh, 0);
        assertTrue(spinning());
        assertTrue(runServices().contains(PM + "EXPAND"));
        assertFalse(spinning());

        choose(0, "Stream");
        // Stopping and restarting the screen while an episode streams makes the go-to item
        // visible.
        controller.pause().stop();
        runServices();
        controller.restart().start().resume();
        runServices();
        assertTrue(options().findItem(R.id.goto_current_track).isVisible());
        option(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals(Podcast38985_Episode.class.getName(), episode.getComponent().getClassName());
        // The episode screen opens at index 0, the episode streamed from row 0.
        assertEquals(0, episode.getIntExtra("TRACK_INDEX", -1));

        // Each repeat item sets the player's repeat mode to the matching value.
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        option(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
        option(R.id.share);
        // The options-menu share text has no details in parentheses, unlike the context-menu
        // share.
        assertEquals("Listening to Episode 3: Caching audio http://127.0.0.1:8585/episodes/episode3.ogg",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        option(R.id.stop);
        assertTrue(player.isStopped());
        option(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs the services the app started; returns their actions. */
    private static List<String> runServices() {
        // An intent with no action is recorded by its component's short class name.
        List<String> actions = new ArrayList<>();
        for (Intent intent : Start.serve()) {
            actions.add(intent.getAction() != null ? intent.getAction() : intent.getComponent().getShortClassName());
        }
        return actions;
    }
}
