/*
 * Runs playlist work on the IntentService worker thread. LOAD, EXPAND and SAVE intents each run
 * here, and CANCEL is caught early in onStartCommand on the main thread while a job may still be
 * running. Every step records a PlaylistStatus both in the volatile status field and, under the
 * key "STATUS", in private SharedPreferences, so the static helpers can report progress to callers
 * that hold no service reference. Results go out as local broadcasts. The static currentPlaylist
 * holds the last loaded or expanded playlist, which later EXPAND and SAVE intents act on.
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

public class Audio592632_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel a running job.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Mirrors the persisted status; sendErrorBroadcast and the not-loaded broadcast read this
	 * field, so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Set only by a CANCEL intent. Nothing in the class clears it, so it stays set for the life of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives the service instance that is stopped between intents and is shared
	 * with the static accessors.
	 */
	private static Playlist currentPlaylist;
	
	public Audio592632_PlaylistManager() {
		super("Audio592632_PlaylistManager");
	}

	/**
	 * The max age of 0 disables the age check in loadPlaylistFile. A LOAD intent built without
	 * this extra defaults to one day in onHandleIntent.
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent result = new Intent("com.examplestudio.audio.Audio592632.PlaylistManager.action.LOAD", null, context, Audio592632_PlaylistManager.class);
		result.putExtra("com.examplestudio.audio.PlaylistManager.extra.FILENAME", filename);
		result.putExtra("com.examplestudio.audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Loads a playlist file, synchronously.
	 * 
	 * @param filename Name of the file to load.
	 * @param maxAgeMillis Maximum allowed age of the file.
	 * @return the loaded Playlist, null if it cannot be loaded.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		Playlist result = null;
		// Kept in the field rather than a local so that a CANCEL arriving mid-read can flag this
		// loader.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read, so the file's age is measured from when loading began.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				// A cancelled read leaves status unchanged (LOADING, as set by onHandleIntent),
				// a failed one sets ERROR_LOADING; both return null.
				if (!(loader.isCancelled() || loader.hasFailed())) { // loaded
					// Example: with maxAgeMillis 86,400,000 (one day) and a file stamped 25 hours
					// earlier, fileAge is 90,000,000, which gives STALE and a null result. A
					// negative age is also treated as stale when a maximum is set.
					long fileAge = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent decides whether to
						// broadcast PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Reads saved playlist status from context.
	 * 
	 * @param contextWrapper ContextWrapper from which to get status.
	 * @return current PlaylistStatus value.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Returns UNKNOWN when no status has been saved yet. Stored strings come from name() in
		// saveStatus, so valueOf maps them back; a string naming no constant would make valueOf
		// throw.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.examplestudio.audio.Audio592632.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * These checks read the persisted status, not a live service, so they reflect the last step
	 * written by setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The action and broadcast names begin with this prefix; the extra keys use a different prefix
	 * without the number.
	 */
	public static String getPrefix() {
		return "com.examplestudio.audio.Audio592632.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus("STATUS", value);
	}
	
	private void saveStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.examplestudio.audio.Audio592632.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			if (e != null) {
				e.putString(name, value.name());
				e.commit();
			}
		}
	}
	
	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast, without creating a loader.
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		boolean error = (aPlaylist == null || aFilename == null || "".equals(aFilename));
		if (!error) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader in the field. onDestroy leaves it alone while status is
			// SAVING.
			loader = new Playlist.PlaylistLoader(aPlaylist);
			if (loader != null) {
				try {
					loader.save(this, aFilename);
					setStatus(PlaylistStatus.SAVED);
					sendSavedBroadcast(aFilename);
				} catch (IOException ioe) {
					ioe.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			// The status is set first because sendErrorBroadcast copies the status field into its
			// STATUS extra.
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(aFilename, null);
		}
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent i = new Intent();
		i.setAction("com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT); 
		i.putExtra("com.examplestudio.audio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * STATUS always carries the current field value; FILENAME and PLAYLIST_ID are added only when
	 * they are non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.examplestudio.audio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.examplestudio.audio.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.examplestudio.audio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
        broadcastManager.sendBroadcast(i);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so the broadcast methods can rely on this
		// manager being set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish, but a pending or running load is flagged as
		// cancelled. A pending or running expansion is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.examplestudio.audio.Audio592632.PlaylistManager.action.LOAD".equals(action)) {
				// Set before the filename check, so a missing filename still passes through
				// LOADING before ending in ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.examplestudio.audio.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.examplestudio.audio.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
					// Cancellation overrides success: even if loadPlaylistFile returned a playlist
					// and set FRESH, a cancel flag seen here yields CANCELLED_LOADING and no
					// PLAYLIST_LOADED broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction("com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// Becomes the playlist that later EXPAND and SAVE intents use. The
								// broadcast carries only its id, so receivers fetch the object
								// through getCurrentPlaylist.
								currentPlaylist = playlist;
								i.putExtra("com.examplestudio.audio.PlaylistManager.extra.FILENAME", filename);
								i.putExtra("com.examplestudio.audio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						        broadcastManager.sendBroadcast(i);
							}
						} else {
							Intent i = new Intent();
							i.setAction("com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylistFile.
							i.putExtra("com.examplestudio.audio.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.examplestudio.audio.PlaylistManager.extra.FILENAME", filename);
					        broadcastManager.sendBroadcast(i);
						}
					}
				} else {
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				}
	        } else if ("com.examplestudio.audio.Audio592632.PlaylistManager.action.EXPAND".equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// Keeps the pre-expansion playlist for the cancelled error broadcast.
	        	final Playlist original = currentPlaylist;
	        	Playlist playlist = original;
	        	String playlistId = null;
	        	if (playlist != null) {
	        		playlistId = playlist.id;
		        	// Callers must supply all four resource ids. A missing one reads as 0, and
		        	// getStringArray then throws Resources.NotFoundException.
		        	int fileNamesResId = intent.getIntExtra("com.examplestudio.audio.PlaylistManager.extra.FILES_RES_ID", 0);
		        	int trackTitlesResId = intent.getIntExtra("com.examplestudio.audio.PlaylistManager.extra.TITLES_RES_ID", 0);
		        	int trackDescriptionsResId = intent.getIntExtra("com.examplestudio.audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		        	int trackTypesResId = intent.getIntExtra("com.examplestudio.audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		        	String filename = intent.getStringExtra("com.examplestudio.audio.PlaylistManager.extra.FILENAME");
		        	// A null filename passes this test because "".equals(null) is false.
		        	// savePlaylist then rejects it with ERROR_SAVING.
		        	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.examplestudio.audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
		        	// Cancellation is checked once before the build. After that, only the
		        	// expander's own flag can stop it.
		        	if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	sendErrorBroadcast(null, original.id);
			        	return;
	        		} else {
		        		if (playlist != null) {
		        			Resources r = getResources();
		        			if (r != null) {
				        		// Stored in the field so a CANCEL can stop it during addTracks or
				        		// build. The original playlist's metadata is copied onto it below.
				        		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				        		if (expander != null) {
				            		String[] fileNames = r.getStringArray(fileNamesResId);
				            		String[] trackTitles = r.getStringArray(trackTitlesResId);
				            		String[] trackDescriptions = r.getStringArray(trackDescriptionsResId);
				            		String[] trackTypes = r.getStringArray(trackTypesResId);
				            		expander.description = playlist.description;
				            		expander.author = playlist.author;
				        			expander.category = playlist.category;
				        			expander.coverImage = playlist.coverImage;
				        			expander.ownerClassName = playlist.ownerClassName;
				            		playlist = expander.addTracks(fileNames, trackTitles, trackDescriptions, trackTypes).build();
				            	} else {
				            		playlist = null;
				            	}
		        			} else {
		        				playlist = null;
		        			}
		        		}
		        	}
	        		
	        		// A build that was cancelled reports the id of the pre-expansion playlist,
	        		// which was captured before expanding.
	        		if (expander != null && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	sendErrorBroadcast(null, playlistId);
	            	} else if (playlist != null) {
	            		// Order: the status, then AudioService, then currentPlaylist and the
	            		// broadcast, then the optional save, which moves the status on to SAVING
	            		// and then SAVED or ERROR_SAVING.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		AudioService.onPlaylistExpanded(playlist);
		        		if (playlist != null) {
		    		    	Intent i = new Intent();
		    		    	i.setAction("com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    		    	i.addCategory(Intent.CATEGORY_DEFAULT);
		    		    	currentPlaylist = playlist;
		    		    	i.putExtra("com.examplestudio.audio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    		    	broadcastManager.sendBroadcast(i);
		    		    }
		        		if (saveAfterExpanding) {
		        			savePlaylist(playlist, filename);
		        		}
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	sendErrorBroadcast(null, playlistId);
	                }
	        	} else {
	        		// With no current playlist there is nothing to expand, so the error carries
	        		// neither a filename nor an id.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	sendErrorBroadcast(null, null);
	        	}
	        } else if ("com.examplestudio.audio.Audio592632.PlaylistManager.action.SAVE".equals(action)) {
	        	setStatus(PlaylistStatus.SAVING);
	        	// Saves whatever currentPlaylist holds; if nothing has been loaded or expanded
	        	// yet, this ends in ERROR_SAVING.
	        	savePlaylist(currentPlaylist, intent.getStringExtra("com.examplestudio.audio.PlaylistManager.extra.FILENAME"));
	        } else if ("com.examplestudio.audio.Audio592632.PlaylistManager.action.CANCEL".equals(action)) {
	        	 // noop
	        }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.examplestudio.audio.Audio592632.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Asks for the service to stop, which leads to onDestroy cancelling any loader or
				// expander that is still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
