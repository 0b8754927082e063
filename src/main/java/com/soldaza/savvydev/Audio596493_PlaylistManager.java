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

/**
 * IntentService that handles loads, expansions and saves one at a time on a worker thread; a
 * cancel request bypasses the queue in onStartCommand.
 */
public class Audio596493_PlaylistManager extends IntentService {

	/**
	 * An action indicating that a playlist should be loaded from a file,
	 * unless it is older than the given maximum age.
	 */
	private static final String ACTION_LOAD = 
			"com.soldaza.savvydev.Audio596493.PlaylistManager.action.LOAD";
	
	
	/**
	 * An action indicating that the current playlist should be saved to a file.
	 */
	private static final String ACTION_SAVE = 
			"com.soldaza.savvydev.Audio596493.PlaylistManager.action.SAVE";
	
	
	/**
	 * An action indicating that the current playlist should be expanded with
	 * track data taken from string array resources.
	 */
	private static final String ACTION_EXPAND = 
			"com.soldaza.savvydev.Audio596493.PlaylistManager.action.EXPAND";
	
	
	/**
	 * An action indicating that the current operation (load, expand)
	 * should be cancelled.
	 */
	private static final String ACTION_CANCEL = 
			"com.soldaza.savvydev.Audio596493.PlaylistManager.action.CANCEL";
	
	
	private static final String EXTRA_FILENAME = 
			"com.soldaza.savvydev.PlaylistManager.extra.FILENAME";
    
	private static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.soldaza.savvydev.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = 
			"com.soldaza.savvydev.PlaylistManager.extra.FILES_RES_ID";
    
	private static final String EXTRA_TITLES_RES_ID = 
    		"com.soldaza.savvydev.PlaylistManager.extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.soldaza.savvydev.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.soldaza.savvydev.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.soldaza.savvydev.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID = 
			"com.soldaza.savvydev.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Name of the SharedPreferences file the status is stored in.
	 */
	private static final String PREFS_NAME = 
			"com.soldaza.savvydev.Audio596493.PlaylistManager";
	
	/**
	 * A key to store the status string.
	 */
	private static final String KEY_STATUS = "STATUS";
	
	
	private static final String BROADCAST_ERROR = 
    		"com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = 
    		"com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    		"com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = 
			"com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 
			"com.soldaza.savvydev.Audio596493.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	
	/**
	 * The last known status of PlaylistManager. Every change is also
	 * stored in SharedPreferences, see readStatus().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * This field is static, so it is shared across service instances and stays alive after the
	 * service is destroyed; getCurrentPlaylist and setCurrentPlaylist read and write it.
	 */
	private static Playlist currentPlaylist;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	
	/**
	 * Whether or not a cancel has been requested.
	 */
	private volatile boolean cancelRequested;
	
	private LocalBroadcastManager localBroadcastManager;

    public Audio596493_PlaylistManager() {
        super("Audio596493_PlaylistManager");
    }

    
    /**
     * Create an Intent that starts loading a playlist in this IntentService,
     * regardless of the age of the playlist file.
     * @see #loadPlaylist(String, long)
     * @param context A Context to use for the Intent.
     * @param filename The filename to load.
     * @return The Intent to start this service with.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD,
    			null, context, Audio596493_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 disables the staleness check; without this extra, onHandleIntent falls
    	// back to a day.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    }


    /**
     * Load the playlist. If the loader was cancelled or failed, null is returned.
     * If the maximum age is exceeded, the status is changed to STALE and null
     * is returned.
     * @param filename The filename to load.
     * @param maxAgeMillis The maximum amount of time since the playlist was
     * saved to disk that it can be loaded, in milliseconds; 0 or less means
     * no limit.
     * @return The loaded playlist, or null if not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;

    	// The loader is stored in a volatile field so that onStartCommand and onDestroy, which run
    	// on the main thread, can mark it as cancelled while load runs.
    	loader = new Playlist.PlaylistLoader();

    	if (loader != null) {

	    	try {
	    		// The time is captured before loading, so the file age is measured against the
	    		// moment the load started.
	    		long loadTimeMillis = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		// The loader may have been cancelled from onStartCommand() meanwhile
	    		if ( !loader.isCancelled() && !loader.hasFailed() ) {
	    			long fileAge = loadTimeMillis - loader.lastModified;
	    			
	    			// A negative age means the file timestamp is in the future; when a limit is
	    			// set, that case is treated as stale too.
	    			if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
	    				setStatus(PlaylistStatus.STALE);
	
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The status is set to FRESH before AudioService is notified.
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
     * Read (from SharedPreferences) the last status saved by this class.
     * @param context A context.
     * @return The last PlaylistStatus as saved in preferences, or UNKNOWN
     * if none is saved.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
        		PREFS_NAME, Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(KEY_STATUS)) {
        	// valueOf throws if the stored name does not match any PlaylistStatus constant.
        	status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, 
        			PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    
    public static String getActionPrefix() {
    	return "com.soldaza.savvydev.Audio596493.PlaylistManager.";
    }
    
    
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
    
    
    /**
     * Save the playlist. If the playlist or filename are null or the
     * filename is empty, this will be considered an error. The status
     * will be SAVING while saving is in progress. The status will be
     * changed to ERROR_SAVING if an error occurs.
     * @param playlist The playlist to save.
     * @param filename The filename to save to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	// An empty filename is rejected in the same way as a null one, and each case broadcasts an
    	// error with ERROR_SAVING.
    	if ( (playlist == null) || (filename == null) || "".equals(filename) ) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	} else {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
    				loader.save(this, filename);
    				// SAVED is recorded before the broadcast goes out, so receivers that call
    				// readStatus see the new state.
    				setStatus(PlaylistStatus.SAVED);
    				Intent playlistSavedIntent = new Intent();
    				playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    				playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
    				
    				localBroadcastManager.sendBroadcast(playlistSavedIntent);
				} catch (IOException e) {
					e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
				}
    		}
    	}
    }
    
    
    /**
     * Every status change is written to SharedPreferences with commit(), which is synchronous, so
     * the static is* checks from other components see it immediately.
     */
    private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// Store status in SharedPreferences:
		SharedPreferences preferences = this.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
    }
    
    private void broadcastError(String filename, String playlistId) {
		// This Intent is used to broadcast a signal.
		Intent broadcastErrorIntent = new Intent();
		broadcastErrorIntent.setAction(BROADCAST_ERROR);
		broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status sent with the broadcast is the one set just before this call, so setStatus
		// must always come first.
		broadcastErrorIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.STATUS", status.name());
		
		if ( filename != null )
			broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
		
		if ( playlistId != null )
			broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		localBroadcastManager.sendBroadcast(broadcastErrorIntent);
    }


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
    /**
     * Convenience method if you need to check if the PlaylistManager is
     * currently loading a playlist.
     * @return True if the status as saved in SharedPreferences is
     * LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || 
    			status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Convenience method if you need to check if the PlaylistManager is
     * currently expanding a playlist.
     * @return True if the status as saved in SharedPreferences is
     * EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    
    /**
     * Convenience method if you need to check if the PlaylistManager is
     * currently saving or expanding a playlist.
     * @return True if the status as saved in SharedPreferences is
     * SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.SAVING || 
    			status == PlaylistStatus.EXPANDING);
    }
    
    
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not cut short when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && 
				loader != null && (loader.isLoading() || loader.isParsing())) {
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isExpanding())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
    		
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// This default of a day applies only when the extra is absent; createLoadIntent
            	// always passes 0.
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            			DateUtils.DAY_IN_MILLIS);
            	
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		
            	} else {
    				Playlist playlist = loadPlaylist(filename, maxAge);
    				
					// Handle cancel request:
					if (cancelRequested ||
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
			    		setStatus(PlaylistStatus.CANCELLED_LOADING);
			    		broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
		    				playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		    				playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    				
		    				localBroadcastManager.sendBroadcast(playlistLoadedIntent);
						}
						
					} else {
						Intent notloadedIntent = new Intent();
						notloadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status extra tells receivers why nothing loaded, for example STALE
						// or NOT_FOUND.
						notloadedIntent.putExtra("com.soldaza.savvydev.PlaylistManager.extra.STATUS", status.name());
						notloadedIntent.putExtra(EXTRA_FILENAME, filename);

						localBroadcastManager.sendBroadcast(notloadedIntent);
					}
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
            	// The playlist is read once into a local variable, so a concurrent
            	// setCurrentPlaylist cannot change the playlist partway through the expansion.
            	Playlist originalPlaylist = currentPlaylist;
            	
            	if (originalPlaylist != null) {
            		String originalPlaylistId = originalPlaylist.id;
	        		int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename passes this check, and savePlaylist then turns it into
	        		// ERROR_SAVING.
	        		boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
					Playlist expanded = null;

					// Handle pre-expansion cancel request:
					if (cancelRequested) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expanded playlist keeps the original id and title, so receivers
							// can match it to the original.
							expander = new Playlist.Builder(originalPlaylist.id, originalPlaylist.title);
							if (expander != null) {
								// A resource id of 0 from a missing extra makes getStringArray
								// throw Resources.NotFoundException.
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] track_types = resources.getStringArray(track_types_res_id);
								
								// Carry over the original playlist's properties:
								expander.creator = originalPlaylist.creator;
								expander.version = originalPlaylist.version;
								expander.description = originalPlaylist.description;
								expander.location = originalPlaylist.location;
								expanded = expander.addTracks(files, titles, descriptions, track_types).build();
							}
						}
					}
					
					// Handle POST-expansion cancel request:
					if (expander != null && expander.isCancelled()) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, originalPlaylistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is handed the expanded playlist before currentPlaylist is
						// replaced.
						AudioService.onPlaylistExpanded(expanded);
						
						if (expanded != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
		    				playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		    				
		    				localBroadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						
						// The save happens only after the expanded broadcast, and the saved
						// playlist is the expanded one.
						if (saveAfter)
							savePlaylist(expanded, filename);
					} else if (!cancelRequested) {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, originalPlaylistId);
					}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again, so this early call only marks the state before
            	// the filename is read.
            	setStatus(PlaylistStatus.SAVING);
            	
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	
            	// savePlaylist will check for null values:
				savePlaylist(currentPlaylist, filename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
				// See onStartCommand();
			}
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent can reach this method when the system redelivers or restarts the service,
        // so an empty action is used.
        final String action = (intent == null) ? 
        		"" : intent.getAction();

    	// Handle cancel action right away without waiting for IntentService
    	// to loop through its queued actions:
        if (ACTION_CANCEL.equals(action)) {
    		// The flag is never reset, so for the rest of this instance's life every later load
    		// reports cancelled and every later expansion skips its work.
    		cancelRequested = true;

    		// Attempt to immediately stop any running loader operation:
    		if (loader != null) {
    			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}

    		// Attempt to immediately stop any running expand operation:
    		if (expander != null) {
    			expander.cancel();
    		}
    		
    		// stopSelf lets the service end once the queued intents have been handled; onDestroy
    		// then cancels any loader or expander that is still running.
    		stopSelf();
    	}

        // The cancel intent is still passed to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
