/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can poll progress through
 * the static readStatus helpers. A successful load or expand stores the result in the static
 * loadedPlaylist; expand and save start from that static value. Cancel requests arrive on the main
 * thread in onStartCommand and only set flags, which the worker checks once a step returns. The
 * broadcasts carry the status name, so the status must be set before broadcasting.
 */
package com.bridetix.apps;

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

/******************************************************************************
 * Manages asynchronously loading, expanding and saving playlists.
 *
 */
public class Audio592614_PlaylistManager extends IntentService {
		
	/**
	 * Written by the worker thread and read by onDestroy and the broadcast helpers; volatile so
	 * those reads see the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for every load and save, so a cancel from the main thread reaches whichever loader
	 * is current.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set in onCreate; every broadcast helper uses it without a null check.
	 */
	private LocalBroadcastManager broadcastManager;

	private static final String ACTION_LOAD = "com.bridetix.apps.Audio592614.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.bridetix.apps.Audio592614.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.bridetix.apps.Audio592614.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.bridetix.apps.Audio592614.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.bridetix.apps.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.bridetix.apps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.bridetix.apps.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.bridetix.apps.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.bridetix.apps.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bridetix.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.bridetix.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bridetix.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Public so that receivers can read the playlist id from loaded, expanded and error
	 * broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.bridetix.apps.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PREFS_NAME = "com.bridetix.apps.Audio592614.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Broadcast actions share the prefix returned by getPrefix; the EXTRA_ keys use a different
	 * prefix.
	 */
	private static final String actionLoadedPlaylist = 
			"com.bridetix.apps.Audio592614.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String actionNotLoadedPlaylist = 
			"com.bridetix.apps.Audio592614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String actionSavedPlaylist =
			"com.bridetix.apps.Audio592614.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String actionExpandedPlaylist =
			"com.bridetix.apps.Audio592614.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String actionErrorPlaylist =
			"com.bridetix.apps.Audio592614.PlaylistManager.broadcast.ERROR";
			
    /**
     * Static, so it is shared by every instance of the service and outlives a destroyed instance
     * while the process lives. It is assigned by the broadcast helpers and setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
	/**
	 * Set on the main thread by a cancel intent; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	
	public Audio592614_PlaylistManager() {
		super("Audio592614_PlaylistManager");
	}
	
    public static String getPrefix() {
    	return "com.bridetix.apps.Audio592614.PlaylistManager.";
    }
    
	//
	// status
	//
    
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
		// Falls back to UNKNOWN when no status has been stored yet. valueOf throws
		// IllegalArgumentException for a string that is not a constant name, but setStatus only
		// ever stores name() values.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name()));
		return status;
    }   
    
    static boolean isLoading (ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	// EXPANDING counts as loading here, and isSaving below also counts it, because an expand
    	// may end with a save.
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding (ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving (ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Every status change goes through here so that the field and the stored preference stay in
     * step.
     */
    private void setStatus (PlaylistStatus newStatus) {
    	status = newStatus;
    	saveStatus(PREF_STATUS, status);
    }

    private void saveStatus (String key, PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, newStatus.name());
		// commit writes synchronously on the worker thread; its boolean result is ignored.
		editor.commit();
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * Creates an intent that makes this service load a playlist
     * 
     * @param context
     * @param filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, 
        		context, Audio592614_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist. Intents that lack this
        // extra default to one day instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
	
	//
	// service lifecycle
	//
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() 
	{
		// A running load is marked cancelled, but a save in progress is left alone; the expander
		// is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) { 
	            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because onHandleIntent would only see it
			// after the queued work ends. The intent is still handed to super, and onHandleIntent
			// then matches no branch for it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
	        }    
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	//
	// service worker thread
	//
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename check so that the error broadcast reports ERROR_LOADING
				// rather than an older status.
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(
                		EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after loadPlaylist returns, so CANCELLED_LOADING replaces the
                // ERROR_LOADING that loadPlaylist sets for a cancelled loader.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                		(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
                }
                if (playlist != null) {
                	broadcastPlaylist(filename, playlist);
                } else {
                	// Reached for STALE, NOT_FOUND or ERROR_LOADING (also an aborted load). The status
                	// extra tells these cases apart.
                	broadcastNotLoaded(filename);
                }
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a concurrent change to the static field cannot swap the
				// playlist partway through the expand.
				Playlist currentPlaylist = loadedPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = currentPlaylist.id;
				Playlist expandedPlaylist = null;
				// All four extras must name string-array resources. A missing extra gives 0, and
				// getStringArray(0) throws Resources.NotFoundException, which this method does not
				// catch.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving is requested only when the filename is not empty. A null filename passes
				// this test, because !"".equals(null) is true, and savePlaylist then rejects it
				// with ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) ? 
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				} else if (currentPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id, currentPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = currentPlaylist.description;
							expander.author = currentPlaylist.author;
							expander.source = currentPlaylist.source;
							expander.date = currentPlaylist.date;
							expander.ownerClassName = currentPlaylist.ownerClassName;
							// The expander copies the metadata of the loaded playlist, adds the
							// tracks from the four arrays, and build() returns the expanded
							// playlist.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Catches a cancel that reached the expander while it was building.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;					
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast. broadcastPlaylistExpanded then
					// replaces loadedPlaylist with the expanded playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastPlaylistExpanded(expandedPlaylist);
					// Runs after EXPANDED is set, so savePlaylist moves the status on to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						savePlaylist(expandedPlaylist, filename);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last load or expand stored; a null playlist ends in
				// ERROR_SAVING.
				Playlist currentPlaylist = loadedPlaylist;
                final String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filenameToSave);
			}
		}
    }
	
	//
	// helper methods
	//
	
	private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured from the start of the request.
				long time = System.currentTimeMillis();
				loader.load(this, path);
				if (loader.isCancelled() || loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				// Example: time 1,000,000 and timestamp 900,000 give an age of 100,000 ms, which
				// is fresh against a one-day limit of 86,400,000. A negative age, meaning a
				// timestamp later than now, also counts as stale.
				long playlistAgeMillisecs = time - loader.timestamp;
				if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || 
						playlistAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					// A stale file is never read, so the caller gets null and broadcasts
					// not-loaded with status STALE.
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}	
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
        // The new loader replaces the field, and onDestroy skips cancelling it while the status is
        // SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

    /**
     * Notify interested parties if loading fails
     * 
     * @param filename
     */
    private void broadcastNotLoaded (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(actionNotLoadedPlaylist);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Notify interested parties if loading succeeds
     * 
     * @param filename
     * @param playlist
     */
    private void broadcastPlaylist (String filename, Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(actionLoadedPlaylist);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // loadedPlaylist is set before sending, so receivers that call getLoadedPlaylist get
            // the playlist that was just announced.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Notify interested parties on playlist expansion
     * 
     * @param playlist on expansion
     */
    private void broadcastPlaylistExpanded (Playlist playlist)
    {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(actionExpandedPlaylist);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    /**
     * Notify interested parties playlist save
     * 
     * @param filename
     */
    private void broadcastSaved (String filename)
    {
        Intent intent = new Intent();
        intent.setAction(actionSavedPlaylist);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Notify interested parties if playlist loading, expanding or saving fails
     * 
     * @param filename
     */
    private void broadcastError (String filename, String currentPlaylistId)
    {
        Intent intent = new Intent();
        intent.setAction(actionErrorPlaylist);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the current status, so callers must call setStatus before calling this method.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (currentPlaylistId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        broadcastManager.sendBroadcast(intent);
    }
    
}
