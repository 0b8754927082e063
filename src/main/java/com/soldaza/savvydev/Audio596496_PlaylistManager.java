/*
 * An IntentService that runs load, expand and save requests for a playlist one at a time on its
 * worker thread and reports each outcome through local broadcasts. A static shared playlist holds
 * the current playlist: a successful load or expand replaces it, and expand and save read it. Each
 * step writes its status both to a volatile field and to private shared preferences under
 * "STATUS", so the static queries can read the stored status from any context. A CANCEL intent is
 * caught in onStartCommand, which sets the cancelled flag and marks the active loader and expander
 * so the running work can stop.
 */
package com.soldaza.savvydev;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio596496_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and is visible to callers; it is replaced only
	 * after a successful load or expand.
	 */
	private static Playlist sharedPlaylist;

	/**
	 * Mirror of the last value written by setStatus; broadcastError and the not-loaded broadcast
	 * read it to report why a request ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread; once set, it is never cleared within an instance.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.Builder playlistExpander = null;
	private LocalBroadcastManager localBroadcastManager = null;

	public Audio596496_PlaylistManager() {
		super("Audio596496_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.soldaza.savvydev.Audio596496.PlaylistManager.";
	}

	/**
	 * Reads the stored status rather than the field, so it answers without a service instance; the
	 * stored value stays until the next setStatus call overwrites it.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; a stored string that is not an enum constant name
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.soldaza.savvydev.Audio596496.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				playlistStatus = PlaylistStatus.valueOf(
						prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return playlistStatus;
	}

	/**
	 * A null or empty file name is not rejected here; onHandleIntent turns it into ERROR_LOADING
	 * and an error broadcast.
	 */
	static Intent createLoadIntent(Context context, String fileName)  {
		Intent intent = new Intent("com.soldaza.savvydev.Audio596496.PlaylistManager.action.LOAD", null, context, Audio596496_PlaylistManager.class);
		intent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.FILENAME", fileName);
		// A zero max age turns off the age check in loadPlaylist; an intent without this extra
		// gets a day.
		intent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, or the loader was cancelled or
	 * failed; in those last two cases no status is written here, so it stays LOADING. The loader
	 * is kept in a field so onStartCommand and onDestroy can cancel it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		playlistLoader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request rather than from when reading finished.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, fileName);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// With a max age of a day and a file modified 90000000 ms ago, the age exceeds
					// the limit and the result is STALE with no playlist.
					long timeSinceLastModificationMs = currentTimeMillis - playlistLoader.lastModified;

					// a positive max age rejects files that are too old or dated in the future
					if (maxAgeMillisecs > 0 && (timeSinceLastModificationMs < 0 || timeSinceLastModificationMs > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent replaces the shared playlist
						// and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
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
	 * A null playlist or a null or empty file name skips writing and goes straight to ERROR_SAVING
	 * with an error broadcast; an IOException while saving ends the same way.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = false;

		if (playlist == null || fileName == null || "".equals(fileName)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Held in the field so that onDestroy, seeing status SAVING, leaves this loader alone
			// instead of cancelling a write.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}

		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * The field is updated first so broadcastError reports the new value; commit writes
	 * synchronously, so getStatus sees the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.soldaza.savvydev.Audio596496.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is the current field value, so callers must call setStatus first; file name
	 * and id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null) {
			intent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.FILENAME", fileName);
		}

		if (playlistId != null) {
			intent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every broadcast path has a manager to use.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Only a loader that is still loading or parsing is marked cancelled, and never while
		// saving.
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isLoading() || playlistLoader.isParsing()) {
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isExpanding() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.soldaza.savvydev.Audio596496.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.soldaza.savvydev.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.soldaza.savvydev.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// Cancellation is checked after loading returns, so a cancel wins even if a
					// playlist was produced, and the shared playlist is then left unchanged. An
					// expander left cancelled by an earlier EXPAND on this instance also counts.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before sending, so receivers that
							// call getCurrentPlaylist see the new one.
							Audio596496_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.FILENAME", fileName);
							broadcastIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached for STALE, NOT_FOUND, ERROR_LOADING, or a loader failure; the
						// STATUS extra tells receivers which.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.FILENAME", fileName);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.soldaza.savvydev.Audio596496.PlaylistManager.action.EXPAND".equals(action)) {
				// Status is set before the shared playlist is checked, so a missing playlist moves
				// from EXPANDING to ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio596496_PlaylistManager.getCurrentPlaylist();

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;
				// A missing extra yields id 0, which getStringArray cannot resolve, so it throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra("com.soldaza.savvydev.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.soldaza.savvydev.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.soldaza.savvydev.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.soldaza.savvydev.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String fileName = intent.getStringExtra("com.soldaza.savvydev.PlaylistManager.extra.FILENAME");

				// Only an empty name blocks saving. A null name passes, because "".equals(null) is
				// false, and with the flag set it reaches savePlaylist, which reports
				// ERROR_SAVING.
				boolean saveAfterExpanding =
						!"".equals(fileName) &&
								intent.getBooleanExtra("com.soldaza.savvydev.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expanded = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else if (playlist != null) {
					Resources resources = getResources();

					if (resources != null) {
						// The new playlist keeps the current id, title, description, artwork,
						// category and version, with tracks built from the four resource arrays.
						playlistExpander = new Playlist.Builder(playlist.id, playlist.title);

						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							playlistExpander.description = playlist.description;
							playlistExpander.artwork = playlist.artwork;
							playlistExpander.category = playlist.category;
							playlistExpander.version = playlist.version;
							expanded = playlistExpander
									.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// The expander is checked first, so a cancel during building reports
				// CANCELLED_EXPANDING even if build returned a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// The service is handed the expanded playlist, which also becomes the shared one.
					AudioService.onPlaylistExpanded(expanded);

					if (expanded != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.soldaza.savvydev.Audio596496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio596496_PlaylistManager.setCurrentPlaylist(expanded);
						broadcastIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}

					// Saving runs on the same worker thread after the expanded broadcast, so
					// PLAYLIST_EXPANDED always precedes PLAYLIST_SAVED or the save error.
					if (saveAfterExpanding) {
						savePlaylist(expanded, fileName);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.soldaza.savvydev.Audio596496.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again and reports an error if there is no shared
				// playlist yet.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio596496_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra("com.soldaza.savvydev.PlaylistManager.extra.FILENAME"));
			} else if ("com.soldaza.savvydev.Audio596496.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so this takes effect at once, even while the
		// worker thread is busy with an earlier intent.
		if (intent != null && "com.soldaza.savvydev.Audio596496.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Asks the service to stop; when it is destroyed, onDestroy runs its own cancellation
			// checks.
			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
