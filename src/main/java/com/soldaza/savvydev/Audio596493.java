/*
 * Runs an audio playlist screen. It builds or loads a track list, hands it to a bound AudioService
 * for playback, and mirrors the service's state in a seek bar, a title, time labels and play/pause
 * buttons. In onCreate the list is either parsed straight from resource arrays or requested from
 * Audio596493_PlaylistManager, whose answer arrives later as a local broadcast. onStart binds the
 * service and registers the receivers; onStop saves, unbinds and unregisters them. Buttons, list
 * taps and menu items send action intents to the service, and the service's state broadcasts drive
 * the UI back. Shuffle and repeat modes live in shared preferences and are copied into both the
 * activity's list and the service's list, while a per-track context menu sets a sound, shares a
 * track or fetches its details through background tasks and managed dialogs.
 */
package com.soldaza.savvydev;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player buttons, and as the item-click and context-menu
 * listener that refreshPlaylistView hands to PlaylistAdapter, so list taps reach
 * onPlaylistItemClicked and long presses reach onPlaylistItemContextMenu.
 */
public class Audio596493 extends AndromoActivity
                       implements View.OnClickListener,
                          PlaylistAdapter.ItemClickListener,
                          PlaylistAdapter.ContextMenuListener,
                          AdCallbacks.AdLoadedListener,
                          AdCallbacks.AdClosedListener
{
    private static boolean addInet = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached with the "material" style.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 means the label index has not been looked up yet; onCreate fills it from AppLabels, and
     * the share actions use it for their fallback text when no track text is available.
     */
    int appLabelId = -1;

    /**
     * Obtained in onCreate. The three receivers registered in onStart go through it, so they hear
     * only broadcasts sent inside this app process, and onStop must unregister them through the
     * same instance.
     */
    private LocalBroadcastManager localBroadcastManager;

    private boolean retainingInstance;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop it
     * still points at the last connected service until a new connection replaces it.
     */
    private AudioService audioService;
    /**
     * True from a completed connection until onStop or a disconnect. playTrackAt checks it to
     * decide between binding again and just redrawing.
     */
    private boolean serviceBound = false;
    /**
     * Set just before each bindService call and cleared in onStop. onStart checks it together with
     * serviceBound so that a pending bind is not requested a second time, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBinding = false;
    /**
     * Receives the AudioService once the bind from onStart or playTrackAt completes, and
     * reconciles the activity's playlist with whatever list the service already holds.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
          IBinder service) {
            // The binder carries a reference to the service; the result may be null, which is why
            // every later use here checks audioService first.
            audioService
              = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;
            // Redraws the controls from the service before the lists are reconciled, so a track
            // already playing shows its title, time and seek position at once.
            refreshPlayerUi();

            // The blink state is not kept across activity recreation, so a service that is paused
            // on this screen's list restarts the blinking time label here.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState()
                  == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Reconciles the two lists. If the service has no list or an empty one, it receives
            // this screen's list without starting playback. If it already holds a matching list,
            // the activity adopts the service's instance so that the current index and playback
            // state stay shared.
            if (playlist != null && audioService != null) {
                Playlist existing = audioService.getPlaylist();
                if (existing == null || existing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService
                      .setPlayOnLoad(false);
                }
                else {
                    if (playlist.isSameAs(existing)) {
                        // After this assignment the activity and the service refer to one Playlist
                        // object, so index and mode changes made on either side are seen by both.
                        playlist = existing;
                        audioService.playerType = 0;
                        audioService
                          .setPlayOnLoad(false);
                        // The adapter is pointed at the same instance so that row highlighting
                        // follows the service's current track.
                        PlaylistAdapter adapter
                          = (PlaylistAdapter
                            )recyclerView
                            .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existing);
                        }
                    }
                }

                // An explicit track from the launching intent's "AutoPlayTrack" extra wins over
                // plain auto-play, which starts at track 0. Both flags are cleared so that
                // auto-play happens at most once per launch; when the list arrives later,
                // refreshPlaylistView performs the same step.
                if (autoPlayTrack >= 0) {
                    playTrackAt(
                      autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    playTrackAt(
                      0);
                    shouldAutoPlay = false;
                }
            }

            // The icons are drawn from the saved preference values, which getShuffleMode and
            // getRepeatMode read before falling back to any list.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so code that checks just
            // audioService != null still calls into the disconnected service.
            serviceBound = false;
        }
    };

    /**
     * Each receiver is non-null only between its registration in onStart and its unregistration in
     * onStop; the null checks in onStart rely on this to avoid registering twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which list position
     * wait for a permission answer; -1 in either means nothing is pending. The values outlive the
     * round trip to the system settings screen or the permission dialog, and every exit path
     * resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex  = -1;

    /**
     * Whether the track list must be expanded by the playlist manager rather than parsed directly
     * from resources. It is saved in the instance state and decides whether onStop saves and
     * onRestart reloads the list.
     */
    private boolean playlistExpandable;
    /**
     * True only for a fresh launch that did not come from the notification (see onCreate); it is
     * consumed once by onServiceConnected or refreshPlaylistView.
     */
    private boolean shouldAutoPlay;
    private int autoPlayTrack = -1;

    /**
     * Set when the cache connection completes. Each use checks it for null and, where possible,
     * falls back to sending an intent to AudioCacheService instead.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * On connect, the shared "audio_cache.dat" records are merged in and removed first, and then
     * this screen's own cache file is selected, so that later cache calls work on
     * "Audio596493_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
          IBinder service) {
            cacheService = (AudioCacheService)((ServiceBinder
              )service).serviceReference.get();
            cacheBound = true;

            // Set file names.
            cacheService.mergeAndDelete(
              "audio_cache.dat"
              );
            cacheService.select(
              "Audio596493_cache.dat"
              );
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache handle is dropped together with the connection, so nothing keeps using a
            // service that has gone.
            cacheHandle = null;
        }
    };

    /**
     * The list shown in the RecyclerView. After reconciliation it can be the very object the
     * service plays, so changes made here (index, modes, shuffle) affect playback as well.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayMode playerType = PlayMode.STREAM;
    /**
     * Captured in onCreate from the default display; -1 means the display could not be read.
     */
    private int displayRotation = -1;
    /**
     * True while the track info dialog is open. It is saved in the instance state so that
     * onPrepareDialog refills the dialog after recreation, and it is cleared by the dialog's OK
     * button and by cancelling.
     */
    boolean showingTrackInfo;
    private TextView titleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    /**
     * The visibility the next blink tick applies. Starting from false, the first tick hides the
     * label and sets it to true, the second shows it again, and so on.
     */
    private boolean blinkVisible = false;
    private SeekBar seekBar;
    /**
     * The toolbar swatch background colour last given to onToolbarSwatchReady and painted onto the
     * controls bar.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Toggles the current-time label between visible and invisible on each tick, so it blinks
     * while playback is paused. stopTitleBlink stops the timer and leaves the label visible.
     */
    private BlinkHelper blinkTimer
      = new BlinkHelper(
      new Runnable() {
        @Override
        public final void run() {
            // The tick does nothing until setCurrentTimeText has looked up the label, so starting
            // the timer early is harmless.
            if (currentTimeView != null) {
                currentTimeView
                  .setVisibility(
                  blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Inflated once by onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState and
     * updateTrackViews read or restore its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is reset to 0 for newly fetched info, saved
     * only while the dialog is showing, and restored from the bundle with a default of 0.
     */
    int trackInfoScrollY;
    /**
     * Text for each section of the info dialog, filled by showTrackInfo and saved and restored
     * through the instance state so the dialog can be rebuilt after rotation; an empty or null
     * value hides its section.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
      trackInfoShoutcast, trackInfoDescription;

    /**
     * The track whose info lookup is running. It is saved as a parcelable, so that after
     * recreation onCreate sees it and the progress dialog's onPrepareDialog starts the lookup
     * again.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when results arrive.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream address compared against by isNewHtml; a live item whose address equals it skips
     * the stream lookup and uses the fallback. Volatile, so a write from a background thread is
     * seen by the UI thread without locking.
     */
    volatile String lastBadHtml;

    /**
     * The refresh item of the options menu while it exists and the refresh action is wanted,
     * otherwise null. startProgressWhenReady records a request to animate it that arrived before
     * the menu was built.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides in onCreateOptionsMenu whether the refresh item stays in the menu;
     * both flags are saved in the instance state.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    /**
     * The text last passed to setTrackTitle. Several places compare it with the no_track string to
     * tell a real title from the placeholder.
     */
    private String statusText;
    private AudioCacheApi cacheHandle;

    /**
     * These switches decide which actions onPlaylistItemContextMenu adds and which ones
     * onContextItemSelected carries out.
     */
    private boolean ringtoneMenuEnabled         = true;
    private boolean notificationMenuEnabled     = true;
    private boolean alarmMenuEnabled            = true;
    private boolean shareMenuEnabled            = true;

    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false,
     * it removes the item.
     */
    private boolean showShareAction             = true;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper using the "material" navigation style.
        return navigationHelper.isReachable(this, "material");
    }


    /**
     * Handles the toolbar menu. Repeat items count as handled only when a playlist exists; the
     * shuffle items change the mode but leave handled false, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.refresh: {
                // The scroll position is stored first, so that refreshPlaylistView can return to
                // it once the expanded list arrives through the PLAYLIST_EXPANDED broadcast.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Builds the share text. The service's now-playing text is used unless it is empty or
            // the no_track placeholder, and a shareable track address is appended after a space.
            // Without a prepared service, the activity's current item is described instead. If
            // both yield nothing, the app label fills the listening_to string. For example, a
            // title "Song" with a shareable uri gives listening_to("Song") followed by " " and the
            // uri.
            case R.id.share: {
                String message = "";

                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                      && !title.equals(getString(
                      R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                      AppLabels.getAppLabel(this, appLabelId));
                }

                Intent iSend = new Intent(Intent.ACTION_SEND);
                iSend.setType("text/plain");
                iSend.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(iSend);
                handled = true;
                break;
            }
            case R.id.stop: {
                // Stopping is requested by sending the service's own stop action through
                // startService rather than by calling the bound service directly.
                if (audioService != null) {
                    Intent intent
                      = new Intent(audioService.getStopAction(), null, this,
                      audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Only a toast is shown; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track,
                  Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                break;
        }

        // Items not handled above go to the base class, which returns its own result.
        if (!handled) {
            return (super.onOptionsItemSelected(item));
        } else {
            return (true);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle save) {
        super.onSaveInstanceState(save);

        // The pending item is stored only while a lookup runs; onCreate treats its presence as a
        // request to restart the lookup.
        if (pendingItem != null) {
            save.putParcelable("GettingTrackInfo", pendingItem);
        }
        save.putString("LastBad7Html", lastBadHtml);

        save.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView
              = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                save.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        save.putString("TrackInfoTitle", trackInfoTitle);
        save.putString("TrackInfoAlbum", trackInfoAlbum);
        save.putString("TrackInfoArtist", trackInfoArtist);
        save.putString("TrackInfoYear", trackInfoYear);
        save.putString("TrackInfoShoutcast", trackInfoShoutcast);
        save.putString("TrackInfoDescription", trackInfoDescription);
        save.putBoolean("StartProgressWhenActionReady",
          startProgressWhenReady);
        save.putBoolean("NeedRefreshAction", needRefreshAction);
        save.putBoolean("PlaylistIsExpandable", playlistExpandable);
        save.putString("StatusText", statusText);
    }

    /**
     * A single Toast is reused by showToast, so quick successive messages replace one another
     * instead of queueing.
     */
    private Toast toast = null;
    /**
     * ARGB white with alpha 0xdf; both values are replaced by applyToolbarColors, which onCreate
     * calls with -1.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Draws the shuffle indicator: SHUFFLE keeps the current drawable and uses the active colour,
     * while SEQUENTIAL and any other value reset the shuffle drawable and use the dimmed colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator
          = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(
                  getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveIconColor,
                  PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicator.setColorFilter(toolbarIconColor,
                  PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(
                  getResources().getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(inactiveIconColor,
                  PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, redraws the icon, saves
     * the mode and, when a message is given, shows it. Menu selections pass null, so they show no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the list at once, so the order is fixed when the
                // mode is chosen rather than at each advance.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only if its order differs from the activity's.
                // When both are the same object, or already share an order, it is not shuffled a
                // second time, which keeps the service's order and the displayed order alike.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edPrefs = prefs.edit();
            if (edPrefs != null) {
                // The mode's enum name is saved under "PLAYLIST_MODE", the key getShuffleMode
                // reads; commit writes it synchronously before returning.
                edPrefs.putString(
                  "PLAYLIST_MODE", shuffleMode.name());
                edPrefs.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Draws the repeat indicator: ONE_TRACK shows the repeat-one drawable, ONE_TRACK and
     * ALL_TRACKS use the active colour, and OFF or any other value shows the plain repeat drawable
     * in the dimmed colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator
          = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
            case OFF:
                indicator.setImageDrawable(
                  getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveIconColor,
                  PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicator.setImageDrawable(
                  getResources().getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));
                indicator.setColorFilter(toolbarIconColor,
                  PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                indicator.setImageDrawable(
                  getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                int colorPrimary
                  = ThemeAttributes.resolveColor(this,
                    R.attr.colorPrimary);
                indicator.setColorFilter(colorPrimary);
                indicator.setColorFilter(toolbarIconColor,
                  PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicator.setImageDrawable(
                  getResources().getDrawable(
                    R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(inactiveIconColor,
                  PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and then on the activity's list, redraws the icon, and
     * stores the enum name under "REPEAT_MODE" for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edPrefs = prefs.edit();
            if (edPrefs != null) {
                edPrefs.putString(
                  "REPEAT_MODE", repeatMode.name());
                edPrefs.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the which argument; the
     * cancel listener covers closing the dialog with back or a touch outside.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
        new android.support.v7.app.AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, l)
          .setNegativeButton(android.R.string.cancel, l)
          .setOnCancelListener(cl)
          .create()
          .show();
    }

    /**
     * Records the pending request and asks before opening the system screen that grants permission
     * to modify system settings for this package. The screen is opened with request code 50, which
     * onActivityResult answers by continuing with requestStorageAndSetAs. Declining or cancelling
     * clears the pending values.
     */
    private void requestWriteSettingsAndSet(final int type, final int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        showConfirmDialog(
          getString(R.string.write_settings_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(
                          android.provider.Settings
                            .ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                          "package:com.soldaza.savvydev"));
                        startActivityForResult(
                          intent, 50);
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Second step of setting a sound. Without storage write permission it either explains first or
     * asks directly, using the sound type (1 to 3) as the request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type. With permission already
     * granted it sets the sound at once and clears the pending values.
     */
    private void requestStorageAndSetAs(final int type, final int position) {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
              .shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                  getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from pendingRequestCode at click time;
                                // it still equals type because only the dialog's own handlers
                                // reset it.
                                ActivityCompat.requestPermissions(
                                  Audio596493.this,
                                  new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                  },
                                  pendingRequestCode);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                  new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                  },
                  type);
            }
        }
        else {
            // Maps the internal type to the RingtoneManager constant: 1 ringtone, 2 notification,
            // 3 alarm; any other value sets nothing but still clears the pending request.
            switch (type) {
                case 1:
                    setAsSound(position,
                      RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position,
                      RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position,
                      RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Empty or null messages are ignored. The shared Toast is created once with empty text, and
     * each call replaces its text and shows it again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                  Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so the
     * check passes; from then on the system decides per app.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The pause button is shown only when playback is on and the service holds this screen's list.
     * For example, while another screen's list plays, this screen shows play. Both buttons are
     * looked up lazily because onCreate may not have found them.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isShowing = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isShowing ? View.GONE
                                               : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isShowing ? View.VISIBLE
                                                : View.GONE);
        }
    }

    /**
     * Reports whether the device has a phone radio; a missing TelephonyManager counts as having
     * one. It hides the ringtone menu entry and blocks setting a ringtone on devices without
     * telephony.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm
          = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null
          || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Validates in order: external storage must be mounted, a playlist must exist, the position
     * must be valid, the track must not be a live stream, and a ringtone additionally needs a
     * phone. Each failure shows its own toast. On success SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type, and reports back through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setAsSound(int position, int type) {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        String message = getString(
                          R.string.unable_to_set_live_stream,
                          getSoundLabel(type));
                        Toast.makeText(this, message,
                          Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasPhoneService()
                          && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                              R.string.unable_to_set_ringtone_on_wifi,
                              Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(
                              "com.soldaza.savvydev.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                              "com.soldaza.savvydev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra(
                              "com.soldaza.savvydev.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this,
                      R.string.error_could_not_get_selected_item,
                      Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(
              R.string.unable_to_set_no_external_storage,
              getSoundLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the display name for a RingtoneManager type; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundLabel(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                  + type);
        }
        return getString(stringId);
    }

    /**
     * The intent carries only the action and the file name, so the list itself is handed to the
     * manager through its static setCurrentPlaylist before the service is started; the manager
     * reports back with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
          "com.soldaza.savvydev.Audio596493.PlaylistManager.action.SAVE", null, this,
          Audio596493_PlaylistManager.class);
        saveIntent.putExtra(
          "com.soldaza.savvydev.PlaylistManager.extra.FILENAME",
          "Audio596493_playlist.json");
        Audio596493_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blink and leaves the current-time label visible.
     */
    private void stopTitleBlink() {
        // Both the timer and the label must exist; if the label has not been looked up yet, this
        // does nothing.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A color of -1 means no swatch colour is available, so the toolbar theme's text colour is
     * used, if the theme attribute is set. The inactive colour is a dimmed version of the chosen
     * colour from the same theme, or the colour itself when no theme is set. The controls are then
     * recoloured.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme
              = ThemeAttributes
                .getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarIconColor
                  = ThemeAttributes
                      .getTextColor(ThemeAttributes
                        .getThemedContext(this, toolbarTheme));
            }
        }
        else {
            toolbarIconColor = color;
        }

        inactiveIconColor = toolbarIconColor;
        int toolbarTheme
          = ThemeAttributes
            .getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor
              = ThemeAttributes.getDimmedColor(
                ThemeAttributes.getThemedContext(this, toolbarTheme),
                toolbarIconColor);
        }

        // Apply color to UI.
        ImageView play
          = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(toolbarIconColor,
              PorterDuff.Mode.SRC_IN);
        }
        ImageView pause
              = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarIconColor,
              PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle
          = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarIconColor);
        }
        TextView timeCurrent
          = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarIconColor);
        }

        ImageView prev
          = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(toolbarIconColor,
              PorterDuff.Mode.SRC_IN);
        }
        ImageView next
              = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(toolbarIconColor,
              PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator
          = (ImageView)
            findViewById(R.id.indicator_shuffle);
        // The shuffle and repeat indicators are set to the inactive colour here; updateShuffleIcon
        // and updateRepeatIcon later give them the colour that matches their mode.
        if (shuffleIndicator != null) {
            shuffleIndicator
              .setColorFilter(inactiveIconColor,
                PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator
          = (ImageView)
            findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator
              .setColorFilter(inactiveIconColor,
                PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal
          = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(toolbarIconColor);
        }
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio596493_activity_title);
    }

    /**
     * The saved preference decides the mode, defaulting to OFF when none is saved. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The list and
     * service fallbacks are reached only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(
              "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, with "PLAYLIST_MODE" and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString(
              "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * The preference file name is not specific to this screen, so the modes are stored in a file
     * that any code using the same name shares.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.soldaza.savvydev.AudioActivity",
          Context.MODE_PRIVATE);
    }


    /**
     * Refreshes the seek bar and the current-time label from the service. While playing, it
     * reposts progressRunnable to run again after 1000 ms, which keeps a once-a-second loop alive
     * until playback stops or the seek bar is gone.
     */
    private void updatePlayTime() {
        if (audioService == null) {
            return;
        }

        if (seekBar != null) {
            int currentPosition = audioService.getCurrentPosition();
            // -1 means the service has no position; the label then shows "0:00".
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(
                  TimeFormatter
                    .formatMillis(currentPosition));
            }
            else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            if (playing) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    }

    /**
     * Created with the activity, so it posts to the thread that built the activity. Track info
     * callbacks use it to move their dialog work onto that thread.
     */
    private final Handler handler = new Handler();

    /**
     * One runnable is reused by every postDelayed call; updatePlayTime reschedules it while the
     * service plays.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            updatePlayTime();
        }
    };

    /**
     * Rebuilds the player controls from the service. The seek bar is looked up again on every call
     * because onStop clears it. If the service plays this list, the seek bar is enabled and, once
     * the track is prepared, its range, position, times and title come from the service. Otherwise
     * the controls fall back to the idle state.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(
          R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                boolean prepared = audioService.isPrepared();
                if (prepared) {
                    int progressMax = audioService.getDuration();
                    seekBar.setMax(progressMax);
                    // The service's title replaces the current one only when there is no title
                    // view yet or the text is missing or the no_track placeholder, so a title
                    // already set, such as a restored status or an error message, is kept.
                    if (titleView == null || statusText == null
                      || statusText.equals(getString(
                      R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(
                          TimeFormatter
                            .formatMillis(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    String durationString
                      = (duration != -1)
                      ? TimeFormatter.formatMillis(duration) : "0:00";
                    setTotalTimeText(durationString);
                    boolean playing = audioService.isPlaying();
                    if (playing) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh. Only a user drag seeks, and only
                // when the service plays this list; the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(
                  new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(
                              TimeFormatter.formatMillis(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else {
                // Idle state: disabled seek bar at 0, play button shown, zero times, the no_track
                // title, no blinking, and a list redraw so that no row stays marked as playing.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text survives into
     * onSaveInstanceState and later comparisons.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView
              = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView
              = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Turns the service's local broadcasts into UI updates. Every broadcast is ignored while the
     * service plays a different list, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            String text;
            if ("com.soldaza.savvydev.broadcast.STATE_CHANGED".equals(action)) {
                // The state arrives as an enum name; valueOf throws for a missing or unknown name.
                String stateString = intent.getStringExtra(
                  "com.soldaza.savvydev.extra.STATE");
                intent.getIntExtra("com.soldaza.savvydev.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state
                  = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // The pause button is shown during preparation, before sound starts, so the
                    // user can stop a slow load; the position resets to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // refreshPlayerUi also restarts the once-a-second progress loop for the
                        // new track.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    case Paused: {
                        // A pause keeps the position and blinks the time label until
                        // stopTitleBlink is called.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Stopped: {
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar
                              = (SeekBar)findViewById(
                              R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A real title is blanked on stop, while the no_track placeholder is left
                        // in place.
                        if (statusText != null
                          && !statusText.equals(getString(
                          R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // Each state change redraws the list, so row markers follow the service.
                RecyclerView.Adapter adapter
                  = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.soldaza.savvydev.broadcast.POSITION_CHANGED".equals(action)) {
                // Seek positions from the service move the bar and label without going through the
                // user-seek path.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                      "com.soldaza.savvydev.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(
                      TimeFormatter
                        .formatMillis(seekPosition));
                }
            }
            else if ("com.soldaza.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTrackTitle
                  = intent.getStringExtra(
                      "com.soldaza.savvydev.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A new title that arrives while the
                // service is stopped and a real title is shown becomes blank instead. For example,
                // with "Song A" shown and the service stopped, a new text "Song B" clears the
                // title rather than showing it.
                if (newTrackTitle == null || newTrackTitle.length() == 0) {
                    newTrackTitle
                      = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState playbackState
                          = audioService.getPlaybackState();
                        if (playbackState
                          == AudioService.PlaybackState.Stopped
                          && statusText != null
                          && !statusText.equals(getString(
                          R.string.no_track))) {
                            newTrackTitle = "";
                        }
                    }
                }
                setTrackTitle(newTrackTitle);
            }
            else if ("com.soldaza.savvydev.broadcast.ERROR".equals(action)) {
                // Error text replaces the track title; a missing extra leaves the title unchanged.
                text
                  = intent.getStringExtra(
                      "com.soldaza.savvydev.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded list replaces the activity's
     * list and is matched with the service, a missing list triggers expansion, and expansion
     * failures stop the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;
            if ("com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.PLAYLIST_LOADED"
              .equals(action)) {
                // Decided before the activity's list is replaced, because it compares the
                // service's list with the old one. A service that holds no list keeps it true,
                // while a missing service sets it false.
                boolean applyToService = true;
                if (audioService == null) {
                    applyToService = false;
                }
                else {
                    Playlist audioPlaylist
                      = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        applyToService
                          = audioPlaylist.isSameAs(playlist);
                    }
                }
                // The modes come from the saved preferences and override whatever the loaded file
                // carried.
                Playlist.RepeatMode repeatMode
                  = getRepeatMode();
                Playlist.ShuffleMode shuffleMode
                  = getShuffleMode();
                Playlist loaded
                  = Audio596493_PlaylistManager
                    .getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is first carried over to the new list, then the
                    // view is rebuilt and the icons redrawn.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlayerUi();

                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getPlaybackState()
                          == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
              .equals(action)) {
                // The manager found no usable saved list, for example one older than the age limit
                // passed to loadPlaylist, so the list is built afresh from the resource arrays.
                expandPlaylist();
            }
            else if ("com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
              .equals(action)) {
                // Same steps as for a loaded list, without the save, because expandPlaylist
                // already asked the manager to save after expanding; the refresh animation stops
                // whether or not a list came back.
                boolean applyToService = true;
                if (audioService == null) {
                    applyToService = false;
                }
                else {
                    Playlist audioPlaylist
                      = audioService.getPlaylist();
                    if (audioPlaylist != null) {
                        applyToService
                          = audioPlaylist.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode repeatMode
                  = getRepeatMode();
                Playlist.ShuffleMode shuffleMode
                  = getShuffleMode();
                Playlist expanded
                  = Audio596493_PlaylistManager
                    .getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.PLAYLIST_SAVED"
              .equals(action)) {
                // Playlist saved.
            }
            else if ("com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.ERROR"
              .equals(action)) {
                // Only an expansion error needs handling here, to stop the refresh animation; load
                // and save errors are ignored.
                statusString
                  = intent.getStringExtra(
                      "com.soldaza.savvydev.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status
                      = PlaylistStatus
                          .valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    // Carries the service's current track position over to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list nothing changes. If the service's list is not the same
        // list as the activity's old one and does not match the new one either, the method returns
        // without touching the service. Otherwise it keeps the service's index when that slot
        // still holds the service's current track, and searches the new list for it otherwise,
        // first by item and then by uri. For example, a track playing at index 3 of the old list
        // but found at index 5 of the new list makes 5 current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                if (!servicePlaylist.isSameList(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                      || !AudioItem.sameTrack(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOfItem(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that stayed -1 or falls outside the new list leaves the new list's
                    // own current index alone.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so that the new list reports the same Playing,
                // Paused or Stopped state as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Creates the adapter on first use, or points the existing one at the current list, then
     * scrolls to the row saved by savePlaybackState and performs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(
              this, this, this, playlist,
              R.layout.audio_list_row_audio596493);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter listAdapter = (PlaylistAdapter)adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        // This file is the activity's own preferences file, separate from the shared one used by
        // getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts a track only when the service is stopped, or paused on a different
        // list, so opening the screen never interrupts audio that is already playing. The flags
        // are cleared even when nothing was played.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceIsMyList
                  = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                  || (audioService.isPaused()
                    && !serviceIsMyList)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                shouldAutoPlay = false;
            }
            else if (shouldAutoPlay) {
                boolean serviceIsMyList
                  = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                  || (audioService.isPaused()
                    && !serviceIsMyList)) {
                    playTrackAt(0);
                }
                shouldAutoPlay = false;
            }
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The manager gets an
     * empty list built with this screen's id and modes, the resource ids of the track arrays, and
     * the file to save to afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh animation runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
          "com.soldaza.savvydev.Audio596493.PlaylistManager.action.EXPAND", null,
          getApplicationContext(),
          Audio596493_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        // The id and activityClassName must equal the ones used in onCreate so both builds produce
        // lists that match each other.
        builder.id
          = "Audio596493/playlist_1036767_677140_596493";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        Audio596493_PlaylistManager
          .setCurrentPlaylist(builder.build());
        intent.putExtra(
          "com.soldaza.savvydev.PlaylistManager.extra.FILES_RES_ID",
          R.array.Audio596493_track_files);
        intent.putExtra(
          "com.soldaza.savvydev.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Audio596493_track_titles);
        intent.putExtra(
          "com.soldaza.savvydev.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio596493_track_descriptions);
        intent.putExtra(
          "com.soldaza.savvydev.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audio596493_track_types);
        intent.putExtra(
          "com.soldaza.savvydev.PlaylistManager.extra.FILENAME",
          "Audio596493_playlist.json");
        intent.putExtra(
          "com.soldaza.savvydev.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
          true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * maxAgeMillis is a maximum age in milliseconds. 0 or less means no age limit.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The answer arrives as PLAYLIST_LOADED with the list available from the manager, or as
        // PLAYLIST_NOT_LOADED, which starts an expansion.
        Intent loadIntent = new Intent(
          "com.soldaza.savvydev.Audio596493.PlaylistManager.action.LOAD", null,
          this, Audio596493_PlaylistManager.class);
        loadIntent.putExtra(
          "com.soldaza.savvydev.PlaylistManager.extra.FILENAME",
          "Audio596493_playlist.json");
        loadIntent.putExtra(
          "com.soldaza.savvydev.PlaylistManager.extra.MAX_AGE_MILLISECS",
          maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Describes a track for sharing. A title with any of artist, album and year becomes "title
     * (parts)" with the present parts joined by ", ", and a shareable uri is appended after a
     * space. For example, title "Song", artist "A", no album and year "1999" give "Song (A,
     * 1999)". Without a title only the uri is used. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist
                  = artist != null && artist.length() > 0;
                boolean hasAlbum
                  = album != null && album.length() > 0;
                boolean hasYear
                  = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";

                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        message += year;
                    }

                    message += ")";
                }
                else {
                    message = title;
                }

                if (item.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }

        if (message != null) {
            message = getString(R.string.listening_to, message);
        }

        return message;
    }

    /**
     * Makes the position current in the activity's list, reads the row's item from the adapter
     * and, when both the item and the service exist, gives the service this list and sends a play
     * intent with TRACK_INDEX. Nothing is sent while audioService is still null.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter
          = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter
              .getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setPlayOnLoad(false);
                Intent intent
                  = new Intent(audioService.getPlayAction(), null, this,
                  audioService.getClass());
                intent.putExtra(
                  "com.soldaza.savvydev.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the title view makes the next title update look the view up again.
                titleView = null;
                // When the connection is gone, the play intent is also used to bind again; the
                // reconciliation in onServiceConnected then redraws the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    refreshPlayerUi();
                }
            }
        }
    }

    /**
     * Called when a lookup finishes. The pending references are cleared at once, so a later cancel
     * or recreation no longer refers to the lookup. The dialog work is posted to the handler,
     * where it closes the progress dialog, fills the fields, starts at the top and opens the info
     * dialog.
     */
    void showTrackInfoAndOpen(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    showTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** New track info opens at its top. */
    void resetTrackInfo() {
        trackInfoScrollY = 0;
    }

    /** The info dialog's view, kept from an earlier showing, goes back to the saved offset. */
    void updateTrackViews() {
        if (trackInfoView != null) {
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        }
    }

    /** The lookup is over: cancelling or recreating no longer refers to it. */
    void hideTrackProgress() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * True for a non-null address that differs from lastBadHtml. For example, if lastBadHtml holds
     * the same stream address, the result is false and onPrepareDialog uses the fallback instead
     * of a stream lookup.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The test used throughout the screen: the service exists, this screen has a list, and the
     * service is playing a list that matches it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Fills the info fields. Without stream data, or with the StreamInfo.empty() instance
     * (compared by identity), only the title is set and the stream section is cleared. Otherwise
     * the station name follows the title after a blank line, and a five-line block lists online
     * status, current and unique listeners, peak and maximum listeners, and bitrate. Artist, album
     * and year are always cleared, so those sections stay hidden.
     */
    private void showTrackInfo(AudioItem item, StreamInfo info) {
        String lineEnd = System.getProperty("line.separator");
        if (info == null || info == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            trackInfoTitle = item.title;
            if (info.getStationName().length() > 0) {
                trackInfoTitle += lineEnd + lineEnd + info.getStationName();
            }
            trackInfoShoutcast
              = getString(info.online != 0
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline) + lineEnd
              + getString(R.string.metadata_current_listeners,
                  info.currentListeners,
                  info.uniqueListeners) + lineEnd
              + getString(R.string.metadata_peak_listeners,
                info.peakListeners) + lineEnd
              + getString(R.string.metadata_max_listeners,
                info.maxListeners) + lineEnd
              + getString(R.string.metadata_bitrate,
                info.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;

    }

    public class SetRingtoneReceiver
      extends BroadcastReceiver {
        @Override
        public void onReceive(
          Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soldaza.savvydev.SetRingtoneService.RINGTONE_SET"
              .equals(action)) {
            }
            else if ("com.soldaza.savvydev.SetRingtoneService.ERROR"
              .equals(action)) {
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. Before onCreateOptionsMenu has run
     * there is no item, so the request is remembered and carried out once the menu is built.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The remembered request is dropped as well, so an animation asked for earlier does not start
     * when the menu appears.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Ids of the managed dialogs, passed to showDialog and removeDialog and handled by
     * onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO
      = 2;

    static final int DIALOG_TRACK_INFO_PROGRESS
      = 3;

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Builds the managed dialogs. The info dialog is built around the inflated trackInfoView,
        // and both its OK button and cancelling clear showingTrackInfo so it is not reopened after
        // recreation. Cancelling the progress dialog cancels the lookup and removes the dialog, so
        // the next showDialog builds a fresh one.
        Dialog dialog = null;
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView
                  = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                  .setCancelable(true)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface
                      .OnClickListener() {
                      @Override
                      public final void onClick(
                        DialogInterface dialog,
                        int which) {
                          showingTrackInfo = false;
                      }
                  })
                  .setOnCancelListener(
                    new DialogInterface
                      .OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                  .create();
                break;
            }
            case DIALOG_TRACK_INFO_PROGRESS:
            {
                ProgressDialog progress
                      = new ProgressDialog(this);
                progress.setMessage(
                      getString(
                        R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                      new DialogInterface
                        .OnCancelListener() {
                          @Override
                          public final void onCancel(DialogInterface dialog) {
                              if (pendingTask != null)
                              {
                                  pendingTask.cancel(true);
                                  pendingTask = null;
                                  pendingItem = null;
                                  removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                              }
                          }
                      });
                dialog = progress;
                break;
            }
        }
        if (dialog == null)
        {
            // Ids not handled here go to the base class.
            dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // Runs on every showDialog, unlike onCreateDialog, so this is where current data reaches
        // the dialogs.
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == DIALOG_TRACK_INFO) {
            // Fills each section of the info dialog and hides a section's heading, divider and
            // text together when its value is empty. A missing title shows the track_has_no_title
            // string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoTitleView
                      = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null) {
                    String title;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    trackInfoTitleView.setText(title);
                }

                View artistHeadingView
                      = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView
                      = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView
                      = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView
                      = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView
                      = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView
                      = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView
                      = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView
                      = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView
                      = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView
                      = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView
                      = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView
                      = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView
                      = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView
                      = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView
                      = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved offset is restored in a posted runnable, because scrolling
                        // only takes effect after the new text has been laid out; this happens
                        // only when a description is shown.
                        final ScrollView scrollView
                              = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == DIALOG_TRACK_INFO_PROGRESS) {
            // Starting the progress dialog also starts the lookup, chosen by the item's kind. A
            // live stream gets a stream info task unless its address is lastBadHtml, in which case
            // the fallback is posted. A packaged asset gets an asset task, and anything else gets
            // a remote task.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.source.isLive()) {
                    if (isNewHtml(item.uri)) {
                        StreamInfoTask task
                              = new StreamInfoTask(new Audio596493_TrackCallback(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    handler.post(new Audio596493_TrackInfoFallback(this, item));
                    return;
                }

                if (item.isAsset()) {
                    AssetTrackInfoTask task
                          = new AssetTrackInfoTask(new Audio596493_TrackInfoCallback(this, item));
                    pendingTask = task;
                    try {
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3".
                        String assetFileName = item.uri;
                        String folder = playlist.folder;
                        if (folder != null && !"".equals(folder)) {
                            assetFileName
                              = folder + "/"
                                + assetFileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetFileName);
                        task.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audio596493_TrackInfoError(this));
                        }
                    }
                    return;
                }
                RemoteTrackInfoTask task
                      = new RemoteTrackInfoTask(new Audio596493_TrackInfoCallback(this, item));
                pendingTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // No pending item, for example after the lookup finished while the activity was being
            // recreated, so the progress dialog is closed again on the handler's next turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        {
            inflater.inflate(R.menu.audio_list_options_menu, menu);
            if (showShareAction) {
                MenuItem share = menu.findItem(R.id.share);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
            else {
                menu.removeItem(R.id.share);
            }
            if (needRefreshAction) {
                refreshMenuItem = menu.findItem(R.id.refresh);
                if (startProgressWhenReady) {
                    startRefreshAnimation();
                }
            }
            else {
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The banner is loaded again into the content ad container once the delayed ad load fires.
        AdManager.loadBanner(this,
          (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager
          = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio596493_activity_title);

        // Show controls.
        ViewStub controlsStub
              = (ViewStub)findViewById(
                 R.id.music_controls);
        if (controlsStub != null) {
            // The music controls layout replaces the stub here, and a stub that inflates nothing
            // is hidden.
            controlsStub
              .setLayoutResource(
                 R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id. This matters because
            // onToolbarSwatchReady looks the controls up by the stub's id.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView
                  = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here, and this activity becomes their click handler, so
        // onClick dispatches by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton
              = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton
              = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Display playlist.
        recyclerView
              = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppLabels.getLabelIndex(this);
        }

        boolean shouldGetTrackInfo = false;
        // Restores the track info, status and refresh state saved by onSaveInstanceState. A saved
        // pending item means a lookup was running and will be restarted.
        if (savedInstanceState != null) {
            showingTrackInfo
              = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml
              = savedInstanceState.getString("LastBad7Html");
            pendingItem
              = savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                shouldGetTrackInfo = true;
            }

            trackInfoTitle
              = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum
              = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist
              = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear
              = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast
              = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription
              = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY
              = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText
              = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady
              = savedInstanceState.getBoolean(
                  "StartProgressWhenActionReady");
            needRefreshAction
              = savedInstanceState.getBoolean(
                  "NeedRefreshAction");
            playlistExpandable
              = savedInstanceState.getBoolean(
                  "PlaylistIsExpandable");
        }

        // Auto-play applies only to a fresh launch. For example, opening from the launcher sets
        // shouldAutoPlay, while a rotation (saved state present) or a notification tap does not;
        // an "AutoPlayTrack" extra picks a specific track.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack
              = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification
              = intent.getBooleanExtra("fromNotification", false);
        }
        boolean afterConfigChange = (savedInstanceState != null);
        shouldAutoPlay = !afterConfigChange && !fromNotification;
        // If the manager is already loading or expanding, for example after a rotation during a
        // refresh, no new request is started; the pending broadcast will deliver the list.
        boolean managing
          = Audio596493_PlaylistManager
              .isLoadingOrExpanding(this);
        if (!managing) {
            playlistExpandable
              = Playlist.isExpandable(this,
                  R.array.Audio596493_track_types,
                  R.array.Audio596493_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                boolean recentList
                  = !showingTrackInfo && !shouldGetTrackInfo;
                // A saved list up to a day old is accepted. While track info is shown or pending, 0
                // loads the saved list whatever its age.
                loadPlaylist(recentList ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A list that needs no expansion is parsed straight from the resource arrays and
                // shown at once, with the saved modes.
                Playlist.Builder builder
                  = new Playlist.Builder(this);
                builder.id = "Audio596493/playlist_1036767_677140_596493";
                Playlist.Builder resourceBuilder = builder.parseResources(this,
                    R.array.Audio596493_track_files,
                    R.array.Audio596493_track_titles,
                    R.array.Audio596493_track_descriptions,
                    R.array.Audio596493_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }
        else {
            // The refresh flags are recomputed only for a fresh start; after recreation they were
            // restored from the bundle.
            if (savedInstanceState == null) {
                boolean isDynamic
                  = Playlist.isExpandable(this,
                      R.array.Audio596493_track_types,
                      R.array.Audio596493_track_files);
                playlistExpandable = isDynamic;
                needRefreshAction = isDynamic;
            }
            // A refresh still running is shown again by restarting the animation.
            boolean expanding
              = Audio596493_PlaylistManager
                  .isExpanding(this);
            if (expanding) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout
          = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        // Get display rotation, for orientation handling.
        WindowManager wm
          = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the theme's toolbar text color until onToolbarSwatchReady supplies swatch
        // colours.
        applyToolbarColors(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayMode(this);

        // Start streaming service.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and a
            // player type of 0 go with the bind intent.
            Intent startIntent
              = new Intent(
                "com.soldaza.savvydev.audio.action.START", null,
                this, AudioService.class);
            startIntent.putExtra(
              "com.soldaza.savvydev.extra.PLAYER_TYPE",
              0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR
            // from the service all go to AudioServiceReceiver.
            IntentFilter audioIntentFilter = new IntentFilter("com.soldaza.savvydev.broadcast.STATE_CHANGED");
            audioIntentFilter.addAction("com.soldaza.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioIntentFilter.addAction("com.soldaza.savvydev.broadcast.POSITION_CHANGED");
            audioIntentFilter.addAction("com.soldaza.savvydev.broadcast.TRACK_CHANGED");
            audioIntentFilter.addAction("com.soldaza.savvydev.broadcast.ERROR");
            audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                  audioServiceReceiver, audioIntentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneIntentFilter
                  = new IntentFilter(
                    "com.soldaza.savvydev.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction(
              "com.soldaza.savvydev.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(
              Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                    ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        // All results of the playlist manager for this screen's action prefix go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter
              = new IntentFilter(
                  "com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction(
              "com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction(
              "com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction(
              "com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction(
              "com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(
              Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                  playlistReceiver, playlistIntentFilter);
            }
        }

        // Runs before the new connection completes, so it draws from audioService as left from an
        // earlier connection, or the idle state on the first start.
        refreshPlayerUi();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * list's playback state and current index in the activity's own preferences;
     * refreshPlaylistView scrolls back to the stored row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex
              = layoutManager
                .findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs
              = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(
                      "listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState",
                          playlist.playbackState.name());
                        ed.putInt("currentTrack",
                          playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }


    @Override
    protected void setContentView() {
        // Supplies the layout to the base class's content setup.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean managing
              = Audio596493_PlaylistManager
                  .isSavingOrExpanding(this);
            if (!managing) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, and both flags are reset so that onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager
              .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager
              .unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager
              .unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status
              = Audio596493_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the write-settings screen. If permission was granted and a
        // request is still pending, the storage step continues; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSetAs(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                int checkedItemId
                  = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                  ? R.id.shuffle_mode_off
                  : R.id.shuffle_mode_on;
                MenuItem checkedItem = shuffleMenu.findItem(checkedItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem item = repeatModeMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of parent screens come from a string array resource.
        return getResources()
              .getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means the swatch has no background colour, so the controls keep theirs. The lookup
        // uses the stub's id, which the inflated controls carry because onCreate set NO_ID as the
        // inflated id.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controls
              = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the activity is being kept across a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands this screen's list to the service and plays its current index, so
                // pressing play on a screen whose list is not the one playing switches the service
                // to this list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    int position
                      = (playlist != null)
                      ? playlist.getCurrentIndex() : 0;
                    Intent intent
                      = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                    intent.putExtra(
                      "com.soldaza.savvydev.extra.TRACK_INDEX", position);
                    intent.putExtra(
                      "com.soldaza.savvydev.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent
                          = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent
                          = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // Previous and next drive the service only when it plays this list. Otherwise they
                // just move the list's current position and redraw the rows, without playing.
                if (isPlayingPlaylist()) {
                    Intent intent
                          = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                      R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent
                      = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                      R.string.error_no_playlist,
                      Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and confirms the change with a toast.
                if (getShuffleMode()
                  == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(
                      Playlist.ShuffleMode.SHUFFLE,
                      getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(
                      Playlist.ShuffleMode.SEQUENTIAL,
                      getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode
                      = getRepeatMode();
                // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF and announces each
                // step.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(
                              Playlist.RepeatMode.ONE_TRACK,
                              getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(
                              Playlist.RepeatMode.ALL_TRACKS,
                              getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(
                              Playlist.RepeatMode.OFF,
                              getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id carries the list position and the group id carries the action. Group 6 is track
     * info; groups 1 to 4 come from onPlaylistItemContextMenu. Groups 11 to 19 are also handled,
     * though that menu never adds them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 means the entry carries no position, so it goes to the base class.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // The label lets a case inside the inner switch leave both switches with "break
                // groups"; a plain break there leaves only the inner switch and reaches the return
                // true below it.
                groups:
                switch (groupId) {
                    // For each sound type, permission to write settings is checked first and
                    // storage permission second; a missing grant starts the request chain that
                    // ends in setAsSound.
                    case 1:
                        if (ringtoneMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSetAs(1, position);
                                return true;
                            }
                            requestWriteSettingsAndSet(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSetAs(2, position);
                                return true;
                            }
                            requestWriteSettingsAndSet(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmMenuEnabled) {
                            if (canWriteSettings()) {
                                requestStorageAndSetAs(3, position);
                                return true;
                            }
                            requestWriteSettingsAndSet(3, position);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareMenuEnabled) {
                            // Shares the selected row, not the playing track, with the same text
                            // as the share menu item.
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String message = buildNowPlayingText(audioItem);
                                    String text = message.length() == 0
                                      ? getString(R.string.listening_to,
                                        AppLabels.getAppLabel(this, appLabelId))
                                      : message;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                }
                                else {
                                    Toast.makeText(this,
                                      R.string.error_could_not_get_selected_item,
                                      Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                  Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch (groupId) {
                            case 11:
                                // Downloads a non-live, downloadable track and plays it when the
                                // download completes. The play intent names the track, the list
                                // id, the manager prefix and a pending load intent for the saved
                                // list, so the service can rebuild the list on its own. With the
                                // cache service connected the download goes through it; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent.
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable()
                                      && !audioItem.source.isLive()) {
                                        int requestCode = RequestCodes.next();
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent(
                                          "com.soldaza.savvydev.audio.action.PLAY",
                                          null, this, AudioService.class);
                                        playIntent.putExtra(
                                          "com.soldaza.savvydev.extra.TRACK_INDEX",
                                          position);
                                        playIntent.putExtra(
                                          "com.soldaza.savvydev.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            playIntent.putExtra(
                                              "com.soldaza.savvydev.extra.PLAYLIST_ID",
                                              playlist.id);
                                        }
                                        playIntent.putExtra(
                                          "com.soldaza.savvydev.extra.PLAYLIST_MANAGER_PREFIX",
                                          Audio596493_PlaylistManager.getActionPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra(
                                              "com.soldaza.savvydev.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Audio596493_PlaylistManager
                                          .createLoadIntent(this, "Audio596493_playlist.json");
                                        playIntent.putExtra(
                                          "com.soldaza.savvydev.extra.PLAYLIST_LOAD_INTENT",
                                          PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));
                                        PendingIntent playPendingIntent
                                          = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (playPendingIntent != null) {
                                            if (cacheService != null) {
                                                cacheService.startDownload(audioItem.uri,
                                                  false, true, playPendingIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                              "com.soldaza.savvydev.AudioCache.action.DOWNLOAD",
                                              null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra(
                                              "com.soldaza.savvydev.extra.FROM_URI",
                                              audioItem.uri);
                                            downloadIntent.putExtra(
                                              "com.soldaza.savvydev.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra(
                                              "com.soldaza.savvydev.extra.AUTOPLAY_INTENT",
                                              playPendingIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when no pending intent could be created for
                                        // the play request.
                                        Toast.makeText(this,
                                          R.string.error_unable_to_start_audio_service,
                                          Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                // Downloads without playing, through the connected cache service
                                // or, failing that, with a DOWNLOAD intent.
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable()
                                      && !audioItem.source.isLive()) {
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri, false);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent(
                                          "com.soldaza.savvydev.AudioCache.action.DOWNLOAD",
                                          null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra(
                                          "com.soldaza.savvydev.extra.FROM_URI",
                                          audioItem.uri);
                                        downloadIntent.putExtra(
                                          "com.soldaza.savvydev.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            case 14:
                            // Both entries play the selected track.
                            case 15:
                                playTrackAt(position);
                                break;
                            case 16:
                                // Pause and stop apply only when the selected row is the track the
                                // service is playing from this list; any other row falls through
                                // without an action.
                                if (audioService != null && playlist != null
                                  && playlist.isSameAs(audioService.getPlaylist())
                                  && playlist.isCurrentItem(position)) {
                                    audioService.playerType = 0;
                                    audioService.setPlayOnLoad(false);
                                    startService(new Intent(audioService.getPauseAction(),
                                      null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (audioService != null && playlist != null
                                  && playlist.isSameAs(audioService.getPlaylist())
                                  && playlist.isCurrentItem(position)) {
                                    audioService.playerType = 0;
                                    audioService.setPlayOnLoad(false);
                                    startService(new Intent(audioService.getStopAction(),
                                      null, this, audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Restarts the selected track from 0. If it is the one playing
                                // from this list, the service seeks to 0 as well; in both cases
                                // the cached progress is reset and the rows redrawn.
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist())
                                      && playlist.isCurrentItem(position)) {
                                        audioService.playerType = 0;
                                        audioService.setPlayOnLoad(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getUri(position), 0);
                                        }
                                        changed = true;
                                    }
                                    else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(position), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            case 19:
                                // Deletes the cached file, through the connected service or,
                                // failing that, with a DELETE intent.
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.delete(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                          "com.soldaza.savvydev.AudioCache.action.DELETE",
                                          null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra(
                                          "com.soldaza.savvydev.extra.FROM_URI",
                                          audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached after a plain break from groups 11, 14 and 15.
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            }
            else if (playlist != null) {
                // Group 6 opens the progress dialog, whose onPrepareDialog starts the lookup for
                // the pending item.
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.source.isLive();
                    pendingItem = audioItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public final void onPlaylistItemClicked(
        int index) {
        // A negative index, such as a row without a position, is ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onPlaylistItemContextMenu(
      ContextMenu menu, int position)
    {
        // Builds the long-press menu for a row. Each entry's item id is the row position and its
        // group id the action, which onContextItemSelected reads back. The ringtone entry appears
        // only on devices with a phone radio.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE,
                      R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasPhoneService()) {
                    menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles the cache records of each track with the files on disk and with what the service
     * is playing, off the main thread. The activity field must be set before execute, because
     * doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio596493 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true whenever a cache record changes, so onPostExecute knows to redraw the
            // list.
            boolean updateUi = false;

            if (activity.playlist != null
              && activity.cacheService != null) {
                // Update cache states.
                boolean cacheEnable
                  = CacheSettings.isDownloadAllowed();
                boolean autoDownload
                  = CacheSettings.isAutoDownloadEnabled();

                // So that we can check current audio track.
                if (activity.audioService != null) {
                    // When the service plays another list, an empty item is used, so no track of
                    // this list counts as the service's file.
                    boolean playingMyList
                      = activity.playlist.isSameAs(
                          activity.audioService.getPlaylist());

                    AudioItem serviceItem = playingMyList
                      ? activity.audioService.getCurrentItem()
                      : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int p = 0; p < itemCount; ++p) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(p);
                        if (item != null) {
                            CacheItem cacheItem;
                            CacheItem.CacheState cacheState;

                            String uri = item.uri;
                            boolean serviceIsMyFile
                              = item.isSameTrack(serviceItem);

                            boolean hasCacheItem
                              = activity.cacheService.contains(uri);
                            // Checks a record against the disk. A record marked cached whose file
                            // is missing, or whose cache use is disabled, loses its downloaded
                            // mark; a DOWNLOADED record without the cached mark is confirmed from
                            // disk or reset to NONE. With downloads disabled, cacheEnable is
                            // false, so every cached record here is marked not downloaded.
                            if (hasCacheItem) {
                                // Item in map.
                                cacheItem
                                      = activity.cacheService.getItem(uri);

                                boolean fileIsAvailable
                                      = false;
                                if (cacheItem.cached) {
                                    fileIsAvailable
                                          = cacheEnable && activity.cacheService != null
                                          && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                          && new File(
                                          activity.cacheService.
                                                getCacheFilePath(cacheItem.fileName))
                                          .exists();
                                    if (!fileIsAvailable) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateUi = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileIsAvailable
                                              = cacheEnable && activity.cacheService != null
                                              && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                              && new File(
                                              activity.cacheService.
                                                    getCacheFilePath(cacheItem.fileName))
                                              .exists();
                                        if (fileIsAvailable) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updateUi = true;
                                    }
                                }

                                cacheState = cacheItem.state;
                                // With auto-download on, queued tracks that are downloadable and
                                // not live are downloaded; other queued tracks stay queued.
                                if (autoDownload
                                      && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.source.isLive()) {
                                            activity.cacheService.download(item.uri, false);
                                        }
                                    }
                                } else {
                                    // A track still marked PLAYING or STREAMING that the service
                                    // is no longer playing from this list becomes STOPPED.
                                    if (cacheState == CacheItem.CacheState.PLAYING
                                          || cacheState == CacheItem.CacheState.STREAMING) {
                                        if (!playingMyList
                                              || !serviceIsMyFile) {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                            updateUi = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track from this list gets STREAMING or PLAYING
                            // while audio plays, or PAUSED while paused; a stopped service leaves
                            // its state unchanged.
                            if (playingMyList
                              && serviceIsMyFile) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStreaming
                                      = activity.audioService.isStreaming();
                                    if (isStreaming) {
                                        activity.cacheService
                                          .setState(uri, CacheItem.CacheState.STREAMING);
                                        updateUi = true;
                                    }
                                    else {
                                        activity.cacheService
                                          .setState(uri, CacheItem.CacheState.PLAYING);
                                        updateUi = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService
                                      .setState(uri, CacheItem.CacheState.PAUSED);
                                    updateUi = true;
                                }
                            }
                        }
                    }
                } else {
                    // Player is not running.
                    int itemCount = activity.playlist.size();
                    for (int p = 0; p < itemCount; ++p) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(p);
                        if (item != null) {
                            CacheItem cacheItem;
                            String uri = item.uri;
                            boolean hasCacheItem
                              = activity.cacheService.contains(uri);
                            if (hasCacheItem) {
                                // Item in map.
                                cacheItem
                                      = activity.cacheService.getItem(uri);

                                boolean fileIsAvailable
                                      = false;
                                if (cacheItem.cached) {
                                    fileIsAvailable
                                          = cacheEnable && activity.cacheService != null
                                          && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                          && new File(
                                          activity.cacheService.
                                                getCacheFilePath(cacheItem.fileName))
                                          .exists();
                                    if (!fileIsAvailable) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateUi = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        fileIsAvailable
                                              = cacheEnable && activity.cacheService != null
                                              && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                              && new File(
                                              activity.cacheService.
                                                    getCacheFilePath(cacheItem.fileName))
                                              .exists();
                                        if (fileIsAvailable) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                        }
                                        updateUi = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The boolean is boxed into a Boolean for onPostExecute.
            return updateUi;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread after the background work, so the list can be redrawn here;
            // nothing is redrawn if the task was cancelled or nothing changed.
            Boolean updateUi = (Boolean)result;
            if (!isCancelled() && updateUi) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter
                          = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
