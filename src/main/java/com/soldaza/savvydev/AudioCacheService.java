/*
 * Keeps a map from audio URLs to cached local files and their download state, one map per named
 * save file, and runs the downloading, saving and loading work through the helper services
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Requests arrive either
 * as start intents, which onStartCommand dispatches, or as direct calls through the binder, and
 * both paths act on the current map held in cacheMap. Receivers registered in onCreate turn the
 * helpers' local broadcasts into state changes on that map and re-send them under this service's
 * own BROADCAST_ actions. Every status change stamps lastChangeTime, a confirmed save copies
 * saveStartTime into lastSaveTime, and saveCurrentIfChanged compares the two so a map is written
 * only after a change. The static maps registry keeps maps by save-file name so they can be reused
 * after a switch and searched by getCachedPath.
 */
package com.soldaza.savvydev;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi so a bound client can call the same operations that the start-intent
 * actions reach through onStartCommand.
 */
public class AudioCacheService extends Service
    implements AudioCacheApi
{
    /**
     * Besides tagging, this string names the private SharedPreferences file that holds the
     * not-found markers written by markNotFound and read by mergeAndDelete.
     */
    private static final String TAG = "AudioCacheService";

    /**
     * Actions accepted by onStartCommand; any other action falls through every branch and only
     * returns START_NOT_STICKY.
     */
    public static final String ACTION_START = "com.soldaza.savvydev.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.soldaza.savvydev.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.soldaza.savvydev.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_DOWNLOAD = "com.soldaza.savvydev.AudioCache.action.DOWNLOAD";
    public static final String ACTION_SET_ITEM = "com.soldaza.savvydev.AudioCache.action.SET_ITEM";
    public static final String ACTION_DELETE = "com.soldaza.savvydev.AudioCache.action.DELETE";

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in this app's
     * process that register for them see them.
     */
    public static final String BROADCAST_ERROR = "com.soldaza.savvydev.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.soldaza.savvydev.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADED = "com.soldaza.savvydev.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_STATUS_CHANGE = "com.soldaza.savvydev.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_LOADED = "com.soldaza.savvydev.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_SAVED = "com.soldaza.savvydev.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.soldaza.savvydev.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.soldaza.savvydev.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DELETED = "com.soldaza.savvydev.AudioCache.broadcast.DELETED";

    /**
     * EXTRA_FROM_URI carries the URL that keys a cache entry and EXTRA_TO_PATH the local file
     * path, both in incoming intents and in the broadcasts this service sends.
     */
    public static final String EXTRA_FROM_URI = "com.soldaza.savvydev.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.soldaza.savvydev.extra.TO_PATH";
    public static final String EXTRA_FILENAME = "com.soldaza.savvydev.extra.FILENAME";
    public static final String EXTRA_FILE = "com.soldaza.savvydev.extra.FILE";
    public static final String EXTRA_STATUS = "com.soldaza.savvydev.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.soldaza.savvydev.extra.ERROR_MESSAGE";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.soldaza.savvydev.extra.AUTOPLAY_INTENT";

    /**
     * Static so it outlives a single service instance; created on the first registerMap with a
     * non-empty name, and read by getMap and getCachedPath.
     */
    private static Map<String, AudioCacheMap> maps;
    /**
     * Name of the save file whose map is cacheMap; it starts empty, which select treats as nothing
     * chosen yet, so the first selection keeps the entries already in the map.
     */
    private String currentFile = "";
    /**
     * Name of the file whose load is in flight, or empty; load drops a second request for the same
     * name and the loader receiver reports outcomes only for this name.
     */
    private String loadingFile;
    /**
     * Same rule for saves: startSaver skips a file already being saved, and the saver receiver
     * reacts only to broadcasts naming this file.
     */
    private String savingFile;
    /**
     * A load to start once the running save ends; the saver receiver starts it on SAVED, CANCELLED
     * or ERROR and then clears it.
     */
    private String pendingFile = "";
    /**
     * Times in milliseconds. Example: a save starts at 1000, a status change comes at 1500 and
     * SAVED arrives at 2000; lastSaveTime becomes 1000, which is below 1500, so hasChanges stays
     * true and the change made during the save is not lost.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;

    /**
     * Set in onCreate; every broadcast sent and every receiver registered by this service goes
     * through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while its receiver is registered; onCreate registers
     * each once and onDestroy unregisters and nulls it.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so the foreground notification and each progress update change one
     * notification instead of making new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs with a download in progress that this service started or saw start; set to null
     * whenever it empties, so every reader checks for null first.
     */
    private Set<String> activeUrls;
    /**
     * Incremented once for each startDownload that reaches the downloader and decremented as
     * tracked downloads end, never below 0; reaching 0 saves the map and leaves the foreground
     * state.
     */
    private int activeDownloads;

    /**
     * When set, it receives each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheApi.StatusListener externalListener;

    /**
     * Given to each map this service makes current; it turns a map's delete outcome into
     * BROADCAST_DELETED, or into BROADCAST_ERROR carrying the unable_to_delete_file text with the
     * path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleteResult(String urlPath, String path,
            boolean success)
        {
            if (success) {
                broadcastDeleted(urlPath, path);
            }
            else {
                // error
                broadcastErrorFor(urlPath,
                    getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in declaration order, so statusListener, declared further down, is
     * still null here; onCreate therefore assigns the status listener to this map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * With a bound instance the save happens at once; otherwise an ACTION_SAVE_CACHE intent with
     * ONLY_IF_CHANGED asks onStartCommand to save only if hasChanges holds, and with no
     * EXTRA_FILENAME it falls back to currentFile. A null context does nothing.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (context != null) {
            if (service != null) {
                // direct connection
                service.saveCurrentIfChanged();
            }
            else {
                // not bound, so use a SAVE_CACHE request (service instance unknown)
                Intent intent = new Intent(AudioCacheService.ACTION_SAVE_CACHE,
                    null, context.getApplicationContext(),
                    AudioCacheService.class);
                // request a save only if needed
                intent.putExtra("com.soldaza.savvydev.extra.ONLY_IF_CHANGED",
                    true);
                // The application context is used so the request does not depend on the caller's
                // lifetime; startService creates the service first if it is not running.
                context.startService(intent);
            }
        }
    }

    /**
     * A null map removes the entry for the name; a null or empty name is ignored and leaves the
     * registry as it is.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.maps == null) {
                AudioCacheService.maps =
                        new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.maps != null) {
                if (map != null) {
                    AudioCacheService.maps.put(filename, map);
                }
                else {
                    AudioCacheService.maps.remove(filename);
                }
            }
        }
    }

    /**
     * Saves only when a status change is newer than the last confirmed save. lastSaveTime is set
     * to the save's start when AudioCacheSaver reports SAVED, not here.
     */
    private void saveCurrentIfChanged() {
        if (hasChanges()) {
            // startSaver itself ignores an empty currentFile and a file that is already being
            // saved, so this call may start nothing.
            startSaver(this.currentFile, this.cacheMap);
        }
    }

    /**
     * Writes a "notfound_" plus file name flag into the private preferences with apply, which
     * writes to disk in the background. Nothing in this class removes the flag, so from then on
     * mergeAndDelete skips that file. Null or empty names write nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                AudioCacheService.TAG, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name, records savingFile and saveStartTime, then starts
     * AudioCacheSaver with only the name as extra. A null or empty name, a null map or the name
     * already in savingFile makes it do nothing.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0
            && map != null && !filename.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // register the map under its file name
            AudioCacheService.registerMap(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            this.savingFile = filename;
            this.saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on Android 8.0 and later and plain
            // startService on earlier versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * select passes the old file name here before switching away, and onStartCommand passes the
     * requested or current name; either way the data written is the current map.
     */
    private void saveFile(String filename) {
        // save the current cache map to a file
        startSaver(filename, this.cacheMap);
    }

    /**
     * When no map is registered for the name, a fresh map is registered and loaded from disk
     * asynchronously. An existing map is reused and takes over the listeners. With savePrevious
     * either one also gets the entries of the current map.
     */
    private void setCurrent(String filename, boolean savePrevious) {
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            // new map?
            AudioCacheMap previous = this.cacheMap;
            // A new map gets mapListener through its constructor and the status listener by
            // assignment, so its changes also stamp lastChangeTime and broadcast.
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.statusListener = this.statusListener;
            if (savePrevious && previous != null) {
                this.cacheMap.copyFrom(previous);
            }
            // It is registered before the load starts, so when LOADED for this name arrives,
            // setCurrent runs again, getMap finds this same map, and the existing-map branch skips
            // the copy because the map is already cacheMap.
            registerMap(filename, this.cacheMap);
            load(filename);
        }
        else {
            // existing map
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if (savePrevious) {
                // The identity check stops a map from copying its own entries into itself when it
                // is already current.
                if (cacheMap != null && map != cacheMap) {
                    map.copyFrom(cacheMap);
                }
            }
            this.cacheMap = map;
        }
        // Set in both branches; startDownload and cancelDownload send this name as
        // AUDIO_CACHE_FILENAME, and the downloader receiver compares against it.
        this.currentFile = filename;
    }

    private boolean hasChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the channel created in onCreate on Android 8.0 and later;
            // ongoing and alert-once keep the notification fixed and quiet while progress updates
            // replace it.
            notificationBuilder = new NotificationCompat
                .Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * These accessors forward to the current map; once onDestroy has set cacheMap to null they
     * return "", false, CacheItem.empty(), -1 or NONE instead of throwing.
     */
    public final String getPath(String urlPath) {
        if (cacheMap != null) {
            return cacheMap.getPath(urlPath);
        }
        return "";
    }

    /**
     * The full path of a file of the cache directory, given its name (CacheItem.fileName).
     */
    public final String getCacheFilePath(String fileName) {
        if (cacheMap != null) {
            // Joins the map's directory with the bare name; the name is not checked against the
            // cached entries.
            return new File(cacheMap.getDirectory(), fileName).getPath();
        }
        return "";
    }

    public final boolean isCached(String urlPath) {
        if (cacheMap != null) {
            return cacheMap.isCached(urlPath);
        }
        return false;
    }

    public final boolean contains(String urlPath) {
        if (cacheMap != null) {
            return cacheMap.contains(urlPath);
        }
        return false;
    }

    public final CacheItem getItem(String urlPath) {
        if (cacheMap != null) {
            return cacheMap.getItem(urlPath);
        }
        return CacheItem.empty();
    }

    /**
     * Returns true when the device is online and the URL is cached, even while the file deletion
     * still runs in the background, and false when offline, not cached, the URL is empty or there
     * is no map. A cached entry whose file is already gone is reset to not downloaded and READY
     * with no broadcast; an empty stored path returns true and changes nothing.
     */
    public final boolean delete(String urlPath) {
        boolean result = false;
        if (cacheMap != null && urlPath != null && urlPath.length() > 0) {
            boolean connected = NetworkChecker.isConnected();
            if (connected) {
                // only delete if previously cached
                if (cacheMap.isCached(urlPath)) {
                    String path = cacheMap.getPath(urlPath);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            // The callback reads the cacheMap field when it runs, not when the
                            // task was created, so it acts on whichever map is current at that
                            // moment.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public final void onDeleteResult(boolean success) {
                                    if (success) {
                                        // file is deleted, now remove from cache
                                        cacheMap.setDownloaded(urlPath, false);
                                        // reset UI state to Ready, to allow re-download
                                        cacheMap.setState(urlPath,
                                            CacheItem.CacheState.READY);
                                        // broadcast deletion
                                        broadcastDeleted(urlPath, path);
                                    }
                                    else {
                                        // error
                                        broadcastErrorFor(urlPath,
                                            getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            // Returns at once; the outcome reaches listeners through
                            // BROADCAST_DELETED or BROADCAST_ERROR from the callback.
                            task.execute(new String[]{path});
                            return true;
                        }
                        else {
                            // file not found, but still allow remobal from cache
                            cacheMap.setDownloaded(urlPath, false);
                            // reset UI state to Ready, to allow re-download
                            cacheMap.setState(urlPath,
                                CacheItem.CacheState.READY);
                        }
                    }
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Acts only on items in QUEUED or DOWNLOADING state; the state change itself comes later, when
     * FileDownloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String urlPath) {
        if (cacheMap != null && urlPath != null && urlPath.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(urlPath);
            boolean queued = CacheItem.CacheState.QUEUED == state;
            boolean downloading = CacheItem.CacheState.DOWNLOADING == state;
            if (queued || downloading) {
                Intent intent = new Intent("com.soldaza.savvydev.FileDownloader.action.CANCEL",
                    null, getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, urlPath);
                intent.putExtra("com.soldaza.savvydev.extra.TIMESTAMP",
                    System.currentTimeMillis());
                intent.putExtra("com.soldaza.savvydev.extra.AUDIO_CACHE_FILENAME",
                    this.currentFile);
                startService(intent);
            }
        }
    }

    /**
     * The name must not be null, since length is read first; an empty name does nothing.
     * Re-selecting the current file returns early, a first selection adopts the name and keeps the
     * entries, and any other switch saves the old map under its name and then switches without
     * copying entries.
     */
    public final void select(String filename) {
        // switch to the cache map of the given file
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }
                else if (this.currentFile == null || this.currentFile.length() <= 0) {
                    // nothing selected yet, so keep the current entries
                    setCurrent(filename, true);
                    return;
                }
                // save current before change to any new item
                registerMap(this.currentFile, this.cacheMap);
                saveFile(this.currentFile);
            }
            setCurrent(filename, false);
        }
    }

    /**
     * Asks AudioCacheLoader to load the named file with MERGE_AND_DELETE set; the merge itself
     * happens when LOADED comes back to AudioCacheLoaderReceiver. A null name throws on length;
     * the current file and names flagged by markNotFound are skipped.
     */
    public final void mergeAndDelete(String filename) {
        // merge stale map and delete save file, unless file was not found
        boolean isNotfound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences(
                AudioCacheService.TAG,
                Context.MODE_PRIVATE);
            if (prefs != null) {
                isNotfound = prefs.getBoolean("notfound_" + filename,
                    false);
            }
            if (!isNotfound && !filename.equals(this.currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra("com.soldaza.savvydev.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * A plain download: no overwrite and no pending intent to fire on completion.
     */
    public final boolean download(String urlPath, boolean autoplay) {
        return startDownload(urlPath, false, autoplay, null);
    }

    /**
     * Returns true when the request is handled: already active, already cached with its file
     * present, or sent to the downloader. Returns false when there is no map, the URL is null or
     * empty, or the device is offline.
     */
    public final boolean startDownload(final String urlPath,
        boolean overwrite, boolean autoplay,
        PendingIntent autoplayIntent)
    {
        boolean result = false;
        // Checked before the null and empty checks below; isActiveUrl returns false for a null
        // URL, so such a call falls through to them.
        if (isActiveUrl(urlPath)) {
            // a request to download this file is already active
            // assume that it will handle this file so take no action
            return true;
        }
        // setup notification
        Notification notification =
            getNotificationBuilder()
            .setContentText("")
            .build();

        if (cacheMap != null && urlPath != null && urlPath.length() > 0) {
            // The overwrite flag skips this check; ACTION_DOWNLOAD passes the OVERWRITE extra
            // here, so an overwrite request always goes to the downloader.
            if (!overwrite && cacheMap.isCached(urlPath)) {
                // double-check that file is in cache
                String path = cacheMap.getPath(urlPath);
                // A cached entry whose file is gone falls through to a fresh download, which
                // replaces its path with a new one from newPath.
                File file = new File(path);
                if (file.exists()) {
                    // ensure status is ready
                    cacheMap.setState(urlPath, CacheItem.CacheState.READY);
                    Intent intent = new Intent(BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, urlPath);
                    intent.putExtra(EXTRA_TO_PATH, path);
                    broadcastManager.sendBroadcast(intent);
                    result = true;
                    return result;
                }
            }
            // Offline requests return false and leave the item state unchanged.
            boolean connected = NetworkChecker.isConnected();
            if (connected) {
                // count the pending download
                this.activeDownloads++;

                // The count and the foreground notification come only once a download starts, so
                // the early exits (already in cache, offline, no URL) leave neither behind.
                startForeground(R.id.audio_download_notification, notification);

                // create the target directory
                cacheMap.setState(urlPath, CacheItem.CacheState.QUEUED);
                File dirs = new File(cacheMap.getDirectory());
                dirs.mkdirs();

                // The map picks the target path and stores it before the intent is built, so
                // EXTRA_TO_PATH reads back the same new path.
                String toPath = cacheMap.newPath(urlPath);
                cacheMap.setPath(urlPath, toPath);
                // The accept header and the text/html entry in UNACCEPTABLE_MIME_TYPES are passed
                // to FileDownloader with the request.
                String acceptHeader = "audio/*";

                Intent intent = new Intent(this,
                    FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI,
                    urlPath);
                intent.putExtra(EXTRA_TO_PATH,
                    cacheMap.getPath(urlPath));
                intent.putExtra("com.soldaza.savvydev.extra.ACCEPT_HEADER",
                    acceptHeader);
                intent.putExtra("com.soldaza.savvydev.extra.AUTOPLAY",
                    autoplay);
                intent.putExtra("com.soldaza.savvydev.extra.AUDIO_CACHE_FILENAME",
                    this.currentFile);
                intent.putExtra("com.soldaza.savvydev.extra.TIMESTAMP",
                    System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT,
                        autoplayIntent);
                }
                intent.putExtra("com.soldaza.savvydev.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                    "com.soldaza.savvydev.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
                startService(intent);

                // Tracked only after the downloader is started; from now on a repeat request for
                // this URL returns early until a receiver removes it.
                trackDownload(urlPath);
                
                result = true;
            }
        }
        return result;
    }

    public final void setProgress(String urlPath, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(urlPath, progress);
        }
    }

    public final void setProgress(String urlPath, int progress,
        CacheItem.CacheState state)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(urlPath, progress, state);
        }
    }

    @Override
    public final int getProgress(String urlPath) {
        if (cacheMap != null) {
            return cacheMap.getProgress(urlPath);
        }
        return -1;
    }

    public final void setState(String urlPath, CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(urlPath, state);
        }
    }

    @Override
    public final CacheItem.CacheState getState(String urlPath) {
        if (cacheMap != null) {
            return cacheMap.getState(urlPath);
        }
        return CacheItem.CacheState.NONE;
    }

    public final void setDownloaded(String urlPath, boolean isNowDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(urlPath, isNowDownloaded);
        }
    }

    /**
     * ArraySet ignores duplicates, so a URL tracked twice, here and again on DOWNLOADING, still
     * needs only one removal; activeDownloads is not touched here.
     */
    private void trackDownload(String urlPath) {
        if (this.activeUrls == null) {
            this.activeUrls = new ArraySet<String>();
        }
        this.activeUrls.add(urlPath);
    }

    /**
     * A null URL or an absent set gives false.
     */
    final boolean isActiveUrl(String urlPath) {
        boolean result = false;
        if (this.activeUrls != null && urlPath != null) {
            result = this.activeUrls.contains(urlPath);
        }
        return result;
    }

    /**
     * Returns null for a null or empty name, before any registerMap call, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.maps != null) {
                result = AudioCacheService.maps.get(filename);
            }
        }
        return result;
    }

    /**
     * The downloaded file of the URL in the first registered map that holds it cached, or null:
     * how AudioService finds a file from a map loaded back from its save file.
     */
    static String getCachedPath(String urlPath) {
        if (AudioCacheService.maps != null) {
            // ConcurrentHashMap iteration order is not defined, so when several registered maps
            // hold the URL cached, which path is returned depends on that order.
            for (AudioCacheMap map : AudioCacheService.maps.values()) {
                if (map.isCached(urlPath)) {
                    return map.getPath(urlPath);
                }
            }
        }
        return null;
    }

    /**
     * START_NOT_STICKY means the system does not restart the service on its own after killing it;
     * requests must be sent again.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do
        }
        else if (action.equals(ACTION_SAVE_CACHE)) {
            // Without a file name extra, the current file is used; if both are empty, saveFile
            // reaches startSaver with an empty or null name and no save starts.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                && this.currentFile != null && this.currentFile.length() > 0)
            {
                filename = this.currentFile;
            }
            // Set by requestSave; other senders leave it false, which forces the save.
            boolean onlyIfChanged = intent
                .getBooleanExtra("com.soldaza.savvydev.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasChanges()) {
                // save the current cache map to a file
                saveFile(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0)
                && this.currentFile != null && this.currentFile.length() > 0)
            {
                filename = this.currentFile;
            }
            // load the cache map from a file
            load(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            // begin a download process
            String urlPath = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.soldaza.savvydev.extra.OVERWRITE",
                false);
            boolean autoplay = intent.getBooleanExtra("com.soldaza.savvydev.extra.AUTOPLAY",
                false);
            // getParcelableExtra returns null when the extra is absent, and startDownload adds the
            // autoplay extra only when it is non-null.
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload(urlPath, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals(ACTION_DELETE)) {
            // delete a cached file
            String urlPath = intent.getStringExtra(EXTRA_FROM_URI);
            delete(urlPath);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, through which a client reaches the
        // AudioCacheApi methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind instead of onBind when a client binds again
        // after all clients unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // app was closed in task switcher
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager =
            (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android 8.0; there the channel must exist before
        // the foreground notification on "audio_cache" can be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            // Low importance, no badge, lights or vibration, and hidden on the lock screen, so
            // download progress stays unobtrusive.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // cacheMap for working with cache file(single)
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(mapListener);
        }
        this.cacheMap.statusListener = this.statusListener;

        // register receivers
        if (this.downloaderReceiver == null) {
            // Each receiver is registered once, guarded by its null field, with a filter for one
            // helper's result actions in the default category.
            IntentFilter filter =
                new IntentFilter("com.soldaza.savvydev.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.soldaza.savvydev.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.soldaza.savvydev.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.soldaza.savvydev.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.soldaza.savvydev.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                    this.downloaderReceiver, filter);
            }
        }
        // cache save
        if (this.saverReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.soldaza.savvydev.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.soldaza.savvydev.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.soldaza.savvydev.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                    saverReceiver, filter);
                // savingFile and loadingFile start as empty, the no-request-running state that the
                // receivers compare against.
                this.savingFile = "";
            }
        }
        // cache load
        if (this.loaderReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.soldaza.savvydev.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.soldaza.savvydev.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.soldaza.savvydev.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.soldaza.savvydev.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                    loaderReceiver, filter);
                this.loadingFile = "";
            }
        }
        // updating the cache
        if (this.updaterReceiver == null) {
            IntentFilter filter =
                new IntentFilter("com.soldaza.savvydev.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.soldaza.savvydev.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.soldaza.savvydev.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                    updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered before the final save, so the saver's replies no longer
        // reach this instance.
        if (this.downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            this.updaterReceiver = null;
        }

        // save data
        saveCurrentIfChanged();

        // prevent the (global) cacheMap from sending more broadcasts
        if (cacheMap != null) {
            // The map may live on in the static registry; clearing its listeners stops its later
            // changes from calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.mapListener = null;
        }
        // clear the service ref. to the cache map
        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each state change on a map given this listener stamps lastChangeTime and broadcasts
     * STATUS_CHANGE with the state's enum name in EXTRA_STATUS and the URL in EXTRA_FILE.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(String file, CacheItem.CacheState status) {
            // mark the cache as changed
            lastChangeTime = System.currentTimeMillis();
            // broadcast status change
            Intent intent = new Intent(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, file);
            broadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * AudioCacheSaverReceiver
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Broadcasts naming a file other than savingFile are ignored; each of the three outcomes
         * clears savingFile and starts any pending load.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldaza.savvydev.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The start time, not the time of the reply, becomes the saved mark, so
                    // changes made while the save ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    // re-broadcast
                    Intent broadcast = new Intent(BROADCAST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(AudioCacheService.EXTRA_FILENAME,
                        filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // clear save progress
                    savingFile = "";
                    // check for additional loads required
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // begin a pending request
                        load(pendingFile);
                        // clear pending request
                        pendingFile = "";
                    }
                }
            }
            else if ("com.soldaza.savvydev.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            	String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime as it was, so the changes remain
                    // unsaved and a later saveCurrentIfChanged tries again.
                    broadcastCancelled(filename); // re-broadcast
                    // clear save progress
                    savingFile = "";
                    // check for additional loads required
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // begin a pending request
                        load(pendingFile);
                        // clear pending request
                        pendingFile = "";
                    }
                }
            }
            else if ("com.soldaza.savvydev.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            	String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // Error replies become a generic error broadcast with an empty EXTRA_FILE,
                    // without the file name.
                    broadcastError(); // re-broadcast
                    // clear save progress
                    savingFile = "";
                    // check for additional loads required
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // begin a pending request
                        load(pendingFile);
                        // clear pending request
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * AudioCacheLoaderReceiver
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Load outcomes are matched against loadingFile, except merge replies, which are handled
         * whatever load is in flight and never touch loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldaza.savvydev.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                boolean mergeAndDelete = false;
                String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    mergeAndDelete = intent.getBooleanExtra(
                        "com.soldaza.savvydev.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // merge other map then File.delete on background thread
                        boolean deleted = false;
                        // For a merge, the map registered under the stale name absorbs the current
                        // entries, becomes the current map under currentFile, and the stale name's
                        // save file and registry entry are removed. Example: current file a with
                        // map A and stale b with map B gives B.copyFrom(A), cacheMap = B, maps[a]
                        // = B, and b removed.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            // delete the file for the stale map (typically after merge of data)
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.mapListener = mapListener;
                                    map.statusListener = statusListener;
                                    if (map != cacheMap && cacheMap != null) {
                                        map.copyFrom(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerMap(currentFile, cacheMap);
                                }
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory, where the save file is looked up.
                                File staleFile = getFileStreamPath(filename);
                                String path = staleFile.getAbsolutePath();
                                if (staleFile.exists()) {
                                    // The delete outcome is ignored; the file is flagged not found
                                    // below in either case.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public final void onDeleteResult(boolean success) {
                                            // nothing to do
                                        }
                                    });
                                    task.execute(new String[]{path});
                                }
                                // record as not found, since deleted, or there could be many trips to delete
                                markNotFound(AudioCacheService.this,
                                    filename);
                                // remove the stale map
                                if (filename != null && filename.length() > 0 && AudioCacheService.maps != null) {
                                    AudioCacheService.maps.remove(filename);
                                }
                                // done
                                deleted = true;
                            }
                        }
                        // LOADED is re-sent only after a merge was done; with no map registered
                        // under the stale name nothing changes and nothing is broadcast.
                        if (deleted) {
                            // mark the cache as changed
                            lastChangeTime = System.currentTimeMillis();
                            // re-broadcast
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile)) {
                        // set as the current file
                        setCurrent(filename, true);
                        if (filename.equals(pendingFile)) {
                            // clear pending request
                            pendingFile = "";
                        }
                        // mark the cache as changed
                        lastChangeTime = System.currentTimeMillis();
                        // re-broadcast
                        broadcastLoaded(filename);
                        // clear loading progress
                        loadingFile = "";
                    }
                }
            }
            else if ("com.soldaza.savvydev.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.soldaza.savvydev.extra.MERGE_AND_DELETE", false);
                // Only merge requests are flagged, so mergeAndDelete will not ask for this file
                // again; a missing file in a normal load only reports an error.
                if (mergeAndDelete) {
                    // file not found, so do not re-try
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    // clear loading progress
                    loadingFile = "";
                }
            }
            else if ("com.soldaza.savvydev.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    // Re-sent with the file name so listeners waiting for that load can tell which
                    // one ended.
                    broadcastCancelled(filename); // re-broadcast
                    // clear loading progress
                    loadingFile = "";
                }
            }
            else if ("com.soldaza.savvydev.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(
                    EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(
                    "com.soldaza.savvydev.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads are dropped without a broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    // clear loading progress
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * AudioCacheUpdaterReceiver
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        /**
         * Handles AudioCacheUpdater results, which come for downloads recorded into a cache file
         * other than the current one; results carry the URL in KEY and the file in PATH.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldaza.savvydev.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String urlPath = intent.getStringExtra(
                    "com.soldaza.savvydev.extra.KEY");
                if (urlPath != null && urlPath.length() > 0) {
                    String path = intent.getStringExtra(
                        "com.soldaza.savvydev.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.soldaza.savvydev.extra.AUTOPLAY",
                        false);
                    // The autoplay extras are present because the update request was given all the
                    // extras of the downloader's broadcast.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                            EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                // send throws CanceledException when the pending intent was
                                // cancelled; the exception is ignored so the bookkeeping below
                                // still runs.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException canceled) {
                            }
                        }
                    }
                    // Only a tracked URL changes the count; an untracked one, for example already
                    // removed when DOWNLOADED was handled, is only re-broadcast.
                    if (isActiveUrl(urlPath)) {
                        if (activeUrls != null) {
                            activeUrls.remove(urlPath);
                            if (activeUrls.isEmpty()) {
                                activeUrls = null;
                            }
                        }
                        // re-broadcast
                        broadcastDownloaded(urlPath, path);
                        // update download progress
                        activeDownloads--;
                        // Clamped at 0; when the last download ends, the map is saved if changed
                        // and the notification removed with stopForeground(true).
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // all downloads finished
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        // re-broadcast
                        broadcastDownloaded(urlPath, path);
                    }
                }
            }
            else if ("com.soldaza.savvydev.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled and failed updates only do the bookkeeping; nothing is re-broadcast
                // for them.
                String urlPath = intent.getStringExtra(
                    "com.soldaza.savvydev.extra.KEY");
                if (urlPath != null && urlPath.length() > 0) {
                    if (isActiveUrl(urlPath)) {
                        if (activeUrls != null) {
                            activeUrls.remove(urlPath);
                            if (activeUrls.isEmpty()) {
                                activeUrls = null;
                            }
                        }
                        // update download progress
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // all downloads finished
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.soldaza.savvydev.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String urlPath = intent.getStringExtra(
                    "com.soldaza.savvydev.extra.KEY");
                if (urlPath != null && urlPath.length() > 0) {
                    if (isActiveUrl(urlPath)) {
                        if (activeUrls != null) {
                            activeUrls.remove(urlPath);
                            if (activeUrls.isEmpty()) {
                                activeUrls = null;
                            }
                        }
                        // update download progress
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // all downloads finished
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * FileDownloaderReceiver
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * A downloader broadcast is handled when its request named the current file, or when the
         * current map already has an entry for the URL.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String urlPath = intent.getStringExtra(
                EXTRA_FROM_URI);
            String requestFilename = intent.getStringExtra(
                "com.soldaza.savvydev.extra.AUDIO_CACHE_FILENAME");
            // check for currently viewed item
            boolean inCurrentItem =
                requestFilename != null && requestFilename.equals(currentFile);
            if ("com.soldaza.savvydev.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                if (urlPath != null && urlPath.length() > 0) {
                    if (inCurrentItem || cacheMap.contains(urlPath)) {
                        String filename = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setState(urlPath,
                            CacheItem.CacheState.DOWNLOADING);
                        // Tracking here covers downloads started by another instance or after a
                        // restart, so later results for the URL are counted as active.
                        trackDownload(urlPath);
                        // re-broadcast
                        Intent broadcast = new Intent(BROADCAST_DOWNLOADING);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(AudioCacheService.EXTRA_FROM_URI,
                            urlPath);
                        broadcast.putExtra(AudioCacheService.EXTRA_TO_PATH,
                            filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            if ("com.soldaza.savvydev.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                if (urlPath != null && urlPath.length() > 0) {
                    String filename = null;
                    if (inCurrentItem || cacheMap.contains(urlPath)) {
                        filename = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setDownloaded(urlPath, true);
                        cacheMap.setState(urlPath,
                            CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.soldaza.savvydev.extra.AUTOPLAY",
                            false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException canceled) {
                                }
                            }
                        }
                        // A download counts against activeDownloads when its request named the
                        // current file or its URL was tracked.
                        boolean processed = inCurrentItem;
                        if (!processed) {
                            processed = isActiveUrl(urlPath);
                        }
                        // The URL is removed before the broadcast whatever the count does, so a
                        // new request for it is no longer treated as already active.
                        if (activeUrls != null) {
                            activeUrls.remove(urlPath);
                            if (activeUrls.isEmpty()) {
                                activeUrls = null;
                            }
                        }
                        // re-broadcast
                        broadcastDownloaded(urlPath,filename);
                        if (processed) {
                            // update download progress
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // all downloads finished
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads requested for another cache file are recorded in that file through
                    // AudioCacheUpdater. When the current map also holds the URL, both blocks run,
                    // and the updater's later SAVED finds the URL untracked and only re-broadcasts
                    // it.
                    if (!inCurrentItem) {
                        // record the download in the cache file of the request
                        filename = intent.getStringExtra(EXTRA_TO_PATH);
                        if (requestFilename != null && !requestFilename.isEmpty() &&
                            urlPath != null && !urlPath.isEmpty() &&
                            filename != null && !filename.isEmpty())
                        {
                            Intent updateIntent = new Intent(
                                "com.soldaza.savvydev.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader's broadcast are copied, so the URL,
                                // target path and autoplay extras travel with the update request.
                                updateIntent
                                    .putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.soldaza.savvydev.extra.AUDIO_CACHE_FILENAME",
                                requestFilename);
                            updateIntent.putExtra("com.soldaza.savvydev.extra.KEY",
                                urlPath);
                            updateIntent.putExtra("com.soldaza.savvydev.extra.PATH", filename);
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                updateIntent);
                        }
                    }
                }
            }
            else if ("com.soldaza.savvydev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                if (urlPath != null && urlPath.length() > 0) {
                    if (inCurrentItem || cacheMap.contains(urlPath)) {
                        long progressBytes = intent.getLongExtra(
                            "com.soldaza.savvydev.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(
                            "com.soldaza.savvydev.extra.TOTAL_BYTES", 0);
                        String filename = intent.getStringExtra(
                            EXTRA_TO_PATH);
                        // Only the file name is shown: the text after the last '/', or failing
                        // that the last '\\'. Example: "/data/app/cache/a1.mp3" shows as "a1.mp3";
                        // a name without separators is shown whole.
                        if (filename != null) {
                            int index = filename.lastIndexOf('/');
                            if (index < 0) {
                                index = filename.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                filename = filename.substring(index + 1);
                            }
                        }
                        else {
                            filename = "";
                        }
                        // The byte counts are cast to int, which keeps only the low 32 bits, so
                        // counts above Integer.MAX_VALUE do not come through as sent.
                        Notification notification =
                            getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        // Same id as the foreground notification, so this replaces its text and
                        // progress bar in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.soldaza.savvydev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                if (urlPath != null && urlPath.length() > 0) {
                    if (inCurrentItem || cacheMap.contains(urlPath)) {
                        cacheMap.setState(urlPath,
                            CacheItem.CacheState.CANCELLED);
                        // The same test as for DOWNLOADED decides whether the cancelled download
                        // counts against activeDownloads.
                        boolean isActiveUrl = inCurrentItem;
                        if (!isActiveUrl) {
                            isActiveUrl = isActiveUrl(urlPath);
                        }
                        if (isActiveUrl) {
                            // this is a request for this file that is now cancelled
                            if (activeUrls != null) {
                                activeUrls.remove(urlPath);
                                if (activeUrls.isEmpty()) {
                                    activeUrls = null;
                                }
                            }
                            // update download progress
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // all downloads finished
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.soldaza.savvydev.FileDownloader.broadcast.ERROR".equals(action)) {
                if (urlPath != null && urlPath.length() > 0) {
                    if (inCurrentItem || cacheMap.contains(urlPath)) {
                        cacheMap.setState(urlPath,
                            CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        // A non-empty message from the downloader is passed on with the URL;
                        // otherwise the generic error with an empty EXTRA_FILE is sent.
                        if (error != null && error.length() > 0) {
                            // re-broadcast
                            Intent broadcast = new Intent(BROADCAST_ERROR);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The error text goes in EXTRA_ERROR_MESSAGE and the key in EXTRA_FILE, as in
                            // broadcastErrorFor.
                            broadcast.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
                            broadcast.putExtra(AudioCacheService.EXTRA_FILE, urlPath);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else {
                            broadcastError(); // re-broadcast
                        }
                        boolean isActiveUrl = inCurrentItem;
                        if (!isActiveUrl) {
                            isActiveUrl = isActiveUrl(urlPath);
                        }
                        if (isActiveUrl) {
                            // this is a request for this file that is an error
                            if (activeUrls != null) {
                                activeUrls.remove(urlPath);
                                if (activeUrls.isEmpty()) {
                                    activeUrls = null;
                                }
                            }
                            // update download progress
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // all downloads finished
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * loadingFile is set before the loader starts, so a second request for the same name is
     * dropped until a LOADED, FILE_NOT_FOUND, CANCELLED or ERROR reply clears it.
     */
    final void load(final String filename) {
        // kick off the AudioCacheLoader
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFile)) {
                // load the cache map from a file
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.loadingFile = filename;
                startService(intent);
                // The pending load is now running, so it is cleared here to keep the saver
                // receiver from starting it a second time.
                if (filename.equals(this.pendingFile)) {
                    // clear this pending request just because it is coming
                    // the loading filename is needed to prevent multiple
                    // requests for the same file
                    this.pendingFile = "";
                }
            }
        }
    }

    /**
     * EXTRA_FILE carries the URL of the entry the error belongs to.
     */
    final void broadcastErrorFor(String file, String errorMessage) {
        // broadcast an error
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(AudioCacheService.EXTRA_FILE, file);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        // broadcast an error
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty EXTRA_FILE marks an error that names no entry.
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The path may be null, for example when an updater result carried no PATH extra.
     */
    final void broadcastDownloaded(String urlPath, String filename) {
        // broadcast file status (downloaded) change
        Intent intent = new Intent(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, urlPath);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_FILENAME here is the save file name of the cancelled load or save, not a URL.
     */
    final void broadcastCancelled(String filename) {
        // notify cancellation to pending listners
        Intent intent = new Intent(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a normal load of the current file and after a merge, with the loaded save file
     * name.
     */
    final void broadcastLoaded(String filename) {
        // notify update to pending listners
        Intent intent = new Intent(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Both the URL key and the deleted file's path are sent so listeners can update the entry and
     * the file.
     */
    final void broadcastDeleted(String urlPath, String path) {
        // broadcast file status (deleted) change
        Intent intent = new Intent(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, urlPath);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

}
