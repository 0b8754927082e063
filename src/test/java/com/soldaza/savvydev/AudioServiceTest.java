/*
 * Drives AudioService under Robolectric by calling onStartCommand with the intents the list
 * screens and the download cache send, and records every local broadcast the service emits. setUp
 * makes every shadow media player report a 2000 ms track, registers one receiver for the four
 * service broadcasts, and creates the service; tearDown destroys it. send and idle clear the
 * shared events list, run the main looper for a given span and return a copy, so each assertion
 * sees only the broadcasts caused by that one step. Tests that need a playlist manager run it
 * synchronously with handleIntent, then idle the main looper so its broadcasts reach the service.
 */
package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** AudioService driven by the intents the list screens and the download cache send it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix for every action and extra name built below; for example P + "broadcast.ERROR" is the
     * error broadcast's action.
     */
    private static final String P = "com.soldaza.savvydev.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends "NAME detail" strings here, and idle clears and copies it. Tests that
     * read it directly clear it themselves first.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Kept so tearDown can destroy the same service that setUp created.
     */
    private ServiceController<AudioService> controller;
    /**
     * The same instance the controller holds; tests call its methods directly instead of going
     * through startService.
     */
    private AudioService service;

    @Before
    public void setUp() {
        // The host's part: every track is 2 s of audio, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(2000, 0));
        // A single filter covers all four broadcasts. The category is listed because an intent
        // carrying CATEGORY_DEFAULT, as the cache broadcast in the second test does, matches only
        // a filter that names that category.
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "TRACK_CHANGED", "POSITION_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the prefix, so "...broadcast.TRACK_CHANGED" is recorded as
                // "TRACK_CHANGED".
                String name = intent.getAction().substring((P + "broadcast.").length());
                // Reads the one extra that matters for each action. The int extras default to -1,
                // so a TRACK_CHANGED without an index is recorded as "TRACK_CHANGED -1". Any
                // action not named here, which is ERROR, falls through to the message.
                Object detail = name.equals("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
                        : name.equals("TRACK_CHANGED") ? intent.getIntExtra(P + "extra.TRACK_INDEX", -1)
                        : name.equals("POSITION_CHANGED") ? intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
                        : intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                events.add(name + " " + detail);
            }
        }, filter);
        // create() runs only onCreate; no start command is delivered, which is why send calls
        // onStartCommand itself.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * A negative trackIndex sends a bare action, as pause, stop, next and previous are sent. Any
     * index is paired with player type 0. The returned list holds only what this command
     * broadcast.
     */
    private List<String> send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex).putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        // Every call passes flags 0 and startId 1.
        service.onStartCommand(intent, 0, 1);
        return idle(Duration.ZERO);
    }

    /**
     * Broadcasts already delivered are dropped before idling; those still queued on the main
     * looper are counted. Duration.ZERO runs only the tasks already due, while 2100 ms lets a 2000
     * ms track reach its end.
     */
    private List<String> idle(Duration time) {
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(time);
        return new ArrayList<>(events);
    }

    @Test
    public void playsPausesSeeksSkipsAndGoesOnAtATracksEnd() {
        // The shared audio list, so track 1 is "Tone C" and track 2 follows it.
        Playlist playlist = PlaylistManagerTest.audioList(context);
        service.setPlaylist(playlist);
        // A play from a stopped player goes through Preparing, announces the track, then Playing
        // at position 0, in that order.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "TRACK_CHANGED 1", "STATE_CHANGED Playing",
                "POSITION_CHANGED 0"), send(service.getPlayAction(), 1));
        assertEquals("Tone C", service.getNowPlayingText());
        assertEquals(2000, service.getDuration());
        // The foreground notification's tap opens the list screen with fromNotification set, so
        // that screen can tell where it was opened from.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(P + "Audio596493", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Pause carries no index and changes only the state. The play of the same index that
        // follows resumes with a single Playing broadcast and no Preparing.
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), send(service.getPauseAction(), -1));
        assertEquals(Arrays.asList("STATE_CHANGED Playing"), send(service.getPlayAction(), 1));
        // seekTo's broadcast is queued, so it shows only after the next idle.
        service.seekTo(500);
        assertEquals(Arrays.asList("POSITION_CHANGED 500"), idle(Duration.ZERO));
        assertEquals(500, service.getCurrentPosition());

        // Next from track 1 moves to 2, and previous brings it back to 1.
        assertTrue(send(service.getNextAction(), -1).contains("TRACK_CHANGED 2"));
        assertTrue(send(service.getPreviousAction(), -1).contains("TRACK_CHANGED 1"));
        // With ONE_TRACK, track 1 ends after 2000 ms and starts again. With OFF, the next 2100 ms
        // end it and move on to track 2, while the list's state stays Playing.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertTrue(idle(Duration.ofMillis(2100)).contains("TRACK_CHANGED 1"));
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        assertTrue(idle(Duration.ofMillis(2100)).contains("TRACK_CHANGED 2"));
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        // Stop is reported once, ends foreground mode and resets the current item to
        // AudioItem.empty().
        assertEquals(Arrays.asList("STATE_CHANGED Stopped"), send(service.getStopAction(), -1));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioItem.empty(), service.getCurrentItem());
        // The feed entry is not audio: playing it fails with a message.
        assertTrue(send(service.getPlayAction(), 5).contains("ERROR Unable to play Savvy Developer podcast"));
    }

    @Test
    public void withTheCacheOnAnHttpTrackPlaysFromItsDownloadedCopy() throws Exception {
        // Track 3 has an http uri, so it can be either streamed or played from a downloaded copy.
        Playlist playlist = PlaylistManagerTest.audioList(context);
        service.setPlaylist(playlist);
        service.setCacheEnabled(true);
        java.io.File copy = new java.io.File(context.getFilesDir(), "episode1.ogg");
        assertTrue(copy.createNewFile());
        // The DOWNLOADED broadcast maps track 3's uri to the empty local file. idleMainLooper
        // delivers it before the play is sent.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(P + "AudioCache.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(P + "extra.FROM_URI", playlist.getUri(3))
                .putExtra(P + "extra.TO_PATH", copy.getPath()));
        ShadowLooper.idleMainLooper();
        send(service.getPlayAction(), 3);
        assertTrue(service.isPlayingCached() && !service.isStreaming());

        // With the cache off, the same track streams even though the copy still exists.
        service.setCacheEnabled(false);
        send(service.getPlayAction(), 3);
        assertTrue(service.isStreaming() && !service.isPlayingCached());

        // The app starts again: no broadcast tells the path; the cache map is loaded back from its file.
        service.setPlaylist(playlist = PlaylistManagerTest.audioList(context));
        service.setCacheEnabled(true);
        // A cache map written by hand, with track 3's uri marked downloaded at a path inside the
        // map's own directory, then saved under the podcast's cache file name.
        AudioCacheMap saved = new AudioCacheMap(null);
        copy = new java.io.File(saved.getDirectory(), "episode1.ogg");
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile());
        saved.setPath(playlist.getUri(3), copy.getPath());
        saved.setDownloaded(playlist.getUri(3), true);
        saved.save(context, "Podcast38985_cache.dat");
        // The loader reads the file named by EXTRA_FILENAME. The next play finds the copy without
        // any DOWNLOADED broadcast.
        Robolectric.buildIntentService(AudioCacheLoader.class,
                new Intent().putExtra(AudioCacheService.EXTRA_FILENAME, "Podcast38985_cache.dat")).create().handleIntent();
        send(service.getPlayAction(), 3);
        assertTrue(service.isPlayingCached() && !service.isStreaming());
    }

    @Test
    public void aPlayWaitingForAListPlaysItOnceItsManagerHasExpandedIt() throws Exception {
        // Started before any EXPAND, since each expansion reads the podcast feed.
        localserver.LocalServer.start();
        // Each manager starts with an empty list named after its screen, so the PLAY below cannot
        // be served from a loaded list.
        Audio596493_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Audio596493", "").build());
        Audio596496_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Audio596496", "").build());
        Podcast38985_PlaylistManager.setLoadedPlaylist(new Playlist.Builder("Podcast38985", "").build());
        for (Class<? extends IntentService> manager : Arrays.asList(Audio596493_PlaylistManager.class,
                Audio596496_PlaylistManager.class, Podcast38985_PlaylistManager.class)) {
            String screen = manager.getSimpleName().replace("_PlaylistManager", "");
            // The PLAY names a list id and carries a PendingIntent to that screen's manager, but
            // it has no player type. The service does not hold this list yet.
            service.onStartCommand(new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                    .putExtra(P + "extra.TRACK_INDEX", 1)
                    .putExtra(P + "extra.PLAYLIST_ID", screen)
                    .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                            new Intent(context, manager), PendingIntent.FLAG_IMMUTABLE)), 0, 1);
            // The EXPAND runs synchronously. After the looper idles, the service has taken the
            // expanded list and played index 1.
            Robolectric.buildIntentService(manager, PlaylistManagerTest.expand(screen, "")).create().handleIntent();
            ShadowLooper.idleMainLooper();
            // Id, size and title are joined into one string so that a failure shows all three
            // values. Index 1 of the three episodes is "Episode 2: Playlists".
            assertEquals(screen + " 3 Episode 2: Playlists", service.getPlaylist().id + " "
                    + service.getPlaylist().size() + " " + service.getNowPlayingText());
        }
    }

    @Test
    public void aPlayForAListItDoesNotHoldHasTheManagerLoadItThenPlays() {
        // The list is saved to a file and the current list is then cleared, so the manager can
        // only get it back by loading that file.
        Audio596493_PlaylistManager.setCurrentPlaylist(PlaylistManagerTest.audioList(context));
        Robolectric.buildIntentService(Audio596493_PlaylistManager.class,
                PlaylistManagerTest.intent("Audio596493", "SAVE", "Audio596493_playlist.json")).create().handleIntent();
        Audio596493_PlaylistManager.setCurrentPlaylist(null);

        // As a list screen hands it to the download cache, which sends it once the track is in.
        Intent play = new Intent(P + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", PlaylistManagerTest.A93_ID)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio596493_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Tone E")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
                        Audio596493_PlaylistManager.createLoadIntent(context, "Audio596493_playlist.json"),
                        PendingIntent.FLAG_IMMUTABLE));
        try {
            // Robolectric records the service started by this PendingIntent instead of running it.
            // getNextStartedService takes it back, and it is handed to the service directly.
            PendingIntent.getService(context, 2, play, PendingIntent.FLAG_IMMUTABLE).send();
        } catch (PendingIntent.CanceledException e) {
            throw new AssertionError(e);
        }
        service.onStartCommand(shadowOf(context).getNextStartedService(), 0, 1);
        // The title comes from the TITLE extra, before any list has been loaded.
        assertEquals("Tone E", service.getNowPlayingText());
        // The service then fired the load PendingIntent; its intent is the next started service.
        Intent load = shadowOf(context).getNextStartedService();
        assertEquals(Audio596493_PlaylistManager.class.getName(), load.getComponent().getClassName());

        // Cleared here so that only the broadcasts that follow the load are checked.
        events.clear();
        Robolectric.buildIntentService(Audio596493_PlaylistManager.class, load).create().handleIntent();
        ShadowLooper.idleMainLooper();
        assertTrue(events.contains("STATE_CHANGED Playing"));
        assertEquals(PlaylistManagerTest.A93_ID, service.getPlaylist().id);
        // The service kept the requested index 2, whose item is tone_e.ogg.
        assertEquals(2, service.currentTrack);
        assertEquals("tone_e.ogg", service.getCurrentItem().uri);
    }
}
