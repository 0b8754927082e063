/*
 * Shows one podcast episode from a playlist, with play and pause controls, a seek bar, a status
 * line and download and cache actions. The activity binds to AudioService for playback and to
 * AudioCacheService for each file's cache state and saved position, and it also listens on
 * LocalBroadcastManager for broadcasts from the player, the file downloader and the cache. The
 * fields playlist and trackIndex identify the episode on screen. Most methods compare them with
 * the service's playlist and current track before they touch the seek bar or the controls, so that
 * another episode's playback never shows here. onStart loads the track, binds both services and
 * registers the receivers. onStop saves the cache, unbinds, unregisters and clears the service
 * references, which the connection callbacks set again after the next onStart.
 */
package com.soldaza.savvydev;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Overrides the AndromoActivity hooks for the toolbar, analytics, navigation and layout. The rest
 * of the class is the episode player, which sends commands to the services as intents and redraws
 * the screen from their callbacks and broadcasts.
 */
public class Podcast38985_Episode extends AndromoActivity {
    // Toggles the current time view while playback is paused.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            // The view shows the current value of blinkVisible, and the flag then flips, so
            // successive runs alternate the view between hidden and shown.
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });
    /**
     * Starts false, so the first blink run hides the current time view.
     */
    private boolean blinkVisible;
    /**
     * Bound cache service. It is null until cacheServiceConnection connects and again after onStop
     * or a disconnect, so every use checks it first.
     */
    private AudioCacheService audioCache;
    /**
     * Registered in onStart and unregistered and cleared in onStop, so the null check in onStart
     * registers exactly one receiver per start.
     */
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Set when bindService is called and before the connection arrives. onStart uses it so that it
     * does not bind a second time while a bind is still pending.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    /**
     * Index of the parent podcast class in activity_000_classes. It stays -1 until the scan in
     * onCreate finds a match.
     */
    int activityIndex = -1;
    /**
     * Posts the delayed status restore after a cached file is deleted. It is created with the
     * activity, so its runnables run on the thread that built the activity.
     */
    private final Handler handler = new Handler();
    /**
     * These four menu items stay null until onCreateOptionsMenu inflates the menu, so every method
     * that changes their visibility checks for null first.
     */
    private MenuItem goToCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Polls the service position once a second while this track plays. It reposts itself only
     * while the service is playing, so a pause or a stop ends the loop until updateSeekBar posts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Returning here ends the polling chain, because the runnable is not reposted when
            // there is no seek bar, no service, or a service that is neither playing nor paused.
            if (seekBar == null || audioService == null || (!audioService.isPlaying() && !audioService.isPaused())) {
                return;
            }

            // sameTrack is true only when the service holds this playlist and its current track is
            // the one shown here. Without this check the seek bar would show the position of
            // another episode.
            final boolean sameTrack;

            if (playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
                sameTrack = false;
            } else if (audioService.currentTrack != trackIndex) {
                sameTrack = false;
            } else {
                sameTrack = true;
            }

            if (sameTrack) {
                int position = audioService.getCurrentPosition();
                // A position of zero or less shows as 0:00, so a player that is not yet positioned
                // never displays a negative time.
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }

            // The repost does not depend on sameTrack. While the service plays another episode,
            // polling goes on but leaves this seek bar unchanged.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private boolean serviceBinding;
    private boolean serviceBound;
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    private View buttonsView;
    /**
     * Index of the episode on screen in playlist. -1 means no track has been loaded yet, and
     * onStart checks for it before loading one.
     */
    private int trackIndex = -1;
    /**
     * Playlist of the episode on screen. It comes from Podcast38985_PlaylistManager, and the
     * service connection may replace it with the service's own playlist when both describe the
     * same list.
     */
    private Playlist playlist;
    /**
     * Static, so all instances share it. While it is false, the download, cancel and delete menu
     * items stay hidden and the context menu offers no download entries.
     */
    private static boolean downloadEnabled;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Static helper shared by every instance. isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    private LocalBroadcastManager broadcastManager;
    /**
     * Read in onCreateOptionsMenu. When it is false, the share item is removed from the menu.
     */
    private boolean shareEnabled = true;
    /**
     * Toolbar background colour from onToolbarSwatchReady. The code keeps it only when that colour
     * is not white.
     */
    private int toolbarColor;
    /**
     * Tint for the play and pause icons and for the time, status, track and date texts.
     * applyToolbarColor replaces it.
     */
    private int themeColor = 0xdfffffff;
    /**
     * Mode used by the play button and by context item 15. onStart reloads it from
     * PodcastPreferences, so a change in the preferences takes effect on the next start.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Play tap handler. It starts the shown track in the mode from the preferences.
     */
    private final class PlayClickListener implements View.OnClickListener {
        public void onClick(View v) {
            playWithMode(playMode);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause tap handler. pausePlayback ignores the tap unless the service is playing this exact
     * track.
     */
    private final class PauseClickListener implements View.OnClickListener {
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * One instance of each listener is reused, so setPlayingControls can swap the buttons
     * container between them without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Looks the seek bar up lazily. onStop sets seekBar to null, so the next call finds the view
     * again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false leaves the window colour to the base class.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label that the base class uses for analytics.
        return "Podcast Episode";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the parent classes. onCreate scans the same array to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38985_activity_title);
    }

    @Override
    protected void setContentView() {
        // Inflates the episode layout. The music_controls stub that onCreate inflates belongs to
        // this layout.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reconciles this screen's playlist with the service's playlist when the binding completes.
     * Afterwards both refer to the same playlist, or the service keeps its own if it is busy with
     * another.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // If the reference yields no service, serviceBound stays false and nothing on screen
            // changes.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // Draws the seek bar from the live service state as soon as the service is available.
            updateSeekBar();

            if (playlist != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing loaded, so it takes this playlist under player type 2.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // The two playlists match, so this screen adopts the service's instance.
                    // getCurrentIndex and the playback state then come from the list that the
                    // service updates.
                    playlist = servicePlaylist;
                } else if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing || servicePlaylist.playbackState == AudioService.PlaybackState.Playing || servicePlaylist.playbackState == AudioService.PlaybackState.Paused) {
                    // Do nothing
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to-current menu item depends on the service playlist, so the menu is
                // rebuilt after the reconciliation.
                supportInvalidateOptionsMenu();

                // The service is paused on the episode shown here, so the time display starts
                // blinking again after a rebind.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex) {
                    if (audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameTrack(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // No specific playlist
                final Playlist activePlaylist = audioService.getPlaylist();
                if (activePlaylist == null || activePlaylist.size() <= 0) {
                    return;
                }
                final int playerType = audioService.getPlayerType();
                if (playerType != 2) {
                    return;
                }

                final String cname = Podcast38985_Episode.this.getClass().getName();
                // An exact class name match or a class name that contains activityName is enough.
                // The service's current track is then loaded onto the screen.
                if (cname.equals(activePlaylist.activityClassName) || cname.contains(activePlaylist.activityName)) {
                    playlist = activePlaylist;
                    loadTrack(playlist.getCurrentIndex());
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // The service was lost, so every service check that follows treats playback as absent.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * On connection, the cache service loads the global cache and then selects this podcast's
     * cache file. Status, saved position and menu items are then refreshed for the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCache = (AudioCacheService) binder.serviceReference.get();
            // cacheBound becomes true even when the reference yields null, so onStart does not
            // bind again until onStop resets it.
            cacheBound = true;
            if (audioCache != null) {
                // Load global cache.
                audioCache.mergeAndDelete("audio_cache.dat");

                // Load playlist cache.
                audioCache.select("Podcast38985_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // When the service is playing this same track, updateSeekBar already shows
                        // the live position, so the saved position is restored only when it is
                        // not.
                        boolean serviceTrack = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex;
                        if (!serviceTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCache = null;
        }
    };

    /**
     * Shows the position saved in the cache for a file. A saved position of zero or less leaves
     * the seek bar and the time text unchanged.
     */
    private void restoreProgress(String path) {
        if (audioCache == null) return;
        int position = audioCache.getProgress(path);
        if (position > 0 && getSeekBar() != null) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.formatMillis(position));
        }
    }

    private void updateCacheStatus(String file) {
        if (audioCache == null) {
            return;
        }
        // The cache's state for the file, such as DOWNLOADING or DOWNLOADED, sets the status text
        // through setStatusState.
        setStatusState(audioCache.getState(file));
    }

    private boolean isPlaylistLoaded() {
        // True when the service holds a playlist that matches this one, whatever track it is on.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isCurrentTrackActive() {
        // Stricter than isPlaylistLoaded: the service must also be on the shown track, for example
        // track 3 of this playlist and not track 4.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex;
    }

    /**
     * A null or empty name returns false, so when no track is loaded and getCurrentFileUri returns
     * "", nothing counts as current.
     */
    private boolean isCurrentFile(String file) {
        if (file == null || file.length() <= 0) {
            return false;
        }
        if (file.equals(getCurrentFileUri())) {
            return true;
        }
        return false;
    }

    /**
     * Pauses only when the service is on this playlist and this track. A tap while another episode
     * plays does nothing.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null) {
            return;
        }
        final boolean sameTrack;
        if (!playlist.isSameAs(audioService.getPlaylist())) {
            sameTrack = false;
        } else if (audioService.currentTrack != trackIndex) {
            sameTrack = false;
        } else {
            sameTrack = true;
        }

        if (sameTrack) {
            if (audioCache != null) {
                // The cache state is marked PAUSED before the PAUSE intent goes out, so the status
                // follows the pause even before the service broadcasts its new state.
                audioCache.setState(getCurrentFileUri(), CacheItem.CacheState.PAUSED);
            }
            startService(new Intent("com.soldaza.savvydev.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * The seek bar value in milliseconds, used as the start offset for playback. It is 0 when the
     * seek bar cannot be found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Returns the uri of the shown item, or "" when there is no playlist or no item at trackIndex.
     * Callers compare this string with the uris carried by broadcasts.
     */
    private String getCurrentFileUri() {
        if (playlist == null) {
            return "";
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return "";
        }
        return item.uri;
    }

    /**
     * Starts the shown track. Local files and resources play directly. An http item plays from
     * cache when cached, streams in STREAM mode, and otherwise is downloaded, then played. Live
     * streams and non-http remote items do nothing. Each play request carries this track index,
     * player type 2 and the seek bar position as the start offset.
     */
    private void playWithMode(PlayMode mode) {
        // Nothing plays without a playlist or with an out-of-range trackIndex, such as the initial
        // -1.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }
        // The service must hold this playlist before the PLAY intent arrives, because TRACK_INDEX
        // is an index into it. Without a bound service, startAndBind binds, and the connection
        // callback reconciles the playlists.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setCacheEnabled(true);
        }
        AudioItem item = playlist.getItem(trackIndex);
        if (item == null) {
            return;
        }
        // This branch handles remote items. Local files and resources go to the final else branch,
        // which plays them without any cache lookup.
        if (!item.isLocalFile() && !item.isResource()) {
            if (item.source.isLive() || !item.isDownloadable()) {
                return;
            }
            // Remote playback reads and writes cache state, so without a bound cache it stops at a
            // toast.
            if (audioCache == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            // A cached file plays in every mode. The PLAY intent carries this track, player type 2
            // and the seek bar position, and the same position is saved as the file's progress.
            if (audioCache.isCached(item.uri)) {
                Intent play = new Intent("com.soldaza.savvydev.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                play.putExtra("com.soldaza.savvydev.extra.TRACK_INDEX", trackIndex);
                play.putExtra("com.soldaza.savvydev.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                play.putExtra("com.soldaza.savvydev.extra.SEEK_TO", position);
                audioCache.setProgress(item.uri, position);
                // The status reads STREAMING only when the service is on this file and streaming.
                // Otherwise it reads PLAYING.
                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()
                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                startAndBind(play);
                return;
            }
            // In STREAM mode an uncached file streams at once. The status reads PLAYING if the
            // service is already on this file from the cache, and STREAMING otherwise.
            if (mode == PlayMode.STREAM) {
                Intent play = new Intent("com.soldaza.savvydev.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                play.putExtra("com.soldaza.savvydev.extra.TRACK_INDEX", trackIndex);
                play.putExtra("com.soldaza.savvydev.extra.PLAYER_TYPE", 2);
                int position = getSeekPosition();
                play.putExtra("com.soldaza.savvydev.extra.SEEK_TO", position);
                audioCache.setProgress(item.uri, position);
                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingCached()
                        ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                startAndBind(play);
                return;
            }
            // Any other mode downloads the file first. canBeDownloaded is false when the file is
            // queued, downloading, downloaded or playing, and in that case nothing starts.
            if (canBeDownloaded(item.uri)) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    if (StorageUtils.isExternalStorageAvailable()) {
                        // The start position is saved before the download, so the play intent that
                        // fires after the download can resume at the seek bar position.
                        audioCache.setProgress(item.uri, getSeekPosition());
                        // The pending intent plays this track when the download finishes.
                        // RequestCodes.next supplies the request code for each new pending intent,
                        // and a refused download shows a toast.
                        if (!audioCache.startDownload(uri, false, true, Podcast38985.createPlayPendingIntent(this, playlist, trackIndex, item.title, RequestCodes.next()))) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // Local files and resources play directly from the seek bar position. Saving the
            // progress is skipped when no cache is bound.
            Intent play = new Intent("com.soldaza.savvydev.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            play.putExtra("com.soldaza.savvydev.extra.TRACK_INDEX", trackIndex);
            play.putExtra("com.soldaza.savvydev.extra.PLAYER_TYPE", 2);
            int position = getSeekPosition();
            play.putExtra("com.soldaza.savvydev.extra.SEEK_TO", position);
            if (audioCache != null) {
                audioCache.setProgress(item.uri, position);
            }
            setStatusState(CacheItem.CacheState.PLAYING);
            startAndBind(play);
        }
    }

    /**
     * Redraws the seek bar, the times and the play/pause controls. When the service has this track
     * prepared, it uses the live position and duration. Otherwise it uses the cache's saved
     * position, so a stopped episode reopens where it was left.
     */
    private void updateSeekBar() {
        // The seek bar is looked up again on every call, so a reference cleared in onStop is
        // replaced.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        final boolean sameTrack;

        if (playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
            sameTrack = false;
        } else if (audioService.currentTrack != trackIndex) {
            sameTrack = false;
        } else {
            sameTrack = true;
        }

        // isPrepared together with sameTrack means the service is playing or paused on this exact
        // track, so its duration and position apply to this seek bar.
        if (audioService.isPrepared() && sameTrack) {
            // Audio is playing or paused
            seekBar.setMax(audioService.getDuration());

            final int position = audioService.getCurrentPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            // A duration of zero or less, for example while a stream's length is still unknown,
            // shows a total of 0:00.
            final int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTime(TimeFormatter.formatMillis(duration));
            } else {
                setTotalTime("0:00");
            }

            // Starts the once-a-second polling loop only while the service is playing. A paused
            // track keeps its last position.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(trackIndex);
            }
            // Without a cache or an item, the bar returns to 0, and the time text keeps whatever
            // it showed before.
            if (audioCache == null || item == null) {
                seekBar.setProgress(0);
            } else {
                int position = audioCache.getProgress(item.uri);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
        }

        // The listener is installed again on each call. It handles only drags by the user, because
        // the setProgress calls made by this class would otherwise feed back into seeks.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || audioService == null) {
                    return;
                }
                final boolean sameTrack;
                if (playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
                    sameTrack = false;
                } else if (audioService.currentTrack != trackIndex) {
                    sameTrack = false;
                } else {
                    sameTrack = true;
                }
                // A drag moves the service only when the service is on this track. Otherwise the
                // position is only saved, and a later play request uses it as SEEK_TO.
                if (sameTrack) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(TimeFormatter.formatMillis(progress));
                if (audioCache != null) {
                    // The dragged position is saved for the shown file, so reopening this episode
                    // restores it.
                    audioCache.setProgress(getCurrentFileUri(), progress);
                }
            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The pause button shows only while the service plays this same track. Otherwise play
        // shows, even if another episode is playing.
        boolean serviceTrack = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && audioService.currentTrack == trackIndex;
        setPlayingControls(audioService.isPlaying() && serviceTrack);
    }

    /**
     * Finds the time view lazily and ignores layouts that lack it.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Shows pause while playing and play otherwise. It also swaps the buttons container's click
     * listener, so a tap on the container does what the visible button does.
     */
    private void setPlayingControls(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            if (playing) {
                buttonsView.setOnClickListener(pauseClickListener);
            } else {
                buttonsView.setOnClickListener(playClickListener);
            }
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows the go-to-current item when the service holds this playlist and its current track
     * differs from the shown one, for example current 2 while 5 is shown. The menu is rebuilt only
     * when the visibility changes.
     */
    private void updateGotoCurrentItem() {
        if (goToCurrentItem == null) {
            return;
        }
        boolean visible = goToCurrentItem.isVisible();
        boolean makeVisible = audioService != null && trackIndex != -1 && isPlaylistLoaded() && (playlist == null || playlist.getCurrentIndex() != trackIndex);
        if (visible != makeVisible) {
            goToCurrentItem.setVisible(makeVisible);
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows the item at the given index in the views and updates the controls. An index without an
     * item returns before anything changes, including trackIndex.
     */
    private void loadTrack(int track) {
        if (playlist == null) {
            return;
        }

        final AudioItem item = playlist.getItem(track);
        if (item == null) {
            return;
        }

        trackIndex = track;

        String title = item.title;

        String description = item.description;

        String date = "";

        // A year that parses becomes relative text with minute resolution and abbreviated months.
        // A value that does not parse is shown as it stands.
        if (item.year != null && item.year.length() > 0) {
            Date parsed = DateParser.parse(item.year);
            Date current = new Date();
            if (parsed != null) {
                date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), current.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
            } else {
                date = item.year;
            }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        String trackStr = "";
        if (trackIndex != -1 && playlist != null) {
            // Shows a 1-based position: index 4 in a playlist of 10 passes 5 and 10 to the x_of_y
            // format.
            trackStr = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(trackStr);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        // An empty date hides its view instead of leaving a blank line.
        if (date != null && date.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);
        if (descriptionView != null) {
            // A null description shows the no_description text. An empty description is shown as
            // empty.
            if (description == null) {
                description = getString(R.string.no_description);
            }
            descriptionView.setText(description);
        }

        TextView artist_heading = (TextView) findViewById(R.id.artist_heading);
        View artist_line = findViewById(R.id.artist_line);
        TextView artist_text = (TextView) findViewById(R.id.artist_text);
        if ("".length() > 0) {
            if (artist_heading != null) {
                artist_heading.setVisibility(View.VISIBLE);
            }
            if (artist_line != null) {
                artist_line.setVisibility(View.VISIBLE);
            }
            if (artist_text != null) {
                artist_text.setText("");
                artist_text.setVisibility(View.VISIBLE);
            }
        } else {
            if (artist_heading != null) {
                artist_heading.setVisibility(View.GONE);
            }
            if (artist_line != null) {
                artist_line.setVisibility(View.GONE);
            }
            if (artist_text != null) {
                artist_text.setVisibility(View.GONE);
            }
        }

        // The status text comes from the cache state. The download bar stays visible only while
        // the file is DOWNLOADING.
        updateCacheStatus(item.uri);
        if (getCacheState(item.uri, CacheItem.CacheState.NONE) != CacheItem.CacheState.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreProgress(item.uri);

        // Item durations are in seconds and the seek bar works in milliseconds, so a 90-second
        // item sets a maximum of 90000.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        // The go-to-current item and the download menu items depend on the newly shown track.
        updateGotoCurrentItem();

        updateMenuItems();

        // Mirrors the service's playback state onto the newly shown track. PLAYING and STOPPED
        // fall back to the cache state when the cache has one for this file.
        if (audioService != null) {
            setPlayingControls(audioService.isPlaying());
            final AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                setStatusState(getCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlink();
                setStatusState(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlink();
                setStatusState(getCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                // While preparing, the buffering message appears only for a downloadable item that
                // is not cached, since a cached file plays without buffering.
                stopBlink();
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (currentItem.isDownloadable()) {
                            if (audioCache == null || !audioCache.isCached(currentItem.uri)) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the seek bar and the time text back to zero, for example after the service stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Works out the visibility of the menu items each time the menu is prepared. Download items
     * are shown only when downloads are enabled, a cache is bound and a playlist is loaded.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistActive = playlist.isSameAs(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Shown when the service is on this playlist and its current track is known and
                // differs from the one on screen.
                goToCurrentItem.setVisible(isPlaylistActive && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                goToCurrentItem.setVisible(false);
            }
        }

        if (downloadEnabled) {
            boolean downloadable = false;
            if (audioCache == null) {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }
            } else if (playlist == null) {
                if (downloadItem != null) {
                    downloadItem.setVisible(false);
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(false);
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(false);
                }
            } else {
                String file = getCurrentFileUri();
                AudioItem item = playlist.getItem(trackIndex);
                if (item == null) {
                    downloadable = false;
                } else if (item.isDownloadable()) {
                    // An item counts as downloadable only if it can be downloaded at all and is
                    // not already cached.
                    downloadable = !audioCache.isCached(file);
                } else {
                    downloadable = false;
                }

                if (downloadItem != null) {
                    // Download needs a state that canBeDownloaded accepts. Cancel needs QUEUED or
                    // DOWNLOADING. Delete needs a cached file.
                    downloadItem.setVisible(downloadable && canBeDownloaded(file));
                }
                if (cancelDownloadItem != null) {
                    cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(file));
                }
                if (deleteItem != null) {
                    deleteItem.setVisible(item != null && item.isDownloadable() && audioCache.isCached(getCurrentFileUri()));
                }
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns the cache state of the file. When no cache is bound, or the state is NONE, it
     * returns defaultState instead, for example PLAYING when no cache is bound.
     */
    private CacheItem.CacheState getCacheState(String file, CacheItem.CacheState defaultState) {
        CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
        if (audioCache != null) {
            cacheState = audioCache.getState(file);
        }
        if (cacheState == CacheItem.CacheState.NONE) {
            cacheState = defaultState;
        }
        return cacheState;
    }

    /**
     * Refuses a download when no cache is bound or the file is queued, downloading, downloaded or
     * playing. Any other state, such as NONE, CANCELLED or ERROR, allows one.
     */
    private boolean canBeDownloaded(String file) {
        if (audioCache == null) {
            return false;
        }

        CacheItem.CacheState cacheState = audioCache.getState(file);
        if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING || cacheState == CacheItem.CacheState.DOWNLOADED || cacheState == CacheItem.CacheState.PLAYING) {
            return false;
        }
        return true;
    }

    /**
     * True only for the QUEUED and DOWNLOADING states. The cancel actions check it.
     */
    private boolean isQueuedOrDownloading(String file) {
        if (audioCache == null) {
            return false;
        }

        final CacheItem.CacheState cacheState = audioCache.getState(file);
        return cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Inflates the menu and keeps references to the items that the update methods toggle later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing enabled, the share item always shows as a toolbar action with the share
        // icon. Otherwise it is removed from the menu.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * A white background swatch is ignored, and the controls keep their background. Any other
     * colour is applied to the controls bar and the header, and the text colour always goes to
     * applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != 0xFFFFFFFF) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
            LinearLayout player = (LinearLayout) findViewById(R.id.episode_header);
            if (player != null) {
                player.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * A white colour is replaced by a contrast of the toolbar theme's primary colour. When there
     * is no toolbar theme, themeColor keeps its earlier value. onCreate calls this with white, so
     * the first tint comes from the theme.
     */
    private void applyToolbarColor(int primary) {
        int themePrimary = primary;
        if (primary == 0xFFFFFFFF) {
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themePrimary = ThemeAttributes.getPrimaryColor(this, toolbarTheme);
                themePrimary = ThemeAttributes.getContrastColor(themePrimary);
                themeColor = themePrimary;
            }
        } else {
            themeColor = themePrimary;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(themeColor);
        }

        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(themeColor);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(themeColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(themeColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(themeColor);
        }
    }

    /**
     * The share and preferences cases fall through to startActivity. Every other case returns
     * directly after its work.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.share:
                String current = "";

                String listeningTo = getTitle().toString();

                // The share text is the title, then author, album and date in brackets when
                // present, then the uri, for example: Episode (Author, Album, date) uri. Without a
                // playlist the activity title is used, and with a playlist but no item the text is
                // empty.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        current = audioItem.title;

                        String author = audioItem.artist;
                        String album = audioItem.album;
                        String dateAddedStr = audioItem.year;

                        final boolean hasAuthor = author != null && author.length() > 0;
                        final boolean hasAlbum = album != null && album.length() > 0;
                        final boolean hasDate = dateAddedStr != null && dateAddedStr.length() > 0;

                        if (hasAuthor || hasAlbum || hasDate) {
                            current += " (";
                            if (hasAuthor) {
                                current += author;
                                if (hasAlbum) {
                                    current += ", " + album;
                                }
                                if (hasDate) {
                                    // A date that does not parse is left out of the share text.
                                    // The bracketed part still lists the author and the album.
                                    Date parsed = DateParser.parse(dateAddedStr);
                                    if (parsed != null) {
                                        current += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                current += album;
                                if (hasDate) {
                                    Date parsed = DateParser.parse(dateAddedStr);
                                    if (parsed != null) {
                                        current += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsed = DateParser.parse(dateAddedStr);
                                if (parsed != null) {
                                    current += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            current += ")";
                        }
                        current += " ";
                        current += audioItem.uri;
                    }
                    listeningTo = current;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                String text = getString(R.string.listening_to, listeningTo);
                intent.putExtra(Intent.EXTRA_TEXT, text);
                break;
            case R.id.rewind:
                // Rewind seeks the service to zero when it holds this playlist, and it resets the
                // saved progress of the playlist's current item. The shown seek bar is reset only
                // when that item is the one on screen.
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stop is sent only when the service holds this playlist, so another podcast's
                // audio is not stopped from here.
                if (isPlaylistLoaded()) {
                    startService(new Intent("com.soldaza.savvydev.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.goto_current_track:
                final int showTrack;
                int showTrackErrorResId = R.string.no_current_track;
                // Loads the playlist's current track. Without a current track the toast reads
                // no_current_track, and without a playlist it reads error_no_playlist.
                if (playlist != null) {
                    showTrack = playlist.getCurrentIndex();
                    if (showTrack != -1) {
                        loadTrack(showTrack);
                        return true;
                    }
                } else {
                    showTrackErrorResId = R.string.error_no_playlist;
                }
                Toast.makeText(this, showTrackErrorResId, Toast.LENGTH_LONG).show();
                return true;
            case R.id.download:
                // A bound cache downloads directly. Otherwise a DOWNLOAD intent starts the cache
                // service with the uri and autoplay off.
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false);
                } else {
                    Intent download = new Intent("com.soldaza.savvydev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    download.putExtra("com.soldaza.savvydev.extra.FROM_URI", getCurrentFileUri());
                    download.putExtra("com.soldaza.savvydev.extra.AUTOPLAY", false);
                    startService(download);
                }
                return true;
            case R.id.cancel_download:
                if (audioCache != null) {
                    // Cancelling needs a bound cache. Without one the action does nothing.
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                return true;
            case R.id.delete:
                // A bound cache deletes directly. Otherwise a DELETE intent with the uri goes to
                // the cache service.
                if (audioCache != null) {
                    audioCache.delete(getCurrentFileUri());
                } else {
                    Intent delete = new Intent("com.soldaza.savvydev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    delete.putExtra("com.soldaza.savvydev.extra.FROM_URI", getCurrentFileUri());
                    startService(delete);
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    /**
     * Builds the long-press menu for the play, pause and buttons views. Ids 11 to 19 stand for its
     * actions, and onContextItemSelected maps them back. Without a cache or a playlist, only the
     * header is set.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCache == null) {
            return;
        }

        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);

        // A remote item that is not cached offers download, cancel, stream, pause and stop,
        // depending on its cache state and the player state.
        if (item != null && item.isDownloadable() && !audioCache.isCached(getCurrentFileUri())) {
            // Remote item that isn't downloaded.
            if (downloadEnabled) {
                if (canBeDownloaded(getCurrentFileUri())) {
                    // Item isn't in cache or queued.
                    addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                }
            }
            if (isQueuedOrDownloading(getCurrentFileUri())) {
                // Item is downloading.
                addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            // Stream is offered only when the file is not already streaming, downloading,
            // downloaded, playing or paused.
            if (getCacheState(getCurrentFileUri(), CacheItem.CacheState.NONE) != CacheItem.CacheState.STREAMING &&
                    getCacheState(getCurrentFileUri(), CacheItem.CacheState.NONE) != CacheItem.CacheState.DOWNLOADING
                    && getCacheState(getCurrentFileUri(), CacheItem.CacheState.NONE) != CacheItem.CacheState.DOWNLOADED
                    && getCacheState(getCurrentFileUri(), CacheItem.CacheState.NONE) != CacheItem.CacheState.PLAYING
                    && getCacheState(getCurrentFileUri(), CacheItem.CacheState.NONE) != CacheItem.CacheState.PAUSED) {
                addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
        } else {
            // A local or cached item offers play unless this track is already playing, and pause
            // or stop when this track is active.
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
            }
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind is offered only when the seek bar has moved past zero.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
        }

        // A cached file can always be deleted from here, whatever branch ran above.
        if (audioCache.isCached(getCurrentFileUri())) {
            // Item is downloaded. Allow deleting it.
            addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Cases 14 and 15 break to the analytics call at the end, and so does case 11 once it has
     * started a download. All other cases return at once.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 13:
                if (audioCache != null) {
                    audioCache.cancelDownload(getCurrentFileUri());
                }
                return true;
            case 12:
                if (audioCache != null) {
                    audioCache.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.soldaza.savvydev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldaza.savvydev.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.soldaza.savvydev.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case 11:
                // Download-and-play attaches a pending intent that plays this track once the
                // download finishes. The pending intent is used either directly by the bound cache
                // or through a DOWNLOAD intent with AUTOPLAY set.
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        final int playRequestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast38985.createPlayPendingIntent(this, playlist, trackIndex, selectedItem.title, playRequestCode);
                        if (audioCache != null) {
                            audioCache.startDownload(getCurrentFileUri(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.soldaza.savvydev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.soldaza.savvydev.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.soldaza.savvydev.extra.AUTOPLAY", true);
                            intent.putExtra("com.soldaza.savvydev.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            case 19:
                if (audioCache != null) {
                    audioCache.delete(getCurrentFileUri());
                } else {
                    intent = new Intent("com.soldaza.savvydev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.soldaza.savvydev.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;
            case 16:
                // pausePlayback checks the same condition itself. The check here only avoids the
                // call.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case 17:
                if (isPlaylistLoaded()) {
                    intent = new Intent("com.soldaza.savvydev.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case 14:
                // Id 14 always streams, whatever play mode the preferences set. Id 15 uses the
                // preference mode.
                playWithMode(PlayMode.STREAM);
                break;
            case 15:
                playWithMode(playMode);
                break;
            case 18:
                if (isPlaylistLoaded()) {
                    audioService.seekTo(0);
                    if (audioCache != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCache.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Adds the item only when its id is not in the menu yet, so an entry the base class already
     * added is not duplicated.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable when the shared navigation helper allows it for the material
        // style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the banner into contentAdLayout once the base class allows delayed ad loading.
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        setIntent(intent);
        final Playlist loadedPlaylist = Podcast38985_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
            playlist = loadedPlaylist;
        }
        final int trackToLoad = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackToLoad != -1) {
            loadTrack(trackToLoad);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // Saves the shown track under the "Track" key. onCreate reads the same key back.
        savedState.putInt("Track", trackIndex);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Order matters here: the track is loaded first, then the play mode, then the service bindings
     * and receivers, and updateSeekBar runs last. onStop undoes the bindings and receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast38985_PlaylistManager.getLoadedPlaylist();
        }
        if (playlist != null) {
            // A remembered trackIndex, from a saved state or an earlier start, wins over the
            // intent's TRACK_INDEX.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            } else {
                Intent startingIntent = getIntent();
                if (startingIntent != null) {
                    int index = startingIntent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // serviceBinding keeps a second bind from starting before the first connection arrives.
        // The START intent carries player type 2.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent bind = new Intent("com.soldaza.savvydev.audio.action.START", null, getApplicationContext(), AudioService.class);
            bind.putExtra("com.soldaza.savvydev.extra.PLAYER_TYPE", 2);
            bindService(bind, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            // The cache service is started as well as bound, so it can outlive this binding. When
            // it is already bound, the cache files are reloaded in the same order the connection
            // uses.
            Intent startIntent = new Intent("com.soldaza.savvydev.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && audioCache != null) {
            // Load global cache map with audio file cache state info
            audioCache.mergeAndDelete("audio_cache.dat");

            // Load playlist cache map with audio file cache state info
            audioCache.select("Podcast38985_cache.dat");
        }
        // broadcastManager comes from onCreate, which runs before onStart. Each receiver is
        // registered only if onStop has cleared it.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldaza.savvydev.broadcast.STATE_CHANGED");
            filter.addAction("com.soldaza.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soldaza.savvydev.broadcast.POSITION_CHANGED");
            filter.addAction("com.soldaza.savvydev.broadcast.TRACK_CHANGED");
            filter.addAction("com.soldaza.savvydev.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldaza.savvydev.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.soldaza.savvydev.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.soldaza.savvydev.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.soldaza.savvydev.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soldaza.savvydev.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.soldaza.savvydev.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.soldaza.savvydev.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.soldaza.savvydev.AudioCache.broadcast.DELETED");
            filter.addAction("com.soldaza.savvydev.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.soldaza.savvydev.AudioCache.broadcast.ERROR");
            filter.addAction("com.soldaza.savvydev.AudioCache.broadcast.LOADED");
            filter.addAction("com.soldaza.savvydev.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                broadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }
        // If the service has not reconnected yet, this only finds the seek bar again, and the
        // connection callback redraws it later.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved while audioCache still holds the bound service, before the unbinding
        // clears it.
        AudioCacheService.requestSave(this, audioCache);

        // Unbinding is done whenever a bind was requested, even one still pending, and the flags
        // are reset so the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        // Clearing these cached views forces a fresh lookup after the activity restarts.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38985_activity_title);

        // The controls layout is inflated into the music_controls stub, so the play and pause
        // buttons exist before they are looked up below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            // The inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Long presses on the play, pause and buttons views open the context menu that
        // onCreateContextMenu builds.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Finds the position of the parent class in the class array. For example, when the array
        // holds X and Podcast38985, the index is 1. Setting a to the array length together with
        // the break ends both loops.
        if (activityIndex == -1) {
            int[] arrays = {R.array.activity_000_classes};
            for (int a = 0; a < arrays.length && activityIndex == -1; a++) {
                String[] classes = getResources().getStringArray(arrays[a]);
                for (int c = 0; c < classes.length; c++) {
                    final String testClass = getPackageName() + "." + classes[c];
                    if ("com.soldaza.savvydev.Podcast38985".equals(testClass)) {
                        activityIndex = c;
                        a = arrays.length;
                        break;
                    }
                }
            }
        }
        if (savedInstanceState != null) {
            // The saved track index is restored here. When playlist is still null, onStart loads
            // this index instead.
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // With a playlist and no track, the requested index from the intent is loaded, after the
        // playlist is taken from the manager.
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38985_PlaylistManager.getLoadedPlaylist();
                loadTrack(requestedTrack);
            }
        }

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // The volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // White makes applyToolbarColor take its tint from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(0xFFFFFFFF);
    }

    /**
     * Handles the player broadcasts: state changes, positions, track changes and errors. Each one
     * updates the screen only when it concerns the episode shown here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.soldaza.savvydev.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.soldaza.savvydev.extra.STATE");
                int playerType = intent.getIntExtra("com.soldaza.savvydev.extra.PLAYER_TYPE", 0);
                AudioItem broadcastItem = intent.getParcelableExtra("com.soldaza.savvydev.extra.CURRENT_ITEM");
                // A state change counts for this screen only with player type 2, a broadcast item
                // that is the same track as the playlist's current item, and a current index equal
                // to the shown one.
                boolean sameTrack = playerType == 2
                        && playlist != null
                        && broadcastItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && broadcastItem.isSameTrack(playlist.getCurrentItem());

                if (sameTrack) {
                    // The STATE extra must hold a PlaybackState name, because Enum.valueOf throws
                    // for a missing or unknown name.
                    final AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);

                    setPlayingControls(currentState == AudioService.PlaybackState.Playing);
                    if (currentState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        setStatusState(getCacheState(getCurrentFileUri(), CacheItem.CacheState.PLAYING));
                        updateGotoCurrentItem();
                    } else if (currentState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (currentState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatusState(getCacheState(getCurrentFileUri(), CacheItem.CacheState.STOPPED));
                    } else if (currentState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            final AudioItem currentItem = playlist.getItem(trackIndex);
                            if (currentItem != null) {
                                if (currentItem.isDownloadable()) {
                                    if (audioCache == null || !audioCache.isCached(currentItem.uri)) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // A state change for another track or another player resets this screen to a
                    // stopped look, with zero progress, the play button and no blinking.
                    resetProgress();
                    setPlayingControls(false);
                    stopBlink();
                }
            } else if ("com.soldaza.savvydev.broadcast.POSITION_CHANGED".equals(action)) {
                final String file = intent.getStringExtra("com.soldaza.savvydev.extra.FILE");
                // Positions for other files are ignored. A matching one moves the seek bar and is
                // saved as progress.
                if (!isCurrentFile(file)) {
                    return;
                }
                final int seekPosition = intent.getIntExtra("com.soldaza.savvydev.extra.SEEK_POSITION", 0);
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                if (audioCache != null) {
                    audioCache.setProgress(file, seekPosition);
                }
            } else if ("com.soldaza.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.soldaza.savvydev.broadcast.TRACK_CHANGED".equals(action)) {
                int track = intent.getIntExtra("com.soldaza.savvydev.extra.TRACK_INDEX", -1);
                // A change to the track already shown is ignored. Any other index reloads the
                // views for that track.
                if (track == trackIndex) {
                    return;
                }
                loadTrack(track);
            } else if ("com.soldaza.savvydev.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Shows the progress of the file downloader for the shown file only. The uri of every
     * broadcast is checked against getCurrentFileUri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.soldaza.savvydev.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriStr = intent.getStringExtra("com.soldaza.savvydev.extra.FROM_URI");
                if (uriStr == null || uriStr.length() <= 0 || !uriStr.equals(getCurrentFileUri())) {
                    return;
                }
                final long progressBytes = intent.getLongExtra("com.soldaza.savvydev.extra.PROGRESS_BYTES", 0);
                final long totalBytes = intent.getLongExtra("com.soldaza.savvydev.extra.TOTAL_BYTES", 0);
                // With a known total, the status shows both sizes, and the bar hides once the
                // transferred amount reaches the total. With an unknown total, only the downloaded
                // size appears.
                if (totalBytes > 0) {
                    setStatusMessage(TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                    final int transferred = TimeFormatter.toProgressValue(progressBytes);
                    final int total = TimeFormatter.toProgressValue(totalBytes);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setMax(total);
                        downloadProgress.setProgress(transferred);
                        downloadProgress.setVisibility(transferred < total ? View.VISIBLE : View.GONE);
                    }
                } else {
                    setStatusMessage(TimeFormatter.formatDownloadSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                }
                updateMenuItems();
            } else if ("com.soldaza.savvydev.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriStr = intent.getStringExtra("com.soldaza.savvydev.extra.FROM_URI");
                if (uriStr == null || uriStr.length() <= 0 || !uriStr.equals(getCurrentFileUri())) {
                    return;
                }
                setStatusState(CacheItem.CacheState.CANCELLED);
                hideDownloadProgress();
                updateMenuItems();
            } else if ("com.soldaza.savvydev.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriStr = intent.getStringExtra("com.soldaza.savvydev.extra.FROM_URI");
                if (uriStr == null || uriStr.length() <= 0 || !uriStr.equals(getCurrentFileUri())) {
                    return;
                }
                // A non-empty error message is shown inside the error_message text. Otherwise the
                // generic ERROR state text appears.
                String message = intent.getStringExtra("com.soldaza.savvydev.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    setStatusMessage(context.getString(R.string.error_message, message));
                } else {
                    setStatusState(CacheItem.CacheState.ERROR);
                }
                hideDownloadProgress();
                updateMenuItems();
            }
        }
    }

    /**
     * Writes free text to the status line, such as buffering or download progress, and bypasses
     * the cache state text.
     */
    private void setStatusMessage(String message) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(message);
        }
    }

    private void setStatusState(CacheItem.CacheState state) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            // STOPPED and READY clear the status line. Every other state shows its display text.
            if (state == CacheItem.CacheState.STOPPED) {
                statusView.setText("");
                return;
            } else if (state == CacheItem.CacheState.READY) {
                statusView.setText("");
                return;
            }
            statusView.setText(state.getDisplayText(this));
        }
    }

    /**
     * Hides the download progress bar, finding it lazily first.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Recomputes the download, cancel and delete items. The menu is invalidated only when a
     * visibility actually changed, so frequent progress broadcasts do not rebuild it each time.
     */
    private void updateMenuItems() {
        boolean invalidate;
        if (audioCache == null || playlist == null) {
            invalidate = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }
        } else {
            String file = getCurrentFileUri();
            invalidate = false;
            AudioItem item = playlist.getItem(trackIndex);
            boolean downloadable = item != null && item.isDownloadable() && !audioCache.isCached(file);
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean makeVisible = downloadable && canBeDownloaded(file);
                if (visible != makeVisible) {
                    downloadItem.setVisible(makeVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Unlike onPrepareOptionsMenu, the cancel item here follows only the DOWNLOADING
                // state.
                boolean makeVisible = downloadable && audioCache != null && audioCache.getState(file) == CacheItem.CacheState.DOWNLOADING;
                if (visible != makeVisible) {
                    cancelDownloadItem.setVisible(makeVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean makeVisible = item != null && item.isDownloadable() && audioCache.isCached(getCurrentFileUri());
                if (visible != makeVisible) {
                    deleteItem.setVisible(makeVisible);
                    invalidate = true;
                }
            }
        }
        if (invalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * After stopping the blink, the time view is shown, since the last blink may have left it
     * invisible.
     */
    private void stopBlink() {
        if (blinkHelper == null || currentTimeView == null) {
            return;
        }
        blinkHelper.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void startBlink() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Starting the service keeps it alive beyond the binding. When the service is already bound,
     * the seek bar is redrawn at once; otherwise the connection callback redraws it.
     */
    private void startAndBind(Intent startIntent) {
        startService(startIntent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Handles the cache broadcasts for the shown file: loading, downloads, deletion, cancellation,
     * errors and state changes. The menu items and the status line follow each of them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldaza.savvydev.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.soldaza.savvydev.extra.FILENAME");
                // Only loads of the global cache file or this podcast's cache file refresh the
                // menu.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38985_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.soldaza.savvydev.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldaza.savvydev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    updateMenuItems();
                }
            } else if ("com.soldaza.savvydev.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldaza.savvydev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);
                    // The service position is stored with the DOWNLOADED state so playback from
                    // the file can resume there. -1 means the service is not on this file, and
                    // then only the state changes.
                    if (audioCache == null || playlist == null) {
                        return;
                    }
                    // -1 means the service is not on this file. currentPosition stays -1, and only
                    // the DOWNLOADED state is saved.
                    int currentPosition = -1;
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                        currentPosition = audioService.getCurrentPosition();
                    }
                    if (currentPosition != -1) {
                        audioCache.setProgress(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                    } else {
                        audioCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.soldaza.savvydev.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A file already in the cache gets the same handling as a finished download.
                String fromUri = intent.getStringExtra("com.soldaza.savvydev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusState(CacheItem.CacheState.DOWNLOADED);
                    if (audioCache == null || playlist == null) {
                        return;
                    }
                    int currentPosition = -1;
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
                        currentPosition = audioService.getCurrentPosition();
                    }
                    if (currentPosition != -1) {
                        audioCache.setProgress(fromUri, currentPosition, CacheItem.CacheState.DOWNLOADED);
                    } else {
                        audioCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                    }
                }
            } else if ("com.soldaza.savvydev.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldaza.savvydev.extra.FROM_URI");
                // The deleted message shows for 4500 ms. After that the status returns to the
                // playing, paused or cache state, and the menu items are refreshed.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheState.PAUSED);
                                    } else if (audioCache != null) {
                                        setStatusState(audioCache.getState(getCurrentFileUri()));
                                    }
                                } else if (audioCache != null) {
                                    setStatusState(audioCache.getState(getCurrentFileUri()));
                                }
                                updateMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast38985_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.soldaza.savvydev.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.soldaza.savvydev.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheState.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.soldaza.savvydev.AudioCache.broadcast.ERROR".equals(action)) {
                // Unlike the other cache broadcasts, errors carry the file under the FILE extra
                // and not under FROM_URI.
                String fromUri = intent.getStringExtra("com.soldaza.savvydev.extra.FILE");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
                    String message = intent.getStringExtra("com.soldaza.savvydev.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusState(CacheItem.CacheState.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.soldaza.savvydev.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.soldaza.savvydev.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    String statusName = intent.getStringExtra("com.soldaza.savvydev.extra.STATUS");
                    if (statusName != null) {
                        // STATUS must hold a CacheState name. A null extra is skipped, but an
                        // unknown name makes valueOf throw.
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusName);
                        setStatusState(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
