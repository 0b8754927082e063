/*
 * Turns start intents into MediaPlayer work. onStartCommand dispatches each action; a PLAY either
 * goes to play() or, when it carries a load intent and the held playlist is missing or has another
 * id, waits in deferPlay. It leaves that wait when a manager thread calls onPlaylistLoaded, which
 * reaches this instance through the static running reference and hops to the main thread. Every
 * new player is made by playTrack, and onPrepared, onCompletion and onError then move the state
 * on. Each state change made here passes through setState, which copies it into the playlist,
 * broadcasts it and keeps the foreground notification in step. Bound screens call the public
 * getters and setters on this same instance.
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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer, started by the list screens' PLAY, PAUSE,
 * STOP, PREVIOUS and NEXT intents and bound by them to read its state; it tells them what it does
 * by local broadcasts and shows a notification while a track is playing or paused. A PLAY for a
 * playlist it does not hold has that playlist loaded by its manager first, then plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared; Stopped is both the starting state and the
     * state after stop() or an error.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The actions are private; screens get them from the get...Action methods at the end of the
     * class.
     */
    private static final String ACTION_PLAY = "com.soldaza.savvydev.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.soldaza.savvydev.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.soldaza.savvydev.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.soldaza.savvydev.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.soldaza.savvydev.audio.action.NEXT";

    /**
     * PLAY extras: TRACK_INDEX and SEEK_TO choose what plays, PLAYLIST_ID and PLAYLIST_LOAD_INTENT
     * decide whether the playlist must be loaded first, and TITLE and PLAYLIST_MANAGER_PREFIX are
     * read only while waiting for that load.
     */
    private static final String EXTRA_TRACK_INDEX = "com.soldaza.savvydev.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.soldaza.savvydev.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.soldaza.savvydev.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.soldaza.savvydev.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.soldaza.savvydev.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "com.soldaza.savvydev.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.soldaza.savvydev.extra.PLAYLIST_LOAD_INTENT";

    /**
     * broadcast() adds CATEGORY_DEFAULT to each of these, so a receiver's filter must list that
     * category to match them.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.soldaza.savvydev.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.soldaza.savvydev.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.soldaza.savvydev.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.soldaza.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = "com.soldaza.savvydev.broadcast.ERROR";
    /**
     * STATE carries the enum's name, such as "Playing"; CURRENT_ITEM carries the AudioItem object
     * itself.
     */
    private static final String EXTRA_STATE = "com.soldaza.savvydev.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.soldaza.savvydev.extra.CURRENT_ITEM";
    private static final String EXTRA_FILE = "com.soldaza.savvydev.extra.FILE";
    private static final String EXTRA_SEEK_POSITION = "com.soldaza.savvydev.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.soldaza.savvydev.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.soldaza.savvydev.extra.ERROR_MESSAGE";

    /** The download cache's broadcasts, which say where an http track's copy is. */
    private static final String CACHE_DOWNLOADED = "com.soldaza.savvydev.AudioCache.broadcast.DOWNLOADED";
    private static final String CACHE_ALREADY_IN_CACHE =
            "com.soldaza.savvydev.AudioCache.broadcast.ALREADY_IN_CACHE";
    private static final String CACHE_DELETED = "com.soldaza.savvydev.AudioCache.broadcast.DELETED";
    /**
     * FROM_URI is matched against each playlist item's uri; TO_PATH is the local copy's path and
     * is not read for DELETED.
     */
    private static final String EXTRA_FROM_URI = "com.soldaza.savvydev.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.soldaza.savvydev.extra.TO_PATH";

    /**
     * The channel is created in onCreate, before setState can post the notification through
     * startForeground.
     */
    private static final String CHANNEL_ID = "audio_playback";

    /** The created service, which the playlist managers' worker threads tell about playlists. */
    private static volatile AudioService running;

    /**
     * Public so bound screens can read it.
     */
    public PlaybackState playbackState = PlaybackState.Stopped;
    /** Which kind of screen plays: sent by it as PLAYER_TYPE and echoed in STATE_CHANGED. */
    public int playerType;
    /** The index of the track being played in the playlist, -1 for none. */
    public int currentTrack = -1;

    /**
     * Set only by setPlaylist, from a screen or from playLoaded; while it is null, PLAY, PREVIOUS
     * and NEXT do nothing.
     */
    private Playlist playlist;
    /**
     * Never null here: AudioItem.empty() stands before the first track and after stop(), so play()
     * and broadcastPosition read it without checks.
     */
    private AudioItem currentItem = AudioItem.empty();
    private String nowPlayingText;
    private MediaPlayer player;
    /**
     * -1 starts the track from its beginning; onPrepared seeks only for values above 0.
     */
    private int seekOnPrepare = -1;
    /**
     * streaming and playingCached are set per HTTP or LIVE_STREAM track and cleared by each
     * releasePlayer.
     */
    private boolean streaming;
    private boolean playingCached;
    /**
     * Stays false until setCacheEnabled(true), so by default http tracks play from the network.
     */
    private boolean cacheEnabled;
    /**
     * Set by deferPlay; isPending also requires it, so setPlayOnLoad(false) makes a waiting PLAY
     * ignore its load.
     */
    private boolean playOnLoad;
    /** The PLAY that waits for its playlist to be loaded. */
    private Intent pendingPlay;
    private Handler handler;
    private LocalBroadcastManager broadcasts;

    /**
     * Keeps each item's cachePath in step with the cache: DOWNLOADED and ALREADY_IN_CACHE set the
     * path, DELETED sets null. Every item with that uri is updated, duplicates included.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            String path = CACHE_DELETED.equals(intent.getAction())
                    ? null : intent.getStringExtra(EXTRA_TO_PATH);
            for (int i = 0; playlist != null && i < playlist.size(); i++) {
                if (playlist.getItem(i).uri.equals(uri)) {
                    playlist.getItem(i).cachePath = path;
                }
            }
        }
    };

    /** Gives up a waiting PLAY when its playlist's manager could not load the playlist. */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // It unregisters itself on the first failure notice, so a wait reports at most one
            // error; deferPlay registers it again for the next wait.
            broadcasts.unregisterReceiver(this);
            // When the load already succeeded, pendingPlay is null and the notice is dropped
            // silently.
            if (pendingPlay != null) {
                pendingPlay = null;
                playOnLoad = false;
                broadcastError(getString(R.string.error_loading_playlist));
            }
        }
    };

    /** Called by a playlist manager when it has loaded a playlist. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile field is read once; when no service is running, the loaded playlist is
        // dropped.
        final AudioService service = running;
        if (service != null) {
            // Posting to the main looper runs playLoaded on the same thread as onStartCommand, so
            // pendingPlay and playOnLoad are only ever touched from that thread.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playLoaded(loaded);
                }
            });
        }
    }

    /** Called by a playlist manager when it has expanded a playlist: a PLAY waiting for it plays it. */
    static void onPlaylistExpanded(Playlist expanded) {
        // Takes the same path as a load: playLoaded plays it only when it answers the waiting
        // PLAY.
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        handler = new Handler(Looper.getMainLooper());
        broadcasts = LocalBroadcastManager.getInstance(this);
        IntentFilter cacheFilter = new IntentFilter();
        cacheFilter.addAction(CACHE_DOWNLOADED);
        cacheFilter.addAction(CACHE_ALREADY_IN_CACHE);
        cacheFilter.addAction(CACHE_DELETED);
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(cacheReceiver, cacheFilter);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        nowPlayingText = getString(R.string.no_track);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        broadcasts.unregisterReceiver(cacheReceiver);
        broadcasts.unregisterReceiver(managerReceiver);
        // Cleared only when it still points here, so a newer instance that already set it keeps
        // it.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, and the method only returns START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // When the extra is absent, the type from the previous PLAY is kept.
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
                playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            }
            PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // Holding playlist "a": PLAY with id "b" and a load intent is deferred; PLAY with id
            // "a", no id or no load intent plays the held playlist at once.
            if (load != null && (playlist == null || (id != null && !id.equals(playlist.id)))) {
                deferPlay(intent, load);
            } else {
                play(intent);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE is ignored while Preparing, Paused or Stopped.
            if (playbackState == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The playlist moves its own index first; when previous() or advance() gives false,
            // nothing changes, else the track starts from its beginning (-1).
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex(), -1);
            }
        }
        // START_NOT_STICKY: after the process is killed, the service is not recreated until a new
        // start.
        return START_NOT_STICKY;
    }

    /** Plays TRACK_INDEX (else the current track, else the first) from SEEK_TO; a paused track resumes. */
    private void play(Intent intent) {
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX the playlist's current index is used, which can be -1.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        if (index < 0) {
            index = 0; // a list that has not played yet starts at its first track
        }
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        // Resuming needs a paused player on the same index and the same track; a playlist that now
        // has another item at that index is played afresh. Paused on 3: PLAY index 3 resumes, PLAY
        // index 4 calls playTrack(4, seekTo).
        if (playbackState == PlaybackState.Paused && index == currentTrack
                && currentItem.isSameTrack(playlist.getItem(index))) {
            // Without SEEK_TO (-1) the paused position is kept.
            if (seekTo >= 0) {
                player.seekTo(seekTo);
            }
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index, seekTo);
        }
    }

    private void deferPlay(Intent play, PendingIntent load) {
        // A newer PLAY replaces an older waiting one; only the last waits.
        pendingPlay = play;
        playOnLoad = true;
        String title = play.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        String prefix = play.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        if (prefix != null) {
            // With prefix "p." the receiver listens for "p.broadcast.PLAYLIST_NOT_LOADED" and
            // "p.broadcast.ERROR".
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Unregistering first keeps the receiver from being registered twice when PLAYs arrive
            // back to back.
            broadcasts.unregisterReceiver(managerReceiver);
            broadcasts.registerReceiver(managerReceiver, filter);
        }
        try {
            // The manager answers later, through onPlaylistLoaded on success or through
            // managerReceiver on failure.
            load.send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlay = null;
            broadcastError(getString(R.string.error_loading_playlist));
        }
    }

    private boolean isPending(Playlist candidate) {
        if (!playOnLoad || pendingPlay == null || candidate == null) {
            return false;
        }
        String id = pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY without PLAYLIST_ID accepts whichever playlist loads next.
        return id == null || id.equals(candidate.id);
    }

    private void playLoaded(Playlist loaded) {
        if (isPending(loaded)) {
            // The PLAY is taken and cleared before playing, so a second notice for the same
            // playlist finds nothing pending.
            Intent play = pendingPlay;
            pendingPlay = null;
            playOnLoad = false;
            broadcasts.unregisterReceiver(managerReceiver);
            // setPlaylist takes currentTrack from the loaded playlist's current index.
            setPlaylist(loaded);
            play(play);
        }
    }

    /** Starts preparing the track at index; it plays from seekTo (ms) when that is 0 or more. */
    private void playTrack(int index, int seekTo) {
        AudioItem item = playlist.getItem(index);
        // When getItem gives null, the old player, state and index stay as they were.
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so only one MediaPlayer exists at
        // a time.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentTrack = index;
        currentItem = item;
        seekOnPrepare = seekTo;
        // Preparing is broadcast before TRACK_CHANGED, and setState posts no notification for it.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        // An empty or null title falls back to the uri.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            switch (item.source) {
                case ASSET:
                    // Folder "songs" and uri "a.mp3" open the asset "songs/a.mp3"; an empty folder
                    // opens "a.mp3".
                    String asset = playlist.folder != null && playlist.folder.length() > 0
                            ? playlist.folder + "/" + item.uri : item.uri;
                    // MediaPlayer lets the caller close the descriptor once setDataSource returns,
                    // so try-with-resources closes it here.
                    try (AssetFileDescriptor afd = getAssets().openFd(asset)) {
                        player.setDataSource(afd);
                    }
                    break;
                case RAW_RESOURCE:
                    // An unknown name gives id 0, and openRawResourceFd then throws
                    // Resources.NotFoundException, which the RuntimeException catch below takes.
                    int id = getResources().getIdentifier(item.uri, "raw", getPackageName());
                    try (AssetFileDescriptor afd = getResources().openRawResourceFd(id)) {
                        player.setDataSource(afd);
                    }
                    break;
                case LOCAL_FILE:
                    player.setDataSource(item.uri);
                    break;
                case HTTP:
                case LIVE_STREAM:
                    // The cache is asked only when no path is known, for example from
                    // cacheReceiver.
                    if (cacheEnabled && item.cachePath == null) {
                        item.cachePath = AudioCacheService.getCachedPath(item.uri);
                    }
                    // The copy is used only when caching is enabled and the item reports it
                    // cached; streaming is always the opposite of playingCached.
                    playingCached = cacheEnabled && item.isCached();
                    streaming = !playingCached;
                    player.setDataSource(playingCached ? item.cachePath : item.uri);
                    break;
                default:
                    // Any other source ends in the same onError path as a failed setDataSource.
                    throw new IOException("A podcast feed is not audio: " + item.uri);
            }
            // prepareAsync returns at once; onPrepared or onError follows on this thread.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // onError stops the player and the service and broadcasts an error naming the track.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A value of 0 or -1 needs no seek, since the track starts at 0 anyway.
        if (seekOnPrepare > 0) {
            mp.seekTo(seekOnPrepare);
        }
        mp.start();
        setState(PlaybackState.Playing);
        // -1 is reported as position 0.
        broadcastPosition(Math.max(seekOnPrepare, 0));
    }

    /** Goes on by the playlist's repeat and shuffle modes, unless its load mode is MANUAL. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // In MANUAL load mode, or when advance gives false, playback stops after each track.
        if (playlist.loadMode == Playlist.LoadMode.AUTOMATIC
                && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The title is saved first because stop() replaces nowPlayingText with the no_track text.
        String track = nowPlayingText;
        stop();
        broadcastError(getString(R.string.error_playing_track, track));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void stop() {
        releasePlayer();
        // Already stopped: no second STATE_CHANGED broadcast, but stopSelf still runs.
        if (playbackState != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
            setNowPlayingText(getString(R.string.no_track));
        }
        // Reset after setState, so the Stopped broadcast still carries the item that was playing.
        currentItem = AudioItem.empty();
        // stopSelf ends the started service; it stays alive while screens are still bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        streaming = false;
        playingCached = false;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Copied into the playlist so a screen holding only the playlist sees the state.
            playlist.playbackState = state;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, currentItem));
        if (state == PlaybackState.Stopped) {
            // Stopped removes the notification, Preparing leaves it as it was, and Playing or
            // Paused posts it again with the current icon and text.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else if (state != PlaybackState.Preparing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    /** Opens again the screen that plays: the playlist's own, or the one its id names. */
    private Notification buildNotification() {
        // With no activityClassName, package "com.soldaza.savvydev" and activityName "List" give
        // "com.soldaza.savvydev.List".
        String screen = playlist.activityClassName != null ? playlist.activityClassName
                : getPackageName() + "." + playlist.activityName;
        // These extras use the plain keys "fromNotification" and "TRACK_INDEX", not the prefixed
        // EXTRA_TRACK_INDEX; CLEAR_TOP with SINGLE_TOP brings back a running instance of the
        // screen instead of starting another.
        Intent open = new Intent().setClassName(this, screen)
                .putExtra("fromNotification", true)
                .putExtra("TRACK_INDEX", currentTrack)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setSmallIcon(playbackState == PlaybackState.Playing
                        ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(playbackState == PlaybackState.Playing)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
    }

    private void broadcastPosition(int position) {
        // FILE names the track's uri, so receivers can tell which track the position belongs to.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED)
                .putExtra(EXTRA_FILE, currentItem.uri)
                .putExtra(EXTRA_SEEK_POSITION, position));
    }

    private void broadcastError(String message) {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The player is not touched; currentTrack follows the new playlist's index, or -1 for null.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        currentTrack = playlist == null ? -1 : playlist.getCurrentIndex();
    }

    /** @return the track last started, AudioItem.empty() once stopped. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public int getPlayerType() {
        return playerType;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True when a track is ready in the player: playing or paused. */
    public boolean isPrepared() {
        // Preparing counts as not prepared, since the player cannot report a position or duration
        // yet.
        return isPlaying() || isPaused();
    }

    /** True when the track comes from the network rather than from a file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** True when an http track plays from its downloaded copy. */
    public boolean isPlayingCached() {
        return playingCached;
    }

    /** Whether a PLAY waiting for its playlist plays once the playlist is loaded. */
    public void setPlayOnLoad(boolean playOnLoad) {
        this.playOnLoad = playOnLoad;
    }

    /** Whether http tracks play from their downloaded copies when there are some. */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF is reported, and setRepeatMode below does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** @return the position in the track in ms, -1 when no track is ready. */
    public int getCurrentPosition() {
        // The check also covers a null player, since the player is non-null whenever the state is
        // Playing or Paused.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** @return the track's length in ms, -1 when no track is ready. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Playing or Paused: seeks and broadcasts the position. Preparing: stores the position for
     * onPrepared. Stopped: ignored.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            broadcastPosition(position);
        } else if (isPreparing()) {
            seekOnPrepare = position;
        }
    }
}
