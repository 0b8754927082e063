/*
 * Runs the playlist managers as IntentServices, building a new instance for each intent and
 * calling handleIntent, then checks the local broadcasts they send for LOAD, EXPAND, SAVE and
 * CANCEL. listen registers a receiver that writes one screen's manager broadcasts into the shared
 * list. run clears that list, handles its intents in order, then idles the main looper so queued
 * broadcasts arrive before it returns a copy. Between steps, state passes only through each
 * manager's static current or loaded playlist and through files in the app's files directory. The
 * static helpers are also used by AudioServiceTest.
 */
package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowLooper;

/** LOAD, EXPAND and SAVE sent to the playlist managers as the list screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String P = "com.soldaza.savvydev.";
    /**
     * Prefix of every manager extra; for example EXTRA + "FILENAME" names the file to load or
     * save.
     */
    static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Id of the resource-built audio list. AudioServiceTest also checks it after a manager load.
     */
    static final String A93_ID = "Audio596493/playlist_1036767_677140_596493";
    static final String P85_ID = "Podcast38985/podcast_playlist_1036767_677140_38985";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Written by every receiver that listen registers and cleared by run.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Records the manager's broadcasts as "NAME STATUS-or-PLAYLIST_ID". */
    private void listen(String screen) {
        // Each call registers one more receiver. Listening twice to the same screen would record
        // every broadcast twice.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String action = intent.getAction();
                // STATUS is preferred over PLAYLIST_ID. With neither extra only the name is kept,
                // as in "PLAYLIST_SAVED".
                String detail = intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS")
                        : intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // Keeps the text after the last dot, so a full action becomes "PLAYLIST_LOADED".
                broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (detail == null ? "" : " " + detail));
            }
        }, filter);
    }

    /** Handles each intent in a new manager, as the IntentService does, then delivers its broadcasts. */
    private List<String> run(Class<? extends IntentService> manager, Intent... intents) {
        broadcasts.clear();
        for (Intent intent : intents) {
            // A new instance for each intent means nothing carries over in instance fields; only
            // static state and files do.
            Robolectric.buildIntentService(manager, intent).create().handleIntent();
        }
        ShadowLooper.idleMainLooper();
        return new ArrayList<>(broadcasts);
    }

    /**
     * For example ("Audio596493", "LOAD", "x.json") gives the action P +
     * "Audio596493.PlaylistManager.action.LOAD". No component is set, so the caller chooses the
     * manager.
     */
    static Intent intent(String screen, String action, String filename) {
        return new Intent(P + screen + ".PlaylistManager.action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Built from four parallel resource arrays. The id and the activity class are set before
     * parsing, so the list carries both.
     */
    static Playlist audioList(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = A93_ID;
        builder.activityClassName = P + "Audio596493";
        return builder.parseResources(context, R.array.Audio596493_track_files, R.array.Audio596493_track_titles,
                R.array.Audio596493_track_descriptions, R.array.Audio596493_track_types).build();
    }

    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        return uris;
    }

    @Test
    public void loadGivesTheSavedListOrSaysWhyNot() {
        listen("Audio596493");
        Playlist saved = audioList(context);
        // Save, then clear, so that the LOAD below must read the file.
        Audio596493_PlaylistManager.setCurrentPlaylist(saved);
        run(Audio596493_PlaylistManager.class, intent("Audio596493", "SAVE", "Audio596493_playlist.json"));
        Audio596493_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(Arrays.asList("PLAYLIST_LOADED " + A93_ID), run(Audio596493_PlaylistManager.class,
                Audio596493_PlaylistManager.createLoadIntent(context, "Audio596493_playlist.json")));
        Playlist loaded = Audio596493_PlaylistManager.getCurrentPlaylist();
        assertEquals(uris(saved), uris(loaded));
        // Item 0 is an asset and item 4 is live; the source types survive the round trip through
        // the file.
        assertEquals("asset live", loaded.getItem(0).source.type + " " + loaded.getItem(4).source.type);
        assertEquals(P + "Audio596493", loaded.activityClassName);
        assertEquals(PlaylistStatus.FRESH, Audio596493_PlaylistManager.readStatus(context));

        // A missing file is reported as NOT_LOADED with NOT_FOUND, not as an error.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                run(Audio596493_PlaylistManager.class, intent("Audio596493", "LOAD", "missing.json")));
        // Without MAX_AGE_MILLISECS a file may be one day old.
        context.getFileStreamPath("Audio596493_playlist.json").setLastModified(System.currentTimeMillis() - 90000000L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"),
                run(Audio596493_PlaylistManager.class, intent("Audio596493", "LOAD", "Audio596493_playlist.json")));
        // An empty filename gives an error, not NOT_FOUND.
        assertEquals(Arrays.asList("ERROR ERROR_LOADING"),
                run(Audio596493_PlaylistManager.class, intent("Audio596493", "LOAD", "")));
    }

    /** An EXPAND from the podcast's feed, sent to the screen's manager. */
    static Intent expand(String screen, String filename) {
        // SAVE_AFTER_EXPANDING makes a successful expansion save to the given file and report
        // PLAYLIST_SAVED. An empty filename makes the expansion fail instead.
        return intent(screen, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast38985_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast38985_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast38985_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast38985_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * A template with MANUAL load mode and no tracks, which the EXPAND fills in.
     */
    private Playlist podcastTemplate() {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = P85_ID;
        builder.loadMode = Playlist.LoadMode.MANUAL;
        return builder.build();
    }

    @Test
    public void expandReadsTheFeedIntoEpisodesAndSavesThem() throws Exception {
        localserver.LocalServer.start();
        listen("Podcast38985");
        Podcast38985_PlaylistManager.setLoadedPlaylist(podcastTemplate());
        // Expanding and saving are reported in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED " + P85_ID, "PLAYLIST_SAVED"),
                run(Podcast38985_PlaylistManager.class, expand("Podcast38985", "Podcast38985_playlist.json")));
        Playlist expanded = Podcast38985_PlaylistManager.getLoadedPlaylist();
        assertEquals(3, expanded.size());
        // The feed's newest episode comes first. The year field holds the feed's whole date text.
        AudioItem latest = expanded.getItem(0);
        assertEquals("Episode 3: Caching audio|Ana Ruiz|Savvy Developer|4|Tue, 10 Nov 2026 08:00:00 GMT",
                latest.title + "|" + latest.artist + "|" + latest.album + "|" + latest.duration + "|" + latest.year);
        assertEquals("http://127.0.0.1:8585/episodes/episode3.ogg", latest.uri);
        assertEquals("Savvy Dev 2.0 http://127.0.0.1:8585/feed.xml",
                expanded.creator + " " + expanded.version + " " + expanded.location);

        Podcast38985_PlaylistManager.setLoadedPlaylist(null);
        // Reloading from the saved file gives the same uris in the same order, and item 2 keeps
        // its duration of 2.
        assertEquals(Arrays.asList("PLAYLIST_LOADED " + P85_ID), run(Podcast38985_PlaylistManager.class,
                Podcast38985_PlaylistManager.createLoadIntent(context, "Podcast38985_playlist.json")));
        assertEquals(uris(expanded), uris(Podcast38985_PlaylistManager.getLoadedPlaylist()));
        assertEquals(2, Podcast38985_PlaylistManager.getLoadedPlaylist().getItem(2).duration);

        Podcast38985_PlaylistManager.setLoadedPlaylist(null);
        // An empty filename fails the expansion with ERROR_EXPANDING.
        assertEquals(Arrays.asList("ERROR ERROR_EXPANDING"), run(Podcast38985_PlaylistManager.class, expand("Podcast38985", "")));
    }

    @Test
    public void cancelStopsAnExpansionWithOneError() {
        // The same empty template is installed in all three managers, so each expansion starts
        // from it.
        Playlist template = podcastTemplate();
        Audio596493_PlaylistManager.setCurrentPlaylist(template);
        Audio596496_PlaylistManager.setCurrentPlaylist(template);
        Podcast38985_PlaylistManager.setLoadedPlaylist(template);
        for (Class<? extends IntentService> type : Arrays.asList(Audio596493_PlaylistManager.class,
                Audio596496_PlaylistManager.class, Podcast38985_PlaylistManager.class)) {
            String screen = type.getSimpleName().replace("_PlaylistManager", "");
            listen(screen);
            broadcasts.clear();
            IntentServiceController<? extends IntentService> manager =
                    Robolectric.buildIntentService(type, expand(screen, screen + "_playlist.json")).create();
            // The CANCEL goes through onStartCommand first. handleIntent then runs the EXPAND that
            // the controller was built with, and that expansion must find itself cancelled.
            manager.get().onStartCommand(intent(screen, "CANCEL", null), 0, 1);
            manager.handleIntent();
            ShadowLooper.idleMainLooper();
            // The screen name is the failure message, so a failure shows which manager broke.
            assertEquals(screen, Arrays.asList("ERROR CANCELLED_EXPANDING"), broadcasts);
            // A cancelled expansion writes no file.
            assertTrue(!context.getFileStreamPath(screen + "_playlist.json").exists());
        }
        // The podcast manager still holds a list equal to the template, so the cancelled expansion
        // changed nothing.
        assertEquals(template, Podcast38985_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void saveWritesTheCurrentListOrReportsThatThereIsNone() {
        listen("Audio596496");
        Audio596496_PlaylistManager.setCurrentPlaylist(audioList(context));
        assertEquals(Arrays.asList("PLAYLIST_SAVED"),
                run(Audio596496_PlaylistManager.class, intent("Audio596496", "SAVE", "Audio596496_playlist.json")));
        // A non-empty file shows the list was written.
        assertTrue(context.getFileStreamPath("Audio596496_playlist.json").length() > 0);

        Audio596496_PlaylistManager.setCurrentPlaylist(null);
        // With no current list, SAVE reports ERROR_SAVING and does not create a list.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"),
                run(Audio596496_PlaylistManager.class, intent("Audio596496", "SAVE", "other.json")));
        assertNull(Audio596496_PlaylistManager.getCurrentPlaylist());
    }
}
