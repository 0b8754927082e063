package com.soldaza.savvydev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import localserver.LocalServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** The download cache through its intents and binding, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by the app's action and extra names.
     */
    static final String P = "com.soldaza.savvydev.";
    static final String EPISODES = "http://127.0.0.1:8585/episodes/";

    Application app;
    ServiceController<AudioCacheService> cache;
    AudioCacheService service;
    /**
     * One controller per worker class, created on its first intent and reused for later ones, so a
     * worker keeps its state between commands.
     */
    final Map<Class<?>, ServiceController<? extends Service>> workers = new HashMap<>();
    /**
     * Kept in the order received; last searches from the end.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started intents for services this test does not run, such as the autoplay intent sent to
     * AudioService.
     */
    final List<Intent> others = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        app = RuntimeEnvironment.getApplication();
        // The filter takes both downloader actions and the seven cache actions listed below.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(P + "FileDownloader.broadcast.ERROR");
        for (String action : "ERROR ALREADY_IN_CACHE DOWNLOADED STATUS_CHANGE LOADED SAVED DELETED".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        service = start();
    }

    /** Starts (START) and binds the service, as the screens do. */
    @SuppressWarnings("unchecked")
    AudioCacheService start() {
        cache = Robolectric.buildService(AudioCacheService.class, new Intent(AudioCacheService.ACTION_START))
                .create().startCommand(0, 1);
        // The binder's serviceReference gives the running instance; the test calls its methods
        // directly instead of through intents.
        return ((ServiceBinder<AudioCacheService>) cache.get().onBind(new Intent())).serviceReference.get();
    }

    /** The host's part: runs every service the app starts (one instance per class) until done. */
    @SuppressWarnings("unchecked")
    void await(BooleanSupplier done) throws Exception {
        // Up to 1000 rounds of about 10 ms each; every round drains all pending started-service
        // intents before idling the looper.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null;) {
                String name = next.getComponent().getClassName();
                if (name.equals(AudioCacheService.class.getName())) {
                    // Intents for AudioCacheService go back to the same controller, so the state
                    // the test reads stays in the one bound instance.
                    cache.withIntent(next).startCommand(0, 1);
                } else if (name.matches(".*\\.(FileDownloader|AudioCache(Saver|Loader|Updater))")) {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    workers.computeIfAbsent(type, t -> Robolectric.buildService(type).create()).withIntent(next).startCommand(0, 1);
                } else {
                    others.add(next);
                }
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            // Matches by suffix, so callers must pass enough of the action to make it unique:
            // "DOWNLOADED" also ends with "LOADED", hence ".LOADED", and "ERROR" ends both error
            // actions, hence "Cache.broadcast.ERROR" or "Downloader.broadcast.ERROR"; returns null
            // if nothing matches.
            if (broadcasts.get(i).getAction().endsWith(action)) return broadcasts.get(i);
        }
        return null;
    }

    void send(String action, String url) {
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url));
    }

    void download(String url) throws Exception {
        send("DOWNLOAD", url);
        await(() -> service.isCached(url));
    }

    AudioCacheMap saved(String filename) {
        AudioCacheMap map = new AudioCacheMap(null);
        try {
            // A file that does not exist yet leaves the map empty, so an await that polls this
            // simply tries again.
            map.load(app, filename);
        } catch (IOException notYet) {
        }
        return map;
    }

    boolean notificationShown() {
        return !shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty();
    }

    @Test
    public void downloadsAnEpisodeThenSendsItsAutoplayIntent() throws Exception {
        String url = EPISODES + "episode1.ogg";
        // The service sends this pending intent once the download is done; since AudioService is
        // not run here, await puts its intent in others.
        PendingIntent play = PendingIntent.getService(app, 0, new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(AudioCacheService.ACTION_DOWNLOAD, null, app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        await(() -> !others.isEmpty());
        assertEquals(P + "audio.action.PLAY", others.get(0).getAction());
        List<String> states = new ArrayList<>();
        // Statuses are kept once each, in the order first seen, to check the sequence QUEUED,
        // DOWNLOADING, DOWNLOADED.
        for (Intent b : broadcasts) {
            String state = b.getStringExtra(AudioCacheService.EXTRA_STATUS);
            if (state != null && !states.contains(state)) states.add(state);
        }
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
        // The last progress broadcast carries the whole 4083-byte file as both the progress and
        // the total.
        assertEquals(4083, last("PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(4083, last("PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));
        File file = new File(service.getPath(url));
        assertEquals(new File(service.getCacheFilePath("episode1.ogg")), file);
        // Downloaded episodes go to the public Podcasts directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS), file.getParentFile());
        assertEquals(4083, file.length());
        assertFalse(notificationShown());
    }

    @Test
    public void anEpisodeAlreadyCachedIsNotFetchedAgainAndAMissingOneGivesTheServersError() throws Exception {
        String url = EPISODES + "episode1.ogg";
        download(url);
        send("DOWNLOAD", url);
        await(() -> last("ALREADY_IN_CACHE") != null);
        // A second request for a cached URL is answered with ALREADY_IN_CACHE and the existing
        // path, without fetching the file again.
        assertEquals(service.getPath(url), last("ALREADY_IN_CACHE").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(notificationShown());

        String missing = EPISODES + "missing.ogg";
        send("DOWNLOAD", missing);
        await(() -> last("Cache.broadcast.ERROR") != null);
        assertEquals(CacheItem.CacheState.ERROR, service.getState(missing));
        // The server's 404 puts the item in the ERROR state and its status line into the error
        // message.
        assertEquals("The server answered 404 Not Found", last("Cache.broadcast.ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertFalse(notificationShown());
    }

    @Test
    public void aCancelledDownloadLeavesNoFileAndALaterOneStillRuns() throws Exception {
        String url = EPISODES + "episode2.ogg?slow";
        send("DOWNLOAD", url);
        // Waiting for DOWNLOADING makes the cancel hit a transfer that is already running.
        await(() -> service.getState(url) == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(url);
        await(() -> service.getState(url) == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getPath(url)).exists());
        // Neither the finished file nor its ".part" file is left after the cancel.
        assertFalse(new File(service.getPath(url) + ".part").exists());
        assertFalse(notificationShown());
        download(url);
        assertEquals(4809, new File(service.getPath(url)).length());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = EPISODES + "episode3.ogg";
        download(url);
        File file = new File(service.getPath(url));
        send("DELETE", url);
        await(() -> last("DELETED") != null);
        assertEquals(url, last("DELETED").getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // After a delete the item goes back to READY and has no file.
        assertEquals(CacheItem.CacheState.READY, service.getState(url));
    }

    @Test
    public void theMapIsSavedWhenAskedAndOnDestroyThenLoadedBack() throws Exception {
        String url = EPISODES + "episode1.ogg";
        service.select("saved_cache.dat");
        download(url);
        // Selecting a file before the download means the finished download is followed by a SAVED
        // broadcast.
        await(() -> last("SAVED") != null);
        service.setProgress(url, 1234);
        AudioCacheService.requestSave(app, service);
        // The first await checks the save made on request, the second the save made when the
        // service is destroyed.
        await(() -> saved("saved_cache.dat").getProgress(url) == 1234);
        Thread.sleep(5);
        service.setProgress(url, 5678);
        cache.destroy();
        await(() -> saved("saved_cache.dat").getProgress(url) == 5678);

        AudioCacheService.registerMap("saved_cache.dat", null); // a new process
        // A fresh instance that selects the same file loads it back, so both the progress and the
        // cached state come from disk.
        service = start();
        service.select("saved_cache.dat");
        await(() -> last(".LOADED") != null);
        assertEquals(5678, service.getProgress(url));
        assertTrue(service.isCached(url));
    }

    @Test
    public void theSharedCacheFileIsMergedIntoAScreensOwnFile() throws Exception {
        String url = EPISODES + "episode2.ogg";
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setProgress(url, 42);
        shared.save(app, "audio_cache.dat");
        String before = EPISODES + "episode3.ogg";
        service.setProgress(before, 7); // before any file is selected
        // Merging is asked for before any file is selected; selecting own_cache.dat then loads the
        // shared file and deletes it.
        service.mergeAndDelete("audio_cache.dat");
        service.select("own_cache.dat");
        await(() -> last(".LOADED") != null && !app.getFileStreamPath("audio_cache.dat").exists());
        assertEquals("audio_cache.dat", last(".LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // Progress from the shared file (42) and progress set in memory before the selection (7)
        // both survive the merge.
        assertEquals(42, service.getProgress(url));
        assertEquals(7, service.getProgress(before));
        AudioCacheService.requestSave(app, service);
        // A later save writes the merged entries into the screen's own file.
        await(() -> saved("own_cache.dat").getProgress(url) == 42);
    }

    @Test
    public void theDownloaderRefusesAnUnacceptableTypeAndWillNotOverwrite() throws Exception {
        File target = new File(app.getCacheDir(), "feed.xml");
        // Runs FileDownloader directly, without the cache service.
        Intent request = new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", "http://127.0.0.1:8585/feed.xml").putExtra(P + "extra.TO_PATH", target.getPath());
        // The feed is served as application/rss+xml, which is on the refused list, so nothing is
        // written.
        app.startService(new Intent(request).putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Arrays.asList("text/html", "application/rss+xml"))));
        await(() -> last("Downloader.broadcast.ERROR") != null);
        assertEquals("Not an audio file (application/rss+xml)", last("Downloader.broadcast.ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertFalse(target.exists());

        assertTrue(target.createNewFile());
        // Cleared so that last does not return the earlier error.
        broadcasts.clear();
        // The same request now finds the target already there; it is refused, and the empty file
        // is left at length 0.
        app.startService(request);
        await(() -> last("Downloader.broadcast.ERROR") != null);
        assertEquals("feed.xml already exists", last("Downloader.broadcast.ERROR").getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertEquals(0, target.length());
    }

    @Test
    public void newPathsTakeNoNameInUseAndOnlyRealChangesAreTold() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        List<String> told = new ArrayList<>();
        map.statusListener = (file, state) -> told.add(file + " " + state);
        new File(map.getDirectory()).mkdirs();
        assertTrue(new File(map.getDirectory(), "a.ogg").createNewFile());
        // a.ogg already exists on disk, so the new path takes the prefix 1_.
        String path = map.newPath("http://h/x/a.ogg");
        assertEquals("1_a.ogg", new File(path).getName());
        map.setPath("http://h/x/a.ogg", path);
        assertEquals(path, map.newPath("http://h/x/a.ogg"));
        // 1_a.ogg is not on disk but is held by the first URL's entry, so a different URL with the
        // same name gets 2_a.ogg.
        assertEquals("2_a.ogg", new File(map.newPath("http://h/y/a.ogg")).getName());
        map.setState("u", CacheItem.CacheState.QUEUED);
        map.setState("u", CacheItem.CacheState.QUEUED);
        map.setProgress("u", 0);
        // setPath reports the entry as NONE, the repeated QUEUED is reported once, and setting
        // progress to 0 reports nothing.
        assertEquals(Arrays.asList("http://h/x/a.ogg NONE", "u QUEUED"), told);
    }
}
