/*
 * Runs playlist work on the IntentService worker thread. Load requests read a stored playlist from
 * a file and check its age, save requests write the shared current playlist to a file, and expand
 * requests add tracks from string-array resources to that playlist. Each step records a
 * PlaylistStatus in a field and in private SharedPreferences, so the static readStatus helpers can
 * report progress from any context. Results go out as local broadcasts, and a loaded or expanded
 * playlist replaces the static currentPlaylist that later save and expand requests depend on.
 * Cancel requests are acted on in onStartCommand, before queuing, so they can flag work already
 * running.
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

public class Audio592611_PlaylistManager
extends IntentService
{
//------------------------------------------------------------------------------
    public static final String ACTION_LOAD = "com.example.player.Audio592611.PlaylistManager.action.LOAD";
    /**
     * Save writes whatever currentPlaylist holds, expand fails unless a playlist was loaded or
     * expanded earlier, and cancel takes effect in onStartCommand rather than in onHandleIntent.
     */
    public static final String ACTION_SAVE = "com.example.player.Audio592611.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.example.player.Audio592611.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.example.player.Audio592611.PlaylistManager.action.CANCEL";

    /**
     * Request extras read in onHandleIntent; the resource-id extras default to 0 and the save flag
     * to false when absent.
     */
    private static final String EXTRA_FILENAME
            = "com.example.player.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID
            = "com.example.player.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID
            = "com.example.player.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the PlaylistStatus enum name in not-loaded and error broadcasts, so receivers can
     * tell a stale file from a missing one or a read failure.
     */
    private static final String EXTRA_STATUS
            = "com.example.player.PlaylistManager.extra.STATUS";
    /**
     * Sent through LocalBroadcastManager, so these broadcasts stay inside the app's process.
     */
    private static final String ACTION_PLAYLIST_NOT_LOADED
            = "com.example.player.Audio592611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED
            = "com.example.player.Audio592611.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Put in loaded, expanded and, when known, error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID
            = "com.example.player.PlaylistManager.extra.PLAYLIST_ID";
    private static final String ACTION_PLAYLIST_SAVED
            = "com.example.player.Audio592611.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED
            = "com.example.player.Audio592611.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR
            = "com.example.player.Audio592611.PlaylistManager.broadcast.ERROR";

    /**
     * Set in onCreate before any intent is handled; every notify and error method sends through
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static so it outlives each service instance: save and expand read it, and
     * notifyOnPlaylistLoaded and notifyOnPlaylistExpanded replace it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * uses these fields on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    
    private volatile Playlist.PlaylistExpander playlistExpander;
    
    /**
     * Mirrored to SharedPreferences by setStatus; broadcasts report this field's value at the time
     * they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Only the cancel intent sets this, and nothing resets it, so load and expand requests later
     * handled by the same instance end as cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * The STATUS key in this file holds a PlaylistStatus name, parsed back by readStatus.
     */
    private static final String PREFS_NAME
            = "com.example.player.Audio592611.PlaylistManager";
    
    private static final String PREF_KEY_STATUS = "STATUS";

//------------------------------------------------------------------------------
    public Audio592611_PlaylistManager(){
        // Names the worker thread that runs onHandleIntent.
        super("Audio592611_PlaylistManager");
    }

//------------------------------------------------------------------------------
    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

//------------------------------------------------------------------------------
    @Override
    public void onDestroy(){
        // A save in progress is left to finish, while a pending or running load is cancelled by
        // setting the loader state directly; a pending or running expansion is cancelled whatever
        // the status.
        if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isPending() || playlistLoader.isRunning())
        ){
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())
        ){
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }

//------------------------------------------------------------------------------
   static Intent createLoadIntent(Context context,
            String filename)
    {
        // Explicit intent, so it reaches only this service and arrives as ACTION_LOAD.
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio592611_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
//A max age of 0 skips the staleness check of the stored playlist.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        
        return (intent);
    }

//------------------------------------------------------------------------------
    @Override
    protected void onHandleIntent(Intent intent){
        if (intent == null){ return; }

        final String action = intent.getAction();
        String filename;
        if (ACTION_LOAD.equals(action)){
            // Written before the filename check so readStatus reports LOADING for the whole
            // request.
            setStatus(PlaylistStatus.LOADING);
            
            filename = intent.getStringExtra(EXTRA_FILENAME);
            //Defaults to one day.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
    
            Playlist newPlaylist = null;
    
            // A null or empty filename ends with ERROR_LOADING; a null name is left out of the
            // error broadcast, while an empty one is included.
            if (filename != null && !"".equals(filename)){
                newPlaylist = loadPlaylist(filename, maxAgeMillis);
            }
            else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

//The playlist load or expansion process could have been cancelled while an operation
//was carried out. If so, the result is ignored and the cancelled status is stored.
            if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())){
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (newPlaylist != null){
                // Also makes the loaded playlist the current one before the broadcast goes out.
                notifyOnPlaylistLoaded(filename, newPlaylist);
            } else {
                // Reached for STALE, NOT_FOUND or ERROR_LOADING; the broadcast carries which of
                // these applied.
                notifyOnPlaylistNotLoaded(filename);
            }
        }
        else if (ACTION_SAVE.equals(action)){
            setStatus(PlaylistStatus.SAVING);
            
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no current playlist, savePlaylist reports ERROR_SAVING and sends an error
            // broadcast.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_EXPAND.equals(action)){
            setStatus(PlaylistStatus.EXPANDING);
            
            final String playlistId;
            // Expansion adds to an existing playlist, so without one there is nothing to expand.
            if (currentPlaylist != null){
                playlistId = currentPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            // Resource ids of four string arrays; Resources.getStringArray throws
            // NotFoundException for an id that names no array, 0 included.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                    0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                    0);
            filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes the empty-string check: with the flag set, saveAfterExpanding
            // is true, and savePlaylist then ends in ERROR_SAVING after the expansion succeeds.
            final boolean saveAfterExpanding
                    = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            final String[] files;
            final String[] titles;
            final String[] descriptions;
            String[] trackTypeStrings;
            final Playlist expandedPlaylist;

            // Checked before any resources are read, so a cancel that arrived earlier skips the
            // build.
            if (cancelled){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            } else if (currentPlaylist != null){
                Resources resources = getResources();
                if (resources != null){
                    // Stored in the field before building so onStartCommand and onDestroy can
                    // cancel it while addTracks runs.
                    playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                            currentPlaylist.name);
                    if (playlistExpander != null){
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypeStrings = resources.getStringArray(trackTypesResId);
                        
                        // Metadata is copied so the expanded playlist keeps the current playlist's
                        // author, category, description, cover and owner.
                        playlistExpander.author = currentPlaylist.author;
                        playlistExpander.category = currentPlaylist.category;
                        playlistExpander.description = currentPlaylist.description;
                        playlistExpander.coverImage = currentPlaylist.coverImage;
                        playlistExpander.ownerClassName = currentPlaylist.ownerClassName;

                        // The four arrays are passed in parallel; build turns the expander into
                        // the new playlist.
                        expandedPlaylist
                                = playlistExpander.addTracks(files, titles, descriptions,
                                trackTypeStrings).build();
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
            } else {
                expandedPlaylist = null;
            }
            
            // A cancel arriving during the build wins even when expandedPlaylist is non-null, so a
            // cancelled result is never published.
            if (playlistExpander != null && playlistExpander.isCancelled()){
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else if (expandedPlaylist != null){
                // AudioService gets the playlist before the broadcast, and the broadcast swaps
                // currentPlaylist before the optional save, which is passed expandedPlaylist
                // directly.
                setStatus(PlaylistStatus.EXPANDED);
                
                AudioService.onPlaylistExpanded(expandedPlaylist);
                
                notifyOnPlaylistExpanded(expandedPlaylist);

                if (saveAfterExpanding){
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_CANCEL.equals(action)){
            //Do nothing here; the state is set by the call to onStartCommand.
        }
    }

//------------------------------------------------------------------------------
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread while the worker may be busy, which is the only way to reach a
        // load or expansion already in progress; the cancel intent is still queued and reaches
        // onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())){
            cancelled = true;
            
            if (playlistLoader != null){
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            
            if (playlistExpander != null){
                playlistExpander.cancel();
            }
            
            // Stopping the service leads to onDestroy, which repeats the cancellation checks on
            // the loader and expander.
            stopSelf();
        }
        
        return (super.onStartCommand(intent, flags, startId));
    }

//------------------------------------------------------------------------------
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        // Kept in the field rather than a local so cancel and onDestroy can reach it during load.
        playlistLoader = new Playlist.PlaylistLoader();

        Playlist playlist = null;
        if (playlistLoader != null){
            try{
                // Taken before load so the file's age is measured from the start of the request.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return (playlist);
                }

                final long fileAge = now - playlistLoader.timestamp;
                // Age check: with maxAge one day (86,400,000 ms), a timestamp 2 days old gives
                // STALE, one an hour old gives FRESH, and a timestamp in the future gives a
                // negative age and also STALE; maxAge 0 skips the check.
                if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)){
                    setStatus(PlaylistStatus.STALE);
                    return (playlist);
                } else {
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }

                // Reached only for a fresh playlist; stale, cancelled or failed loads have already
                // returned null.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException x){
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException x){
                x.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }// else: do nothing; playlistLoader must be created to proceed.

        return (playlist);
    }

//------------------------------------------------------------------------------
    private void savePlaylist(Playlist playlist, String filename){
        // Stays false when the playlist is null or the filename null or empty, which leads to the
        // error branch.
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Reuses the loader field, so onDestroy sees SAVING and leaves this save running.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try{
                playlistLoader.save(this, filename);
                saved = true;
            } catch (IOException x){
                x.printStackTrace();
            }
        }

        if (saved){
            setStatus(PlaylistStatus.SAVED);
            notifyOnPlaylistSaved(filename);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

//------------------------------------------------------------------------------
    static Playlist getCurrentPlaylist(){
        return (currentPlaylist);
    }

//------------------------------------------------------------------------------
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }
    
//------------------------------------------------------------------------------
    static boolean isLoading(ContextWrapper contextWrapper){
        // An expansion counts as loading here and as saving in isSaving.
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

//------------------------------------------------------------------------------
    static boolean isExpanding(ContextWrapper contextWrapper){
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

//------------------------------------------------------------------------------
    static boolean isSaving(ContextWrapper contextWrapper){
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
    
//------------------------------------------------------------------------------
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        // UNKNOWN when nothing has been stored yet; a stored string that is not an enum name makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences
                = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null){
            if (sharedPreferences.contains(PREF_KEY_STATUS)){
                status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        
        return (status);
    }

//------------------------------------------------------------------------------
    private void setStatus(PlaylistStatus status){
        // Field first for this instance's broadcasts, then prefs for readers elsewhere.
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }
    
//------------------------------------------------------------------------------
    private void persistStatus(String key, PlaylistStatus status){
        final SharedPreferences sharedPreferences
                = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null){
            final SharedPreferences.Editor sharedPreferencesEditor
                    = sharedPreferences.edit();
            if (sharedPreferencesEditor != null){
                sharedPreferencesEditor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the next step of
                // the request runs.
                sharedPreferencesEditor.commit();
            }
        }
    }

//------------------------------------------------------------------------------
    private void notifyOnPlaylistNotLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

//------------------------------------------------------------------------------
    public static String getActionPrefix(){
        // Shared by the action and broadcast-action strings above, but not by the extra keys,
        // which use a different prefix.
        return ("com.example.player.Audio592611.PlaylistManager.");
    }
    
//------------------------------------------------------------------------------
   private void notifyOnPlaylistLoaded(String filename,
           Playlist playlist)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so a receiver that calls getCurrentPlaylist gets the playlist named
        // in the broadcast.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcastManager.sendBroadcast(intent);
    }

//------------------------------------------------------------------------------
    private void notifyOnPlaylistSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

//------------------------------------------------------------------------------
    private void notifyOnPlaylistExpanded(Playlist playlist){
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending so receivers reading getCurrentPlaylist see the expanded playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

//------------------------------------------------------------------------------
    private void broadcastError(String filename, String playlistId){
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null){
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null){
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
}
