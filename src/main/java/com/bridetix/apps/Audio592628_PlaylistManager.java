/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action to
 * loadPlaylist, savePlaylist or an inline expand step, and records each outcome through setStatus.
 * setStatus keeps the status in a volatile field and also commits it to SharedPreferences, so the
 * static readStatus helpers can answer without an instance. Successful loads and expansions
 * replace the static currentPlaylist, which the expand and save actions then read. Cancellation
 * skips the queue: onStartCommand sets the cancelled flag, marks the live loader and expander
 * directly and stops the service.
 */
package com.bridetix.apps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.bridetix.apps.Playlist.PlaylistExpander;
import com.bridetix.apps.Playlist.PlaylistLoader;
import com.bridetix.apps.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio592628_PlaylistManager extends IntentService {
	/**
	 * Static, so it is shared across instances and threads: written after a successful load or
	 * expand and by setCurrentPlaylist, read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * This field and the three below are volatile because the worker thread writes them while
	 * onStartCommand and onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never cleared, so once set, later loads and
	 * expands in this instance that pass their input checks end as cancelled.
	 */
	private volatile boolean cancelled;

	public static final String ACTION_LOAD = "com.bridetix.apps.Audio592628.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.bridetix.apps.Audio592628.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.bridetix.apps.Audio592628.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.bridetix.apps.Audio592628.PlaylistManager.action.CANCEL";
	public static final String BROADCAST_ERROR = "com.bridetix.apps.Audio592628.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.bridetix.apps.Audio592628.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.bridetix.apps.Audio592628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.bridetix.apps.Audio592628.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.bridetix.apps.Audio592628.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, so getActionPrefix does not
	 * match them.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.bridetix.apps.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.bridetix.apps.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.bridetix.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.bridetix.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.bridetix.apps.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.bridetix.apps.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.bridetix.apps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.bridetix.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.bridetix.apps.PlaylistManager.extra.STATUS";

	/**
	 * readStatus and saveStatus must use this same file and STATUS_KEY for the persisted status to
	 * round-trip.
	 */
	private static final String SHARED_PREFERENCES_FILENAME = "com.example.audioapp.Audio592628.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";

	public Audio592628_PlaylistManager() {
		// The name passed to super names the IntentService worker thread.
		super("Audio592628_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(
			Context context,
			String filename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Audio592628_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means no age limit in loadPlaylist; an intent without this extra gets the
		// one-day default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE
		);
		if(null!=prefs && prefs.contains(STATUS_KEY)) {
			// saveStatus stores value.name(), so valueOf turns it back into the same constant.
			ret = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return ret;
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string.
	 */
	public static String getActionPrefix() {
		return "com.bridetix.apps.Audio592628.PlaylistManager.";
	}

	static void setCurrentPlaylist(
			Playlist playlist
	) {
		currentPlaylist = playlist;
	}

	private Playlist loadPlaylist(
			String filename,
			long maxAge
	) {
		// Kept in the field rather than a local, so onStartCommand and onDestroy can mark this
		// load as cancelled while it runs.
		playlistLoader = new PlaylistLoader();
		Playlist playlist = null;

		if(null!=playlistLoader) {
			// FileNotFoundException is caught ahead of IOException, its superclass, so a missing
			// file reports NOT_FOUND rather than ERROR_LOADING.
			try {
				// Captured before load, so the age is measured from when the load started; a
				// loader timestamp later than this gives a negative age and STALE.
				long now = System.currentTimeMillis();
				playlistLoader.load(
						this, filename
				);

				// If the loader was cancelled without failing, no branch sets a status: it stays
				// LOADING, null is returned, and onHandleIntent then sees isCancelled and records
				// CANCELLED_LOADING.
				if(!playlistLoader.isCancelled() &&
						!playlistLoader.hasFailed()) {
					long playlistAge = now - playlistLoader.timestamp;

					// A maxAge of 0 or less disables the age check; a stale playlist is never read
					// and null is returned.
					if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				};
			}
			catch (FileNotFoundException e) {
				// File not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		};

		return playlist;
	}

	private void savePlaylist(
			Playlist playlist,
			String filename) {
		// Stays false on bad arguments or an IOException, and either way the method ends with
		// ERROR_SAVING and an error broadcast.
		boolean success = false;

		if(null!=playlist && null!=filename && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			// Replaces the field with a loader wrapping this playlist; onDestroy leaves it alone
			// while status is SAVING.
			playlistLoader = new PlaylistLoader(playlist);

			if(null!=playlistLoader) {
				try {
					playlistLoader.save(
							this, filename);
					success = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		};

		if(!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Both writes are needed: the field feeds broadcastError and the NOT_LOADED extra, the
	 * preference feeds readStatus. Callers must set the status before broadcasting, because
	 * broadcastError copies the field.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	private void broadcastError(
			String filename,
			String playlistId) {
		// Carries the current status name, so a receiver can tell which step failed; filename and
		// id are added only when non-null.
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null!=filename)
			intent.putExtra(EXTRA_FILENAME, filename);
		if(null!=playlistId)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}


	/**
	 * These helpers read the committed preference, not the field, so they need only a
	 * ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return( PlaylistStatus.EXPANDING == status );
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean ret = ( PlaylistStatus.LOADING == status );
		ret = ret || ( PlaylistStatus.EXPANDING == status );
		return ret;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		boolean ret = ( PlaylistStatus.SAVING == status );
		ret = ret || ( PlaylistStatus.EXPANDING == status );
		return ret;
	}

	private void saveStatus(
			String key,
			PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(
				SHARED_PREFERENCES_FILENAME, Context.MODE_PRIVATE
		);
		if(null!=prefs) {
			Editor editor = prefs.edit();
			if(null!=editor) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus after setStatus returns sees the
				// new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled, since every broadcast path uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled; otherwise a loader that is loading or saving is
		// marked CANCELLED by setting its state directly.
		if(PlaylistStatus.SAVING != status) {
			if(null!=playlistLoader) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
			}
		}
		if( null!=playlistExpander &&
				(playlistExpander.isPending() ||
						playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is committed first, so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000*60*60*24 = 86,400,000 ms, one day. Example: a timestamp two
				// hours old gives an age of 7,200,000 ms, within the limit, so the playlist is
				// read and marked FRESH.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

				if(null!=filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Any of three signals counts as cancellation: the flag from onStartCommand, a
					// cancelled loader, or an expander left cancelled by an earlier expand in this
					// instance.
					if( !cancelled &&
							(null==playlistLoader ||
									!playlistLoader.isCancelled()) &&
							(null==playlistExpander ||
									!playlistExpander.isCancelled())) {
						if(null!=playlist) {
							if(null!=playlist) {
								Intent iPlaylistLoaded = new Intent();
								iPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								iPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist becomes current before the broadcast is sent, so a
								// receiver calling getCurrentPlaylist sees it.
								currentPlaylist = playlist;
								iPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
								iPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(iPlaylistLoaded);
							}
						}
						else {
							Intent iPlaylistNotLoaded = new Intent();
							iPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							iPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Status here is STALE, NOT_FOUND or ERROR_LOADING (also when the
							// loader failed without an exception).
							iPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
							iPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(iPlaylistNotLoaded);
						};
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename is rejected without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId = null;
				// Read once into a local, so the whole expansion works on one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist sourcePlaylist = currentPlaylist;

				if(null!=sourcePlaylist) {
					playlistId = sourcePlaylist.id;

					// Each resource id defaults to 0, which names no resource, so all four extras
					// are needed by the getStringArray calls below.
					int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// For a filename of "" save is false; a null filename still reads the extra
					// and, if it is true, later fails in savePlaylist with ERROR_SAVING.
					boolean save = !"".equals(filename)?intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false):false;

					// Checked once before building; a cancel that arrives during the build is seen
					// only through playlistExpander.isCancelled below.
					if(cancelled) {
						// Task was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if(null!=sourcePlaylist) {
						Resources resources = getResources();
						if(null!=resources) {
							// A new expander per request, kept in the field so onStartCommand and
							// onDestroy can cancel it.
							playlistExpander = new PlaylistExpander(
									sourcePlaylist.id,
									sourcePlaylist.name
							);

							if (null != playlistExpander) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] trackTypes = resources.getStringArray(trackTypesId);

								// Id and name go through the constructor and the remaining
								// metadata is copied here, so the built playlist keeps the
								// source's details while its tracks come from the four arrays.
								playlistExpander.description 	= sourcePlaylist.description;
								playlistExpander.coverImage 	= sourcePlaylist.coverImage;
								playlistExpander.author 	= sourcePlaylist.author;
								playlistExpander.link 	= sourcePlaylist.link;
								playlistExpander.ownerClassName = sourcePlaylist.ownerClassName;

								playlist = playlistExpander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
							}
						};
					};

					// A cancelled expander takes priority over a built playlist: the result is not
					// made current and CANCELLED_EXPANDING is broadcast.
					if( null!=playlistExpander &&
							playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (null != playlist) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// Receives the expanded playlist, which becomes current just below.
							AudioService.onPlaylistExpanded(playlist);

							if(null!=playlist) {
								Intent iPlaylistExpanded = new Intent();
								iPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								iPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								iPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(iPlaylistExpanded);
							}

							// Saving runs on the same worker thread after the EXPANDED broadcast,
							// moving status on to SAVING and then SAVED or ERROR_SAVING.
							if(save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// There is no current playlist to expand, so the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// If currentPlaylist is null, savePlaylist skips its own SAVING step and ends at
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			// Handled here on the main thread instead of waiting in the queue behind the job it
			// should stop; the intent still goes to super and later reaches onHandleIntent, where
			// it does nothing.
			if (ACTION_CANCEL.equals(action)) {
				// Task cancelled
				cancelled = true;
				if (null != playlistLoader) {
					playlistLoader.state = LoaderState.CANCELLED;
				};

				if(null!=playlistExpander) {
					playlistExpander.cancel();
				}

				// Requests a stop; onDestroy then repeats the cancellation for a loader or
				// expander that is still running.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
