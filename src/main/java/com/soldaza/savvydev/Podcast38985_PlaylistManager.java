/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent picks the work by action. Load
 * reads a file through Playlist.PlaylistLoader, with an optional age limit. Expand rebuilds the
 * current playlist with extra tracks from string-array resources through Playlist.Builder. Save
 * writes the current playlist to a file. The current playlist lives in a static field that every
 * instance shares, and each stage records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so readStatus and the is-helpers can report progress when no instance is
 * running. Cancel intents are acted on in onStartCommand on the main thread, where they flag the
 * loader and builder that the worker is using.
 */
package com.soldaza.savvydev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Podcast38985_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is built from this prefix, which getActionPrefix exposes so
     * that receivers can match them.
     */
    private static final String ACTION_PREFIX = "com.soldaza.savvydev.Podcast38985.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys use their own prefix, so senders and receivers must use these constants; a key
     * that doesn't match just yields the default of the getter.
     */
    private static final String EXTRA_PREFIX = "com.soldaza.savvydev.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Maximum allowed index age for a load. onHandleIntent uses one day when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISEC = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
    /**
     * Only read for expand requests, and ignored when the filename extra is an empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Preference file that keeps the last status under the key "STATUS". setStatus writes it and
     * readStatus reads it.
     */
    private static final String SHARED_PREF_NAME = "com.soldaza.savvydev.Podcast38985.PlaylistManager";

    /**
     * Static so it outlives each service instance. It is set after a successful load or expand,
     * expand and save use it as their input, and other components reach it through the static
     * accessors.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread to cancel work that
     * the worker thread started.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.Builder playlistExpander;
    /**
     * Set by a cancel intent and not cleared on this instance. The load and expand branches check
     * it.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status last passed to setStatus. broadcastError and the not-loaded
     * broadcast put its name in their extras.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Assigned in onCreate, before any intent is handled. Every broadcast here goes through it, so
     * the broadcasts stay within the app process.
     */
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * The name passed to super names the worker thread.
     */
    public Podcast38985_PlaylistManager() {
        super("Podcast38985_PlaylistManager");
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    /**
     * Builds an explicit intent for this service. Because the age extra is always set here, the
     * one-day default in onHandleIntent never applies to these intents.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38985_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L); // 0 disables the age check
        return intent;
    }

    /**
     * Returns the loaded playlist, or null. It returns null when the loader is cancelled or fails
     * (the status is left unchanged), when the file is stale (STALE), when the file is missing
     * (NOT_FOUND) or on another IOException (ERROR_LOADING).
     */
    private Playlist loadPlaylist(final String filename, final long max_age_milliseconds) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started and not from when parsing ended.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled()) {
                    return playlist;
                } else if (playlistStore.hasFailed()) {
                    return playlist;
                }
                long index_age_milliseconds = (currentTimeMillis - playlistStore.lastModified);
                // Worked example: with a one-day limit of 86,400,000 ms and lastModified two days
                // back, the age is 172,800,000 ms, which is more than the limit, so the result is
                // STALE. A negative age (a modification time in the future) also counts as stale.
                // A limit of 0 or less skips the check entirely.
                if (max_age_milliseconds > 0 && (index_age_milliseconds < 0 || index_age_milliseconds > max_age_milliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // The playlist is only built once the freshness check has passed, and AudioService
                // is told before the caller sends its broadcast.
                playlist = playlistStore.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. The stored string must be the name of a
     * PlaylistStatus constant, because valueOf throws otherwise; setStatus only writes name()
     * values.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null &&  sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Replaces the playlist that later expand and save requests will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Reads the persisted status, so it can answer even when no service instance is alive.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Every caller runs inside onHandleIntent, so this disk write happens on the worker thread.
     * commit blocks until the value is written, which keeps the stored status in step with each
     * stage.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // this is saved for later recovery in case this service is killed
        SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left alone. A load or parse still running is marked CANCELLED, and a
     * pending or running expansion is cancelled, so the worker sees the cancellation when it
     * checks those flags.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.isLoading() || playlistStore.isParsing()) {
                    playlistStore.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isExpanding()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Called on the worker thread, one queued intent at a time, so the branches never overlap
     * within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoadingOrExpanding reports true while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long max_age_millisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null filename produces an error broadcast with no filename extra; an empty one
                // puts "" in that extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, max_age_millisec);
                // Checked after the load returns. This covers the service-wide flag, the loader's
                // own state, and a builder left over from an earlier expand on this instance.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before sending, so receivers that call
                        // getLoadedPlaylist see the new one.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The status extra tells receivers why no playlist was produced, for example
                    // STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static playlist so that the whole expansion works from
                // one instance.
                Playlist existing_playlist = loadedPlaylist;
                String oldPlaylistId = null;
                Playlist expanded_playlist = null;
                if (existing_playlist != null) {
                    oldPlaylistId = existing_playlist.id;
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the boolean extra is true. A
                    // null filename passes through here, and savePlaylist rejects it later.
                    boolean save_after_expanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existing_playlist.id);
                        expanded_playlist = null;
                    } else if (existing_playlist == null) {
                        expanded_playlist = null;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is seeded with the existing id and title, and the lines
                            // below copy the description, category, creator and language. The four
                            // string arrays are passed to addTracks in the order files, titles,
                            // descriptions, types.
                            playlistExpander = new Playlist.Builder(existing_playlist.id, existing_playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(files_res_id);
                                String[] titles = res.getStringArray(titles_res_id);
                                String[] descriptions = res.getStringArray(descriptions_res_id);
                                String[] types = res.getStringArray(types_res_id);
                                playlistExpander.description = existing_playlist.description;
                                playlistExpander.category = existing_playlist.category;
                                playlistExpander.creator = existing_playlist.creator;
                                playlistExpander.language = existing_playlist.language;
                                expanded_playlist = playlistExpander.addTracks(files, titles, descriptions, types).build();
                            } else {
                                expanded_playlist = null;
                            }
                        } else {
                            expanded_playlist = null;
                        }
                    }
                    // This check comes before the success branch, so a cancel that happens during
                    // addTracks wins even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // this was cancelled while expanding the playlist
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    } else if (expanded_playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before loadedPlaylist changes and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded_playlist);
                        if (expanded_playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the static playlist means a later ACTION_SAVE writes the
                            // expanded list.
                            loadedPlaylist = expanded_playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs in the same request, so SAVED or ERROR_SAVING follows
                        // EXPANDED.
                        if (save_after_expanding) {
                            savePlaylist(expanded_playlist, filename);
                        }
                        return;
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                } else {
                    // Reached when no playlist has been loaded, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist also sets SAVING, and then replaces it with SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach work that
     * onHandleIntent is still doing for an earlier intent. The cancel intent is still passed to
     * super, and its branch in onHandleIntent does nothing. stopSelf without a start id ends the
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }

        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Succeeds only with a non-null playlist and a non-empty filename. It wraps the playlist in a
     * new loader, writes it, and broadcasts SAVED with the filename. A missing playlist, a null or
     * empty filename, or an IOException all lead to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The broadcast carries the current status name, so callers set the status first. The filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, String existing_playlist_id) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (existing_playlist_id != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, existing_playlist_id);
        }
        localBroadcastManager.sendBroadcast(broadcast);
    }

}
