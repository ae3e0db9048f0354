/*
 * Runs playlist work one request at a time on the service's worker thread: loading a saved
 * playlist from a file, expanding the current playlist with tracks read from string-array
 * resources, and saving a playlist to a file. Each request intent sets a status that is kept in a
 * field and also written to shared preferences, so other components can poll it through readStatus
 * and the is... helpers. Outcomes go out as local broadcasts carrying the filename, playlist id or
 * status name. The loaded or expanded playlist is held in a static field shared by all instances.
 * Cancel intents are acted on in onStartCommand, so they can flag a loader or expander that is
 * already running.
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

public class Audio592636_PlaylistManager extends IntentService {
	
	/**
	 * The simple class name is passed to IntentService, which uses it to name the worker thread.
	 */
	public Audio592636_PlaylistManager() {
		super(Audio592636_PlaylistManager.class.getSimpleName());
	}
	
	public static String getActionPrefix() {
		return "com.example.player.Audio592636.PlaylistManager.";
	}
	
	private static final String ACTION_PREFIX = getActionPrefix();
	// Extras use a prefix without the app-specific part
	private static final String EXTRA_PREFIX = "com.example.player.PlaylistManager.";
	public static final String
		ACTION_LOAD =		ACTION_PREFIX+"action.LOAD",
		ACTION_EXPAND =		ACTION_PREFIX+"action.EXPAND",
		ACTION_SAVE =		ACTION_PREFIX+"action.SAVE",
		ACTION_CANCEL =		ACTION_PREFIX+"action.CANCEL",
		
		ACTION_PLAYLIST_SAVED =			ACTION_PREFIX+"broadcast.PLAYLIST_SAVED",
		ACTION_PLAYLIST_LOADED =		ACTION_PREFIX+"broadcast.PLAYLIST_LOADED",
		ACTION_PLAYLIST_NOT_LOADED =	ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED",
		ACTION_PLAYLIST_EXPANDED =		ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED",
		ACTION_ERROR =					ACTION_PREFIX+"broadcast.ERROR",
	
		EXTRA_FILENAME =		EXTRA_PREFIX+"extra.FILENAME",
		EXTRA_MAX_AGE_MSEC =	EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS =			EXTRA_PREFIX+"extra.STATUS",
		EXTRA_FILES_RES_ID =	EXTRA_PREFIX+"extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID =	EXTRA_PREFIX+"extra.TITLES_RES_ID",
		EXTRA_DESCS_RES_ID =	EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID",
		EXTRA_PLAYLIST_ID =		EXTRA_PREFIX+"extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING=EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * These name the private preferences file and the key under which setStatus stores the last
	 * status name.
	 */
	private static final String
		PREFS_FILE_NAME = "com.bridetix.apps.Audio592636.PlaylistManager",
		LAST_STATUS ="STATUS";
	
	private LocalBroadcastManager broadcaster; // Broadcasts loaded, expanded, saved and error events
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or set them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so the playlist outlives any one service instance and can be read through
	 * getCurrentPlaylist by other code in the package.
	 */
	private static Playlist currentPlaylist;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is skipped while saving because savePlaylist reuses the loader field to write
		// the file. Marking it cancelled would interrupt the save.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		
		String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the maximum age defaults to one day. A value of 0 or less
			// turns off the age check in loadPlaylist, which is what buildLoadIntent sends.
			long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MSEC, DateUtils.DAY_IN_MILLIS);	// Default to 1 day
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist aPlaylist = loadPlaylist(filename, maxAgeMillis);
			
			// This check runs after loading because a cancel can arrive through onStartCommand
			// while loadPlaylist is still working. The check looks at the service flag and at both
			// workers' own state.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if(aPlaylist != null) {
				onLoadFinished(aPlaylist, filename);
			} else
				onLoadError(filename);
		
		} else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist templatePlaylist = getCurrentPlaylist();
			if(templatePlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// templatePlaylist cannot be null here because of the return above, so
			// previousPlaylistId is always the template's id.
			String previousPlaylistId = templatePlaylist != null ? templatePlaylist.id : null;
			Playlist newPlaylist = null;
			
			// Each resource id defaults to 0 when its extra is missing.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Example: with a null filename and the flag set to true, the result is true, but
			// savePlaylist then rejects the null name and broadcasts ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) &&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			if(cancelled) {
				// - Cancelled
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templatePlaylist != null ? templatePlaylist.id : null);
				return;
			} else if (templatePlaylist != null) {
				Resources resources = getResources();
				if(resources != null) {
					// The expander is stored in the field rather than a local, so onStartCommand
					// and onDestroy can cancel it while build is running.
					expander = new Playlist.PlaylistExpander(
							templatePlaylist.id, templatePlaylist.name);
					if(expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypesStr = resources.getStringArray(trackTypesResId);
						// These lines copy the template's base path, defaults and owner, so the
						// new tracks inherit them and the result keeps the template's id and name.
						expander.basePath = templatePlaylist.basePath;
						expander.defaultDescription = templatePlaylist.defaultDescription;
						expander.defaultTitle = templatePlaylist.defaultTitle;
						expander.defaultTrackType = templatePlaylist.defaultTrackType;
						expander.ownerClassName = templatePlaylist.ownerClassName;
						newPlaylist = expander
								.addTracks(files, titles, descriptions, trackTypesStr)
								.build();
					}
				}
			}
			
			// A cancel that arrives during addTracks or build is detected here. The template's id
			// is reported rather than any partly built playlist.
			if(expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, previousPlaylistId);
				return;
			}
			if(newPlaylist != null) {
				// onExpandFinished makes newPlaylist the current playlist first. The save then
				// writes that same expanded playlist.
				onExpandFinished(templatePlaylist, newPlaylist);
				if(saveAfterExpanding)
					savePlaylist(newPlaylist, filename);
			} else {
				onExpandError(previousPlaylistId);
			}
			
		} else if(ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// This saves the static current playlist. If none has been loaded or expanded,
			// savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			
		} else if(ACTION_CANCEL.equals(action)) {
			// Do nothing: cancel is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
			// This runs on the main thread before super queues the intent. The flags therefore
			// reach a loader or expander that is busy on the worker thread. The queued cancel
			// intent itself is then ignored by onHandleIntent.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null when loading is cancelled, fails, or finds a stale, missing or unreadable file.
	 * Each case except cancellation first sets the status that onLoadError later broadcasts. After
	 * a cancel the status stays LOADING until the caller sets CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist aPlaylist = null;
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(loader.isCancelled() || loader.hasFailed())
					return aPlaylist;
				
				// The time is taken before load, so loading time does not count toward the age.
				// Example: maxAgeMillis is 86,400,000 and the file is two days old, giving an age
				// of 172,800,000. That exceeds the limit, so the status becomes STALE and the
				// method returns null.
				long age = now - loader.timestamp;
				if(maxAgeMillis > 0 && (age <0 /* Oops, created in the future */ || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return aPlaylist; // Too old: return null
				}
				aPlaylist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onLoadFinished makes it the
				// current one.
				AudioService.onPlaylistLoaded(aPlaylist);
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return aPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist aPlaylist) {
		Audio592636_PlaylistManager.currentPlaylist = aPlaylist;
	}
	
	/**
	 * Every path that does not return early ends at ERROR_SAVING: a null playlist, a null or empty
	 * filename, or an IOException from save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist to be written. It is stored in the shared field, where
			// onDestroy checks it against the SAVING status.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void onLoadFinished(Playlist aPlaylist, String filename) {
		if(aPlaylist != null) {
			if(aPlaylist != null) {
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_LOADED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The current playlist is set before the broadcast, so receivers that call
				// getCurrentPlaylist get the one just loaded.
				setCurrentPlaylist(aPlaylist);
				intent.putExtra(EXTRA_FILENAME, filename);
				intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
				broadcaster.sendBroadcast(intent);
			}
		}
	}
	
	private void onLoadError(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers why loading failed, for example STALE, NOT_FOUND or
		// ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void onExpandError(String previousPlaylistId) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null, previousPlaylistId);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every change is also persisted, because readStatus gets the status from preferences
		// rather than from this instance.
		storeStatus(LAST_STATUS, status);
	}
	
	private void storeStatus(String key, PlaylistStatus state) {
		SharedPreferences preferences = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, state.name());
				// commit writes synchronously, so a readStatus call made right after it sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status set just before this call identifies which operation failed or was cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	private void onExpandFinished(Playlist previousPlaylist, Playlist newPlaylist) {
		if(newPlaylist != null) {
			setStatus(PlaylistStatus.EXPANDED);
			// Receives the expanded playlist, called before it replaces currentPlaylist.
			AudioService.onPlaylistExpanded(newPlaylist);
			if(newPlaylist != null) {
				Intent intent = new Intent();
				intent.setAction(ACTION_PLAYLIST_EXPANDED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				// The new playlist becomes current before the broadcast, so receivers see it.
				setCurrentPlaylist(newPlaylist);
				intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
				broadcaster.sendBroadcast(intent);
			}
		}
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN until any status has been stored, for example before the first request has
	 * been handled.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(LAST_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(LAST_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * This is an explicit load intent for this service. A maximum age of 0 makes loadPlaylist
	 * accept the file however old it is.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context,  Audio592636_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MSEC, 0L);
		return intent;
	}
}
