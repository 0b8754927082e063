/*
 * Runs one audio playlist screen: it builds or loads the list, shows it in a RecyclerView, and
 * drives a bound AudioService with play, pause, seek, shuffle and repeat controls. A list that is
 * not expandable is built straight from resource arrays. An expandable list comes from
 * Audio596496_PlaylistManager through LOAD and EXPAND service intents, and the results come back
 * as local broadcasts to PlaylistManagerReceiver. The player connection and the three receivers
 * are set up in onStart and torn down in onStop, so service broadcasts only reach the screen while
 * it is visible. Context menu entries set a track as a ringtone, notification or alarm sound after
 * the permission steps, share it, show its metadata through dialogs 3 and 2, or manage its
 * download in the cache service.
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

public class Audio596496 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, AdCallbacks.AdLoadedListener, AdCallbacks.AdClosedListener {

	private static boolean restoreEnabled = true;

	/**
	 * Static, so every instance of this screen shares it; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigation = new AndromoActivity.NavigationHelper();

	/**
	 * Index passed to AppLabels. onCreate resolves it once while it is still -1, and it builds the
	 * fallback share text from the app label.
	 */
	int appLabelId = -1;

	/**
	 * Last background other than -1 from onToolbarSwatchReady, painted onto the music_controls
	 * bar.
	 */
	private int toolbarColor;

	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound request
	 * that waits on a permission dialog or the write-settings screen. Both are -1 when nothing
	 * waits, and every path sets or clears them together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;

	/**
	 * One Toast kept for showToast, so each mode change reuses it instead of making a new one.
	 */
	private Toast toast = null;

	/**
	 * Copy of the title line's text, kept by setTrackTitle. It survives in the saved state and can
	 * be compared with the no_track string even while the view is missing.
	 */
	private String statusText;
	// 0xDFFFFFFF until the toolbar colors are known
	private int textColor = -536870913;
	private int iconColor = -536870913;

	/**
	 * serviceBound turns true only in onServiceConnected. serviceStarting marks a bind already
	 * requested, so onStart and playTrack do not bind twice, and onStop unbinds when either flag
	 * is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private LocalBroadcastManager localBroadcastManager;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and is
	 * unregistered and nulled in onStop, so at most one of each is registered at a time.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * needRefresh decides whether the refresh menu item is kept. progressPending records a refresh
	 * spinner asked for before that item existed. All three flags go through the saved instance
	 * state.
	 */
	private boolean playlistExpandable;
	private boolean needRefresh;
	private MenuItem refreshItem;
	private boolean progressPending;

	/**
	 * autoPlayOnStart plays track 0 once both the service and the list are ready. autoPlayIndex,
	 * from the AutoPlayTrack extra, plays that track instead and takes precedence. The first path
	 * that acts on them clears them.
	 */
	private boolean autoPlayOnStart;
	private int autoPlayIndex = -1;
	private Playlist playlist;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheApi cacheHandle;

	private View trackInfoView;
	/**
	 * showingTrackInfo is true while dialog 2 is up. The track* strings and trackInfoScrollY hold
	 * what it shows, so onPrepareDialog can rebuild it from the saved state after recreation.
	 */
	boolean showingTrackInfo;

	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	int trackInfoScrollY;

	/**
	 * pendingItem is the track whose info dialog 3 is fetching, and pendingTask is that fetch. A
	 * result or a failure clears both. pendingItem is written to the saved state, and onCreate
	 * uses it to pick a max age of 0 for the playlist load.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Uri of a stream status page that is not requested again; isNewHtml returns false for it.
	 */
	volatile String lastBadHtml;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private boolean blinkVisible = false;
	/**
	 * Each run flips the elapsed-time view between visible and invisible, which makes it blink
	 * while playback is paused. stopTitleBlink stops it and leaves the view visible.
	 */
	private BlinkHelper titleBlinker = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainedInstance;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * These flags decide which entries onPlaylistItemContextMenu adds and which ones
	 * onContextItemSelected acts on. The ringtone entry also needs a device that can place calls.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	private boolean shareMenuVisible = true;

	/**
	 * Created on the thread that constructs the activity, so the track info result, the error
	 * runnable and the dialog removal all run on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Recorded in onCreate from the default display.
	 */
	private int displayRotation = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// audioService can end up null here, so each use below checks it first.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;

			// Redraws the seek bar, times, title and buttons from the new service before any list
			// swap. A paused current list restarts the blink.
			refreshPlayerUi();
			if (audioService != null) {
				if (isPlayingCurrentPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			}

			// On connect there are three cases. If the service has no list or an empty one, it is
			// given ours without starting playback. If it already holds the same list, we adopt
			// the service's list so indexes and playback state match what is actually playing.
			// Otherwise the service keeps playing its other list untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setPlayOnLoad(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 0;
					audioService.setPlayOnLoad(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// A requested track index wins over the plain start flag. Either one runs once and
				// is then cleared, so a later reconnect does not replay it.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					playTrack(0);
					autoPlayOnStart = false;
				}
			}

			// The indicators are refreshed after any list swap, from the stored preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Calls mergeAndDelete with the shared cache file name, then select with this screen's
			// own file name, in that order.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.mergeAndDelete("audio_cache.dat");
			audioCacheService.select("Audio596496_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Moves the seek bar and elapsed time once a second. It reposts itself only while the service
	 * is playing, so a pause or stop ends the loop, and refreshPlayerUi starts it again. A
	 * position of -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}
			int position = audioService.getCurrentPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				setCurrentTime(getTimeText(position));
			} else {
				seekBar.setProgress(position);
				setCurrentTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(this, 1000);
			}
		}
	};

	private static String getTimeText(int msecs) {
		return TimeFormatter.formatMillis(msecs);
	}

	/**
	 * Maps one of the three RingtoneManager types to the name used in the could-not-set messages;
	 * any other type throws.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(stringId);
	}

	/**
	 * Without storage permission, the code and index are parked in the pending fields and a
	 * request is sent with the same code. A rationale dialog comes first when the platform asks
	 * for one, and onRequestPermissionsResult finishes the job. With permission, codes 1, 2 and 3
	 * start the sound service at once as ringtone, notification or alarm, and the parked fields
	 * are cleared.
	 */
	private void setSoundWithPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							// OK sends the request with the parked code; any other button clears
							// the parked request.
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio596496.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							}
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
			return;
		}
		switch (requestCode) {
			case 1: {
				startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The checks run in this order: external storage mounted, a playlist present, a valid index, a
	 * track that is not live, and for the ringtone type a device that can place calls. Each
	 * failure shows its own toast and stops. Only when all pass does SetRingtoneService start,
	 * with the item, the playlist folder and the type.
	 */
	private void startSetRingtoneService(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				// An out-of-range index, including a cleared pending index of -1, becomes a null
				// item and gives the could-not-get-item toast.
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.source.isLive()) {
						String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}
					if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.soldaza.savvydev.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.soldaza.savvydev.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.soldaza.savvydev.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Builds "title (artist, album, year)" from the parts present, then appends the uri when it is
	 * shareable. For title "Song", artist "Ann", no album, year "1999" and a shareable uri u, the
	 * label is "Song (Ann, 1999) u". Without a title the label is the uri alone, and it is empty
	 * for a null item. Every result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem item) {
		String label = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String title = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				label = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					label = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * The view is found and cached lazily, so calls made while it is missing do nothing.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text still reaches the saved
	 * state. onStop and playTrack null trackTitleView, which forces a fresh lookup here.
	 */
	private void setTrackTitle(String string) {
		statusText = string;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(string);
		}
	}

	/**
	 * Moves the local list to the index before handing the list to the service, so the service
	 * starts with the chosen track current. Nothing is sent when the adapter has no item at that
	 * index or the service is not connected. The PLAY intent carries the index. A bind starts if
	 * none is in place; otherwise the player views are redrawn at once.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setPlayOnLoad(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.soldaza.savvydev.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Hands the manager, through its static setter, a playlist built with this screen's id and
	 * current modes, then starts EXPAND with the resource arrays and the file name and asks for a
	 * save afterwards. The reply comes back as PLAYLIST_EXPANDED or ERROR. The refresh spinner
	 * starts, or is queued, right away.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.soldaza.savvydev.Audio596496.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio596496_PlaylistManager.class);
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.id = "Audio596496/playlist_1036767_677140_596496";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio596496_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.FILES_RES_ID", R.array.Audio596496_track_files);
		expandIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio596496_track_titles);
		expandIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio596496_track_descriptions);
		expandIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio596496_track_types);
		expandIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.FILENAME", "Audio596496_playlist.json");
		expandIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load the saved JSON list, passing maxAgeMilliseconds on; this file uses
	 * 0 and one day. The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
	 * triggers expandPlaylist.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent loadIntent = new Intent("com.soldaza.savvydev.Audio596496.PlaylistManager.action.LOAD", null, this, Audio596496_PlaylistManager.class);
		loadIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.FILENAME", "Audio596496_playlist.json");
		loadIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(loadIntent);
	}

	/**
	 * A shared file named for AudioActivity, separate from the getPreferences file that holds the
	 * scroll and playback position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.soldaza.savvydev.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored name is turned back into the enum, and OFF is used when nothing is stored. valueOf
	 * throws on an unknown name, so only a null preferences object reaches the playlist and
	 * service fallbacks.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.RepeatMode mode = preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same scheme as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPrefs();
		Playlist.ShuffleMode mode = preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the dimmed iconColor. SHUFFLE keeps the current
	 * drawable and tints it with the full textColor. The button is looked up on each call, and a
	 * missing button ends the method.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton == null) {
			return;
		}
		int color;
		switch (mode) {
			case SEQUENTIAL: {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = iconColor;
				break;
			}
			case SHUFFLE: {
				color = textColor;
				break;
			}
			default: {
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Applies the mode to the local list first, then to the service's list. The service list is
	 * shuffled as well only when it lacks the local list's order, so when both fields hold one
	 * list it is not shuffled twice. The mode is then shown, committed under PLAYLIST_MODE, and
	 * announced when a message is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in iconColor, and ONE_TRACK the repeat-one icon in textColor.
	 * ALL_TRACKS shows the repeat icon and ends with a textColor SRC_IN filter.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView == null) {
			return;
		}
		int color;
		switch (mode) {
			case OFF: {
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = iconColor;
				break;
			}
			case ONE_TRACK: {
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = textColor;
				break;
			}
			case ALL_TRACKS: {
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeAttributes.resolveColor(this, R.attr.colorPrimary));
				color = textColor;
				break;
			}
			default: {
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
		repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Updates the service first, then the local list, the indicator and the REPEAT_MODE
	 * preference, so the next getRepeatMode returns this value.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * An empty or null message shows nothing.
	 */
	private void showToast(String message) {
		if (message == null || message.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Negative positions are ignored; any other position plays that row.
	 */
	@Override
	public final void onPlaylistItemClicked(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the row position and its group picks the action, which is how
	 * onContextItemSelected recovers both. The track info entry needs a real item. The sound and
	 * share entries depend on their enable flags, and ringtone also on isPhoneDevice.
	 */
	@Override
	public final void onPlaylistItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(Menu.FIRST + 5, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && isPhoneDevice()) {
				menu.add(Menu.FIRST, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(Menu.FIRST + 1, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(Menu.FIRST + 2, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(Menu.FIRST + 3, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio596496_activity_title);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigation.isReachable(this, "material");
	}

	/**
	 * Builds the controls and list and restores the saved UI state, then picks where the playlist
	 * comes from. A running manager job is waited on. An expandable list is loaded from its saved
	 * file. Any other list is built from the resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio596496_activity_title);

		// The stub is replaced by music_controls. With NO_ID the inflated root keeps the id from
		// its layout, which onToolbarSwatchReady later looks up.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons missing from the layout are skipped; every button found reports to onClick.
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

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appLabelId == -1) {
			appLabelId = AppLabels.getLabelIndex(this);
		}

		boolean gettingInfo = false;

		// These keys must match the ones written in onSaveInstanceState, LastBad7Html included. A
		// restored statusText is pushed back into the title line at once.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingInfo = pendingItem != null;
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean startedByNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			startedByNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Auto-play applies only to a fresh start that was not opened from the notification.
		// autoPlayIndex is read from the intent either way.
		autoPlayOnStart = savedInstanceState == null && !startedByNotification;

		// While the manager is already loading or expanding, no new job starts; the broadcast that
		// ends the running job delivers the list. Only a fresh start recomputes the expandable
		// flag here.
		if (Audio596496_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio596496_track_types, R.array.Audio596496_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio596496_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio596496_track_types, R.array.Audio596496_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A max age of 0 takes the saved playlist whatever its age while the track info dialog
				// is shown or being fetched. Otherwise a saved playlist up to a day old is reused.
				startPlaylistLoad(showingTrackInfo || gettingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// A list that is not expandable skips the manager: it is built from four resource
				// arrays with the stored modes and shown immediately.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.id = "Audio596496/playlist_1036767_677140_596496";
				Playlist.Builder resourceBuilder = builder.parseResources(this, R.array.Audio596496_track_files, R.array.Audio596496_track_titles, R.array.Audio596496_track_descriptions, R.array.Audio596496_track_types);
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		}

		// The volume keys act on the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 makes applyToolbarColors take the text color from the toolbar theme until a
		// swatch arrives.
		applyToolbarColors(-1);
	}

	/**
	 * Binds the player with START and player type 0 unless a bind is pending or done. It then
	 * registers the three receivers and redraws the player views.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayMode(this);
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent intent = new Intent("com.soldaza.savvydev.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.soldaza.savvydev.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldaza.savvydev.broadcast.STATE_CHANGED");
			filter.addAction("com.soldaza.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.soldaza.savvydev.broadcast.POSITION_CHANGED");
			filter.addAction("com.soldaza.savvydev.broadcast.TRACK_CHANGED");
			filter.addAction("com.soldaza.savvydev.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldaza.savvydev.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.soldaza.savvydev.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * Stores the scroll and playback position each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding it. It then
	 * cancels the cache sync, unbinds, unregisters the receivers and drops the cached views, so
	 * onStart can redo all of it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Audio596496_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || serviceStarting) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;

		seekBar = null;

		// Collapses the spinner and clears progressPending.
		stopRefreshAnimation();
	}

	/**
	 * A fetch still running is cancelled and the service reference dropped before the superclass
	 * tears the activity down.
	 */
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

	/**
	 * For an expandable list, this follows the manager's last status. EXPANDED expands again,
	 * SAVED reloads with a one-day age, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Audio596496_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Writes the first fully visible row (0 when there is none), plus the list's playback state
	 * name and current index, to the activity's own preferences. refreshPlaylistView scrolls back
	 * to listIndex.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The scroll offset is read from the live dialog only while dialog 2 is showing. Otherwise no
	 * offset is written, and it restores as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Pause shows only when playing is true and the service holds this list; every other case
	 * shows play. For example, a service playing another list still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isCurrentPlaylist = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isCurrentPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isCurrentPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Play sends the local list and its current index (0 without a list) to the service. Prev and
	 * next go to the service only when it plays this list. Otherwise they move the local current
	 * index and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.soldaza.savvydev.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.soldaza.savvydev.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE with a matching toast.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with its own toast.
			switch (getRepeatMode()) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The item id is the row index set by onPlaylistItemContextMenu. Groups FIRST to FIRST+2 set a
	 * sound, going to the write-settings screen first when the app cannot change system settings.
	 * FIRST+3 shares and FIRST+5 opens the info fetch. Higher groups play, download, cancel,
	 * pause, stop, restart or delete. Any group that breaks out of the switch still returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case Menu.FIRST: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
						return true;
					}
					break;
				}
				case Menu.FIRST + 1: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
						return true;
					}
					break;
				}
				case Menu.FIRST + 2: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
						return true;
					}
					break;
				}
				case Menu.FIRST + 3: {
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String label = describeTrack(selectedItem);
								if (label.length() == 0) {
									label = getString(R.string.listening_to, AppLabels.getAppLabel(this, appLabelId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, label);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
							return true;
						}
					}
					break;
				}
				// pendingItem must be set before showDialog(3), because onPrepareDialog for dialog
				// 3 reads it to choose and start the fetch.
				case Menu.FIRST + 5: {
					if (playlist != null) {
						AudioItem track = playlist.getItem(index);
						if (track != null) {
							track.source.isLive();
							pendingItem = track;
							showDialog(3);
						}
					}
					break;
				}
				// Downloads the track and has playback start when the download is done. The PLAY
				// intent carries the index, player type, list id, manager prefix and title, plus a
				// PendingIntent wrapping the manager's load intent for the saved file. A bound
				// cache service is called directly; otherwise a DOWNLOAD intent starts the
				// service.
				case Menu.FIRST + 10: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.source.isLive()) {
							boolean playAfterDownload = true;
							boolean downloadOnly = !playAfterDownload;

							// Separate codes from RequestCodes.next keep the two PendingIntents
							// from matching each other.
							int autoplayRequestCode = RequestCodes.next();
							String selectedTitle = selectedItem.title;
							Intent autoplayIntent = new Intent("com.soldaza.savvydev.audio.action.PLAY", null, this, AudioService.class);
							autoplayIntent.putExtra("com.soldaza.savvydev.extra.TRACK_INDEX", index);
							autoplayIntent.putExtra("com.soldaza.savvydev.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								autoplayIntent.putExtra("com.soldaza.savvydev.extra.PLAYLIST_ID", playlist.id);
							}
							autoplayIntent.putExtra("com.soldaza.savvydev.extra.PLAYLIST_MANAGER_PREFIX", Audio596496_PlaylistManager.getActionPrefix());
							if (selectedTitle != null && !selectedTitle.isEmpty()) {
								autoplayIntent.putExtra("com.soldaza.savvydev.extra.TITLE", selectedTitle);
							}
							Intent loadIntent = Audio596496_PlaylistManager.createLoadIntent(this, "Audio596496_playlist.json");
							autoplayIntent.putExtra("com.soldaza.savvydev.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingAutoplayIntent = PendingIntent.getService(this, autoplayRequestCode, autoplayIntent, 0);
							if (pendingAutoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(selectedItem.uri, downloadOnly, playAfterDownload, pendingAutoplayIntent);
								} else {
									Intent downloadIntent = new Intent("com.soldaza.savvydev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.soldaza.savvydev.extra.FROM_URI", selectedItem.uri);
									downloadIntent.putExtra("com.soldaza.savvydev.extra.AUTOPLAY", playAfterDownload);
									downloadIntent.putExtra("com.soldaza.savvydev.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
								return true;
							}
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
					break;
				}
				// A plain download without autoplay; live and non-downloadable tracks are skipped.
				case Menu.FIRST + 11: {
					if (playlist == null) {
						break;
					}
					AudioItem track = playlist.getItem(index);
					if (track == null || !track.isDownloadable() || track.source.isLive()) {
						break;
					}
					if (audioCacheService != null) {
						audioCacheService.download(track.uri, false);
					} else {
						Intent downloadIntent = new Intent("com.soldaza.savvydev.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.soldaza.savvydev.extra.FROM_URI", track.uri);
						downloadIntent.putExtra("com.soldaza.savvydev.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
					break;
				}
				// Cancelling needs the bound cache service; this group has no intent fallback.
				case Menu.FIRST + 12: {
					if (playlist == null || audioCacheService == null) {
						break;
					}
					AudioItem track = playlist.getItem(index);
					if (track == null) {
						break;
					}
					audioCacheService.cancelDownload(track.uri);
					break;
				}
				// Both groups play the row.
				case Menu.FIRST + 13:
				case Menu.FIRST + 14: {
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				}
				// Acts only when the row is the current track of the list the service is playing;
				// in every other case nothing is sent.
				case Menu.FIRST + 15: {
					if (audioService != null && playlist != null) {
						boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
						if (!isCurrentList || !playlist.isCurrentItem(index)) {
							break;
						}
						audioService.playerType = 0;
						audioService.setPlayOnLoad(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				case Menu.FIRST + 16: {
					if (audioService != null && playlist != null) {
						boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
						if (!isCurrentList || !playlist.isCurrentItem(index)) {
							break;
						}
						audioService.playerType = 0;
						audioService.setPlayOnLoad(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				}
				// Resets a track's stored progress to 0. For the current track of the playing
				// list, the player also seeks to 0. Other rows need the cache service. True is
				// returned early only after the rows are redrawn.
				case Menu.FIRST + 17: {
					boolean handled = false;
					if (audioService != null && playlist != null) {
						boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentItem(index);
						if (isCurrentItem) {
							audioService.playerType = 0;
							audioService.setPlayOnLoad(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							handled = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
								handled = true;
							}
						}
						if (handled) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				}
				// A bound cache service deletes directly; otherwise a DELETE intent carries the
				// uri.
				case Menu.FIRST + 18: {
					if (playlist == null) {
						break;
					}
					AudioItem track = playlist.getItem(index);
					if (track == null) {
						break;
					}
					if (audioCacheService != null) {
						audioCacheService.delete(track.uri);
					} else {
						Intent deleteIntent = new Intent("com.soldaza.savvydev.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.soldaza.savvydev.extra.FROM_URI", track.uri);
						startService(deleteIntent);
					}
					break;
				}
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.soldaza.savvydev.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.soldaza.savvydev.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service's list is this screen's list. STATE_CHANGED
	 * redraws by state and then refreshes the rows. POSITION_CHANGED moves the seek bar,
	 * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message in the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.soldaza.savvydev.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.soldaza.savvydev.extra.STATE");
				intent.getIntExtra("com.soldaza.savvydev.extra.PLAYER_TYPE", 0);
				// The state extra must be a PlaybackState name; valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// The title is blanked unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Shows pause early and resets the bar while the track loads.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Paused: {
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}

					default: {
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.soldaza.savvydev.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.soldaza.savvydev.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(getTimeText(position));
				}
			} else if ("com.soldaza.savvydev.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.soldaza.savvydev.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the player is stopped, new text gives a blank
				// title unless the title already reads no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if ("com.soldaza.savvydev.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.soldaza.savvydev.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.soldaza.savvydev.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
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
	 * Takes the manager's results. LOADED and EXPANDED adopt the manager's current list,
	 * NOT_LOADED falls back to expanding, and an ERROR from expanding stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the field is replaced, so it compares the service list with the
				// old local list. A null list, or the same list, means the service should follow
				// the new one.
				boolean syncPlaylist = audioService != null &&
											(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The stored modes override whatever the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio596496_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The synced list is written back through the manager.
					savePlaylist();
					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (titleBlinker != null) {
									titleBlinker.start();
								}
							}
						}
					}
				}
				return;
			}
			// No saved list, or one too old, so the list is expanded from resources instead.
			if ("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same as LOADED, except that nothing is saved here, because the EXPAND intent asked
			// the manager to save. The refresh spinner is stopped.
			if ("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean syncPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio596496_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (syncPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
				return;
			}
			if ("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			// Only an expand failure changes the screen, by stopping the spinner; load and save
			// failures leave it as it is.
			if ("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.soldaza.savvydev.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_LOADING: {
							break;
						}
						case ERROR_SAVING: {
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
					}
				}
				return;
			}
		}
	}

	// Hands the new playlist to the audio service, keeping the playing track selected when the service holds the same list.
	private void syncPlaylist(Playlist newPlaylist) {
		// Callers assign the field to newPlaylist first. When the service's list isSameList as the
		// field, the new list keeps its own index. If the service holds another list altogether,
		// the method returns without touching the service. For the same list in another form, the
		// service's index is kept when its item is the playing track; otherwise the playing track
		// is searched by item, then by uri. The service's playback state is copied in either case.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareMerge();
				if (!servicePlaylist.isSameList(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						currentIndex = -1;
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOfItem(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
					}
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Posts the work to handler: it closes dialog 3 and fills dialog 2 for a live stream. Without
	 * stream info only the title is set. With info, the station name follows the title after two
	 * line breaks, and the info text lists online status, current and unique listeners, peak, max
	 * and bitrate, one per line. Artist, album and year are cleared.
	 */
	void showTrackInfo(final AudioItem track, final StreamInfo info) {
		pendingTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String trackInfoText = "";
					if (info == null || info == StreamInfo.empty()) {
						trackTitle = track.title;
					} else {
						String lineSeparator = System.getProperty("line.separator");
						trackTitle = info.getStationName().length() > 0 ? track.title + lineSeparator + lineSeparator + info.getStationName() : track.title;
						trackInfoText += getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
						trackInfoText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator;
						trackInfoText += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
						trackInfoText += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
						trackInfoText += getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackShoutcast = trackInfoText;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = track.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(track.uri);
				}
			});
		}
	}

	/** Clears what dialog 2 shows, so that nothing of an earlier track is left in it. */
	void resetTrackInfo() {
		trackTitle = "";
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackShoutcast = "";
		trackDescription = "";
	}

	/** Dialog 2 shows newly filled fields from their top. */
	void updateTrackViews() {
		trackInfoScrollY = 0;
	}

	/** The lookup that dialog 3 stood for is over: nothing is pending, nor saved to be run again. */
	void hideTrackProgress() {
		pendingTask = null;
		pendingItem = null;
	}

	/**
	 * A null uri counts as already failed, so a live item without a uri goes straight to empty
	 * info in onPrepareDialog.
	 */
	boolean isNewHtml(String url) {
		if (url == null || url.equals(lastBadHtml)) {
			return false;
		}
		return true;
	}

	/**
	 * False without the cache service or a non-empty name; otherwise it checks the file at the
	 * path the service maps the name to.
	 */
	private boolean isCacheFilePresent(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCacheFilePath(path)).exists();
	}

	/**
	 * Share is pinned to the action bar or removed. The refresh item is kept only when needRefresh
	 * is set, and is stored so the spinner can run on it. A spinner asked for before the menu
	 * existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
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
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens; repeat
	 * falls back to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				MenuItem child = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu sub = item.getSubMenu();
			if (sub != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int childId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK: {
						childId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						childId = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
				MenuItem child = sub.findItem(childId);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The shuffle entries change the mode but leave handled false, so the superclass sees them too
	 * and its answer is returned. The repeat entries are handled only when a list is loaded.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.shuffle_mode_off: {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					handled = true;
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
				}
				break;
			}
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			// Saves the position first, so refreshPlaylistView can scroll back once the expanded
			// list arrives.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// Prefers the service's now-playing text and the current item's shareable uri when the
			// service is prepared. Otherwise it describes the local current track, and the app
			// label is the last fallback.
			case R.id.share: {
				String trackShareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						trackShareText = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUri()) {
						if (trackShareText.length() > 0) {
							trackShareText += " ";
						}
						trackShareText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackShareText = describeTrack(playlist.getCurrentItem());
				}
				if (trackShareText.length() == 0) {
					trackShareText = getString(R.string.listening_to, AppLabels.getAppLabel(this, appLabelId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackShareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
			if (!handled) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the ones sent by setSoundWithPermission; a denial just drops the parked
		// request.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// `pendingTrackIndex` holds the track index stored before the request.
					// Whatever the outcome, both pending fields are reset after the switch.
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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

	/**
	 * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
	 * permission is now held, the parked request goes back into setSoundWithPermission, which may
	 * still ask for storage; otherwise the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The cancel button reaches the same listener as OK with a non-positive which value, so
	 * callers clear their parked request there. Back or a touch outside goes to cancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener)
				.setNegativeButton(android.R.string.cancel, positiveListener)
				.setOnCancelListener(cancelListener);
		android.support.v7.app.AlertDialog dialog = dlgBuilder.create();
		dialog.show();
	}

	/**
	 * Creates the adapter on first use or gives it the new list, then scrolls to the row saved by
	 * savePlaybackState. Once both the list and the service exist, it may start auto-play.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio596496));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist == null) {
			return;
		}
		if (audioService == null) {
			return;
		}
		// Auto-play here fires only when the player is stopped, or is paused on a different
		// list, because `&&` binds tighter than `||`. `autoPlayIndex` is always consumed, while
		// `autoPlayOnStart` is cleared only when one of these branches ran.
		if (autoPlayIndex >= 0) {
			boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
				playTrack(autoPlayIndex);
			}
			autoPlayIndex = -1;
		} else if (autoPlayOnStart) {
			boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayOnStart = false;
	}

	/**
	 * When no refresh menu item exists yet, progressPending queues the spinner for
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * The list reaches the manager through its static setter before the SAVE intent, which only
	 * names the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.soldaza.savvydev.Audio596496.PlaylistManager.action.SAVE", null, this, Audio596496_PlaylistManager.class);
		intent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.FILENAME", "Audio596496_playlist.json");
		Audio596496_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE gives false.
	 */
	private boolean isPhoneDevice() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Below API level M this permission needs no runtime grant, so the method returns true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The second parameter is a playlist index, kept in `pendingTrackIndex` so that
	 * `onActivityResult` can replay the request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Opens this package's write-settings page; the result comes back to
						// onActivityResult with code 50.
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.soldaza.savvydev"));
						startActivityForResult(settingsIntent, 50);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Dialog 2 shows track info from trackInfoView, which is kept for onPrepareDialog and for the
	 * saved scroll offset; OK or cancel ends showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog, and cancelling it stops the running fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							Audio596496.this.removeDialog(3);
						}
					}
				});
				return progressDialog;
			}
			default: {
				return super.onCreateDialog(id);
			}
		}
	}

	/**
	 * Rebuilds dialog 2 from the track fields each time it is shown. Each section's heading, rule
	 * and text are hidden together when its field is empty, and a missing title shows
	 * track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (!showingTrackInfo) {
				return;
			}
			if (trackInfoView == null) {
				return;
			}
			{
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
				}
			}
			{
				View v = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				TextView tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			{
				View v = trackInfoView.findViewById(R.id.album_heading);
				View v2 = trackInfoView.findViewById(R.id.album_line);
				TextView tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			{
				View v = trackInfoView.findViewById(R.id.year_heading);
				View v2 = trackInfoView.findViewById(R.id.year_line);
				TextView tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			{
				View v = trackInfoView.findViewById(R.id.shoutcast_heading);
				View v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			{
				View v = trackInfoView.findViewById(R.id.description_heading);
				View v2 = trackInfoView.findViewById(R.id.description_line);
				TextView tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout. trackInfoScrollY is 0 for
							// new info and the saved offset after recreation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the lookup for `pendingItem`. Live streams use `StreamInfoTask`
			// unless their uri equals `lastBadHtml`. Assets are read through `AssetTrackInfoTask`, and
			// every other item goes through `RemoteTrackInfoTask`. Each result path closes dialog 3 and
			// opens dialog 2.
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.source.isLive()) {
					if (isNewHtml(item.uri)) {
						// AudioTrackCallback records a status page that could not be read in
						// `lastBadHtml`, so it is not asked again.
						StreamInfoTask task = new StreamInfoTask(new AudioTrackCallback(this, item));
						pendingTask = task;
						task.execute(item.uri);
						return;
					}
					showTrackInfo(item, StreamInfo.empty());
					return;
				}
				// Used by both the asset fetch and the remote fetch; an empty title falls back to
				// the item's own title.
				TrackInfoTask.MetadataListener listener = new TrackInfoTask.MetadataListener() {
					@Override
					public void onMetadataLoaded(String title, String artist, String album, String year) {
						pendingTask = null;
						pendingItem = null;
						removeDialog(3);
						trackTitle = title != null && title.length() > 0 ? title : item.title;
						trackArtist = artist;
						trackAlbum = album;
						trackYear = year;
						trackShoutcast = "";
						trackDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};
				// The asset path is the playlist folder joined to the item uri. For folder "audio"
				// and uri "a.mp3" it opens "audio/a.mp3", and with no folder it opens the uri
				// alone.
				if (item.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					pendingTask = task;
					try {
						String assetName = item.uri;
						String folderPath = playlist.folder;
						String fullAssetName = folderPath != null && !"".equals(folderPath) ? folderPath + "/" + assetName : assetName;
						task.execute(getAssets().openFd(fullAssetName));
						return;
					} catch (IOException e) {
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if (handler != null) {
							handler.post(new AudioTrackErrorRunnable(this));
						}
					}
					return;
				}
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
				pendingTask = task;
				task.execute(item.uri);
			} else {
				// With no pending item there is nothing to fetch, so the dialog is removed on the
				// next handler turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A background of -1 leaves the controls bar color as it is; the text colors are applied
	 * either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int text) {
		if (background != -1) {
			toolbarColor = background;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(text);
	}

	/**
	 * A textColor of -1 means the value is taken from the toolbar theme, and a theme id of 0 keeps
	 * the previous value. iconColor is a dimmed form of textColor when a toolbar theme exists, and
	 * equal to it otherwise. Play, pause, prev, next and the time and title texts get textColor;
	 * shuffle and repeat get iconColor, the idle shade their indicators use.
	 */
	private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int rid = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
			if (rid != 0) {
				this.textColor = ThemeAttributes.getTextColor(ThemeAttributes.getThemedContext(this, rid));
			}
		} else {
			this.textColor = textColor;
		}

		int iconColor = this.textColor;
		int rid = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
		if (rid != 0) {
			iconColor = ThemeAttributes.getDimmedColor(ThemeAttributes.getThemedContext(this, rid), this.textColor);
		}
		this.iconColor = iconColor;

		ImageView controlView;

		controlView = (ImageView)findViewById(R.id.play);
		if (controlView != null) {
			controlView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = (ImageView)findViewById(R.id.pause);
		if (controlView != null) {
			controlView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView tv;

		tv = (TextView)findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}

		tv = (TextView)findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}

		controlView = (ImageView)findViewById(R.id.prev);
		if (controlView != null) {
			controlView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = (ImageView)findViewById(R.id.next);
		if (controlView != null) {
			controlView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (controlView != null) {
			controlView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		controlView = (ImageView)findViewById(R.id.indicator_repeat);
		if (controlView != null) {
			controlView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}

		tv = (TextView)findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(this.textColor);
		}
	}

	/**
	 * This reconciles cache entries with the current playlist and player. A pinned entry stays
	 * pinned only while downloads are allowed and its file exists. A downloaded entry becomes pinned,
	 * or drops back to NONE. PLAYING and STREAMING marks on tracks that are not current become
	 * STOPPED. The current track is marked STREAMING, PLAYING or PAUSED. The result reports
	 * whether anything changed. `owner` must be set before `execute`.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Read from the worker thread in doInBackground.
		 */
		Audio596496 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// Without a list or a cache service nothing is checked, and false is returned.
			if (owner.playlist == null || owner.audioCacheService == null) {
				return changed;
			}
			boolean downloadAllowed = CacheSettings.isDownloadAllowed();
			boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
			// With a service, the loop also clears stale PLAYING or STREAMING marks and marks the
			// current track from the player state. Without one, only the downloaded checks run.
			if (owner.audioService != null) {
				boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
				// When another list plays, AudioItem.empty() stands in as the current item, so no
				// row matches.
				AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
				int size = owner.playlist.size();
				for (int i = 0; i < size; ++i) {
					// Cancellation is checked on every row, so the cancel in onStop ends the loop
					// early.
					if (isCancelled()) {
						return changed;
					}
					AudioItem item = owner.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					boolean isCurrentItem = item.isSameTrack(currentItem);
					if (owner.audioCacheService.contains(uri)) {
						CacheItem cacheItem = owner.audioCacheService.getItem(uri);
						// For example, a cached entry whose file was removed, or whose downloads
						// are no longer allowed, becomes not downloaded and counts as a change.
						if (cacheItem.cached) {
							if (!(downloadAllowed && owner.isCacheFilePresent(cacheItem.fileName))) {
								owner.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (downloadAllowed && owner.isCacheFilePresent(cacheItem.fileName)) {
								owner.audioCacheService.setDownloaded(uri, true);
							} else {
								owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
						CacheItem.CacheState cacheState = cacheItem.state;
						// A queued entry is downloaded here only with auto-download on and a
						// downloadable, non-live track.
						if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
							if (item.isDownloadable() && !item.source.isLive()) {
								owner.audioCacheService.download(item.uri, false);
							}
						} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
							if (!isCurrentPlaylist || !isCurrentItem) {
								owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}
					if (isCurrentPlaylist && isCurrentItem) {
						if (owner.audioService.isPlaying()) {
							if (owner.audioService.isStreaming()) {
								owner.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
							} else {
								owner.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
							}
							changed = true;
						} else if (owner.audioService.isPaused()) {
							owner.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				}
			} else {
				// No audio service
				int size = owner.playlist.size();
				for (int i = 0; i < size; ++i) {
					if (isCancelled()) {
						return changed;
					}
					AudioItem item = owner.playlist.getItem(i);
					if (item == null) {
						continue;
					}
					String uri = item.uri;
					if (owner.audioCacheService.contains(uri)) {
						CacheItem cacheItem = owner.audioCacheService.getItem(uri);
						if (cacheItem.cached) {
							if (!(downloadAllowed && owner.isCacheFilePresent(cacheItem.fileName))) {
								owner.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (downloadAllowed && owner.isCacheFilePresent(cacheItem.fileName)) {
								owner.audioCacheService.setDownloaded(uri, true);
							} else {
								owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
							}
							changed = true;
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The result is a Boolean. The rows are redrawn only when something changed and the
			// task was not cancelled.
			Boolean changed = (Boolean)result;
			if (isCancelled()) {
				return;
			}
			if (!changed) {
				return;
			}
			if (owner.recyclerView == null) {
				return;
			}
			RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
			if (adapter == null) {
				return;
			}
			adapter.notifyDataSetChanged();
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Both objects must exist and the service's list must be this list by isSameAs. Player redraws
	 * and every service broadcast are gated on this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Skipped while the time view is unknown; otherwise it stops the blinker and makes the time
	 * visible, whatever phase the blink was in.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks up the seek bar on each call, since onStop clears it. When the service plays this list
	 * and is prepared, the bar's maximum becomes the duration and the position and times are
	 * filled. The title is replaced only if none is shown or it reads no_track, and the updater
	 * runs while playing. Otherwise every control is reset to idle and the rows are redrawn.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				int position;
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(getTimeText(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(getTimeText(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// User drags seek the player only for this list; the elapsed time follows the
				// thumb whenever the service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(getTimeText(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// clear out seekbar and progress display
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				// refresh the adapter so the items of a playlist that is not current clear out
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
