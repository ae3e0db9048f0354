package com.bridetix.apps;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Audio player.
 * Shows the playlist in a RecyclerView and controls playback through the bound AudioService.
 */
public class Audio592636 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.ContextMenuListener {

    /** Dialog ids */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids handed to showDialog and removeDialog; onCreateDialog builds and onPrepareDialog
     * fills the dialog for each id, and any other id falls through to the superclass.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Set ringtone request codes
    private static final int DIALOG_SET_RINGTONE = 1;
    /**
     * These codes travel as pendingRequestCode, as the requestPermissions code and back through
     * onRequestPermissionsResult, which turns them into RingtoneManager types; a value outside 1
     * to 3 sets nothing.
     */
    private static final int DIALOG_SET_NOTIFICATION = 2;
    private static final int DIALOG_SET_ALARM = 3;

    /** Cache filename for the cache file. */
    private static final String CACHE_FILE = "audio_cache.dat";

    /** Context menu item group ids */
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Group ids for the context menu items. onCreateTrackContextMenu stores the track index as the
     * item id, so onContextItemSelected learns the action from the group and the track from the
     * id.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    /**
     * Further group values that onContextItemSelected compares with item.getGroupId() alongside
     * the MENU_GROUP ids.
     */
    private static final int CONTEXTMENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXTMENU_DOWNLOAD_CACHE = 12;
    private static final int CONTEXTMENU_REMOVE_CACHE = 13;
    private static final int CONTEXTMENU_PLAY = 14;
    private static final int CONTEXTMENU_PLAY_ADVANCE = 15;
    private static final int CONTEXTMENU_PAUSE = 16;
    private static final int CONTEXTMENU_STOP = 17;
    private static final int CONTEXTMENU_REMOVE = 18;
    private static final int CONTEXTMENU_DELETE_CACHE = 19;

    // request code for intent launch external permission request
    private static final int RC_WRITE_SETTINGS = 50;

    private static boolean playerControlsEnabled = true;

    /** Used to check reachability of parent activity */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // The toolbar color.
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing.
     * refreshPlaybackState and AudioServiceReceiver compare it with the no_track string to decide
     * whether to replace the title, and it is saved and restored with the instance state.
     */
    private String statusText;

    // Bound audio playback service
    private AudioService audioService;

    // Receiver for Audio Service broadcasts
    private AudioServiceReceiver audioServiceReceiver;

    // true if we're bound to the audio cache service
    private boolean cacheBound;

    // Cache Service
    private AudioCacheService audioCacheService;

    // Receiver for SetRingtone service broadcasts
    private SetRingtoneReceiver setRingtoneReceiver;

    // Receiver for Playlist Manager broadcasts
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Delivers the service, ringtone and playlist-manager broadcasts inside this process;
     * receivers are registered on it in onStart and removed in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Background cache sync task.
    private CacheSyncTask cacheSyncTask;

    // The view shown in the track info dialog.
    private View trackInfoView;

    /**
     * Text of the track info dialog. showTrackInfo fills these, onPrepareDialog reads them, and
     * onSaveInstanceState and onCreate carry them across recreation so a rebuilt dialog shows the
     * same text; trackInfoScrollY is the description scroll offset in pixels, reset to 0 for each
     * newly shown track.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Audio item we're getting info for.
    AudioItem pendingInfoItem;

    // Async task for getting track info (from URL or asset)
    TrackInfoTask infoTask;

    // Uri of the last live stream whose status page was missing or bad (see Audio592636LoadCallback).
    volatile String lastBadStreamUri;

    // true if playlist can be expanded in the background (i.e. we are using a file folder list)
    private boolean playlistExpandable;

    // true if we automatically start playing the first track
    private boolean autoPlayPending;

    // True if the current configuration is being retained (orientation state).
    private boolean retainingConfig;

    // The recyclerview displaying the playlist.
    protected RecyclerView playlistView;

    // The layout manager used by this activity.
    protected LinearLayoutManager layoutManager;

    // Reference to the refresh item, set if applicable
    private MenuItem refreshItem;

    // True if the refresh spinner should start once the refresh item is ready
    private boolean startProgressPending;

    /** Set to true if expanding playlist */
    private boolean needRefresh;

    // True if showing track info
    boolean showingTrackInfo;

    // The currently displaying playlist.
    private Playlist playlist;

    // Simple manager for audio cache
    private CacheManager cacheManager;

    // The seek bar for the current audio.
    private SeekBar progressBar;

    /**
     * Looked up lazily and cached. playTrack and onStop set titleView back to null so the next use
     * finds the view again, and a null titleView also lets refreshPlaybackState take the title
     * from the service.
     */
    private TextView currentTimeView, totalTimeView, titleView;

    /**
     * When both buttons exist, exactly one of them is visible after updatePlayPauseButtons runs:
     * pause while this playlist plays, play otherwise.
     */
    private ImageButton playButton, pauseButton;

    // The app's default theme color, which getNameForIndex takes for the default share text
    int defaultAppThemeColor = -1;

    // Pending ringtone request, used while waiting for permissions
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in either pending field means no ringtone request is waiting; every path that
     * finishes or drops a request resets both fields together.
     */
    private int pendingItemIndex = -1;

    // Player type read from the preferences
    private PlayerType playerType = PlayerType.STREAM;

    // All purpose toast
    private Toast toast = null;

    // The primary color of the player controls (set in onToolbarSwatchReady)
    private int primaryColor = 0xDFFFFFFF;

    // The secondary color of the player controls (set in onToolbarSwatchReady)
    private int secondaryColor = 0xDFFFFFFF;

    // true if we're bound to the audio service
    private boolean serviceBound = false;

    // true if a bind request is already queued
    private boolean bindRequested = false;

    // true if setting ringtone is enabled (context menu option)
    private boolean ringtoneEnabled = true;
    /**
     * Each flag gates one menu entry: notification, alarm and share in the track context menu, and
     * the share action in the options menu; onContextItemSelected checks the same flag again
     * before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareMenuEnabled = true;

    /** boolean to hide/show indicator */
    private boolean blinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on that thread; showTrackInfo and onPrepareDialog use it to change dialogs from wherever
     * they are called.
     */
    private final Handler handler = new Handler();

    /** Last known screen rotation. */
    private int lastRotation = -1;

    // Track index to play automatically, from the launch intent (-1 if none)
    private int autoPlayIndex = -1;

    // Service connection to get the audio service
    private ServiceConnection audioConnection = new AudioService_Connection();

    // Cache service connection
    private ServiceConnection cacheConnection = new AudioCacheService_Connection();

    /** Blinker used to blink the current time while paused */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time label. blinkVisible starts false, so the first tick
            // hides the label, the second shows it, and so on; stopBlinking makes it visible again
            // when blinking ends.
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Runnable to update the current time every second while playing. */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Runs only while a service reference and the seek bar both exist; if either is
            // missing the chain of reposts stops here.
            if ( audioService != null ) {
                if ( progressBar != null ) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, so the label shows 0:00 instead
                    // of a formatted time.
                    if ( pos != -1 ) {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself one second later only while playing, so pausing or stopping
                    // ends the updates; refreshPlaybackState starts the chain again.
                    if ( audioService.isPlaying() ) {
                        progressBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /** Connection back to audio service */
    private class AudioService_Connection implements ServiceConnection {

        /**
         * The binder carries a weak reference to the service, so audioService can be null here
         * even though the bind succeeded; every later use below checks it.
         */
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Use the get method on the WeakReference
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();

            // true if bind was successful
            serviceBound = true;

            // Brings the seek bar, times, title and buttons up to date with whatever the service
            // is already doing before the paused check starts the blinking time label.
            refreshPlaybackState();

            if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused ) {
                if ( blinker != null )
                    blinker.start();
            }

            // Hook up audio service state to playlist
            if ( playlist != null && audioService != null ) {
                // Three cases follow: the service holds a non-empty list that isSameAs ours, a
                // non-empty list that is not, or no list at all. Only the first and last touch the
                // service; a different list keeps playing untouched.
                Playlist servicePlaylist = audioService.getPlaylist();

                if ( servicePlaylist != null && servicePlaylist.size() != 0 ) {
                    // If the playlist is the same, replace our track list with the service version
                    if ( playlist.isSameAs(servicePlaylist) ) {
                        // Adopting the service's object lets this screen and the service share one
                        // list, so the current index and state seen by the adapter are the
                        // service's own.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                        if ( playlistAdapter != null ) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // With no list or an empty one, the service receives ours, with startIndex
                    // reset to 0 and auto-play switched off, as in the other hand-overs in this
                    // class.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit index from the launch intent wins over starting at the first track.
                // Both flags are cleared so auto-play happens only once. As in
                // refreshPlaylistView, a service busy with this playlist is not restarted.
                boolean mayStart = audioService.isStopped()
                        || ( audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()) );
                // Example: launched with AutoPlayTrack 4 while the service is stopped plays track
                // 4; if the service is already playing this playlist nothing starts, yet both
                // flags are still cleared.
                if ( autoPlayIndex >= 0 ) {
                    if ( mayStart ) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    if ( mayStart ) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // update indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        /**
         * Only the flag is cleared; audioService keeps its last reference until onDestroy drops
         * it.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    }

    /** Connection back to audio cache service */
    private class AudioCacheService_Connection implements ServiceConnection {

        /**
         * Gets the cache service from the binder's weak reference, marks the cache as bound, then
         * selects CACHE_FILE and merges the file named for this screen, in that order.
         */
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Use the get method on the WeakReference
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();

            // true if bind was successful
            cacheBound = true;

            // select the cache file we use for this activity
            audioCacheService.selectCache(CACHE_FILE);
            audioCacheService.mergeCacheFile("Audio592636_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
        }
    }

    /** Callback that shows the track info once it has been fetched. */
    private class GetTrackInfoCallback implements MetadataFetchTask.AudioLoadCallback {
        private AudioItem audioItem;

        GetTrackInfoCallback(AudioItem audioItem) {
            this.audioItem = audioItem;
        }

        /**
         * showTrackInfo clears the pending task and item and posts its dialog work to the handler,
         * so this callback does not itself need to run on the main thread.
         */
        @Override
        public void onLoaded(final AudioResult result) {
            showTrackInfo(audioItem, result);
        }
    }

    /** @return a formatted string representing the item. */
    private String formatTrackText(AudioItem item) {
        // Example: title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)". A
        // shareable URL is then added after a space. Without a title only fileUri is used, with no
        // details. The result is wrapped in the listening_to string; with neither it is "", so the
        // callers fall back to the app name.
        String trackText = "";

        // A null item gives an empty string, which the callers replace with a listening_to line
        // built from the app name.
        if ( item != null ) {
            if ( item.title != null && item.title.length() > 0 ) {
                String songText = item.title;
                String details = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasDetails = ( details != null && details.length() > 0 );
                boolean hasAlbum = ( album != null && album.length() > 0 );
                boolean hasYear = ( year != null && year.length() > 0 );

                // Parts that are present are joined with commas inside one pair of brackets in
                // artist, album, year order. Example: title Song, no artist, album Live and no
                // year give Song (Live); with no parts the brackets are left out entirely.
                if ( hasDetails || hasAlbum || hasYear ) {
                    songText += " (";
                    if ( hasDetails ) {
                        songText += details;
                        if ( hasAlbum ) {
                            songText += ", " + album;
                            if ( hasYear ) {
                                songText += ", " + year;
                            }
                        } else if ( hasYear ) {
                            songText += ", " + year;
                        }
                    } else if ( hasAlbum ) {
                        songText += album;
                        if ( hasYear ) {
                            songText += ", " + year;
                        }
                    } else if ( hasYear ) {
                        songText += year;
                    }
                    songText += ")";
                }

                if ( item.hasLink() ) {
                    if ( songText.length() > 0 ) {
                        songText += " ";
                    }
                    songText += item.uri;
                }
                trackText = songText;
            } else {
                if ( item.uri != null && item.uri.length() > 0 )
                    trackText = item.uri;
            }
        }

        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /** Sets a ringtone once the external storage permission is granted, asking for it if needed. */
    private void setRingtoneWithPermission(int requestCode, int index) {
        // The request is parked before any check, because the rationale dialog and the system
        // permission prompt both finish later in callbacks that read these fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        // Three outcomes: permission already granted sets the ringtone now; a case where the
        // platform asks for a rationale gets the explanation dialog first; otherwise the system
        // prompt opens at once and is answered in onRequestPermissionsResult.
        if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only OK goes on to the system prompt, using the parked code so
                                // the answer maps back to the same ringtone type; Cancel and a
                                // dismissed dialog drop the parked request.
                                if ( which == DialogInterface.BUTTON_POSITIVE ) {
                                    ActivityCompat.requestPermissions(Audio592636.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                } else {
                                    pendingRequestCode = -1;
                                    pendingItemIndex = -1;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // Returns at once; onRequestPermissionsResult gets this requestCode back and reads the
            // track index from pendingItemIndex.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Ringtone types: 1 ringtone, 2 notification, 4 alarm
        switch (requestCode) {
        case DIALOG_SET_RINGTONE:
            setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case DIALOG_SET_NOTIFICATION:
            setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case DIALOG_SET_ALARM:
            setRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        // Cleared even for an unknown code, so onActivityResult cannot resume a request that has
        // already been dealt with.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, no older than
     * maxAgeMillis. The receiver registered in onStart handles the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and on the latter expands the playlist instead. onCreate
     * passes 0 while track info is involved and a day otherwise.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent loadIntent = new Intent("com.example.player.Audio592636.PlaylistManager.action.LOAD", null, this,
                Audio592636_PlaylistManager.class);
        loadIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio592636_playlist.json");
        loadIntent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the task and the parked item first, so a save taken after this point does not restart
     * the fetch; the dialog work itself is posted to the handler and runs later on the main
     * thread.
     */
    void showTrackInfo(final AudioItem audioItem, final AudioResult result) {
        infoTask = null;
        pendingInfoItem = null;

        if ( handler != null )
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog for good with removeDialog, so the next info
                    // request builds a fresh one through onCreateDialog.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast;
                    // Stream statistics appear only for a real result; null or the
                    // AudioResult.empty() instance leaves just the item title and an empty
                    // statistics text, which hides that section.
                    if ( result != null && result != AudioResult.empty() ) {
                        String NL = System.getProperty("line.separator");
                        // Example: item title Station and stream song title Song give Station, two
                        // line breaks, then Song; an empty song title leaves the item title alone.
                        if ( result.getSongTitle().length() > 0 ) {
                            trackInfoTitle = audioItem.title + NL + NL + result.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        String status;
                        // Any non-zero online value counts as online.
                        if ( result.online != 0 )
                            status = getString(R.string.metadata_status_online);
                        else
                            status = getString(R.string.metadata_status_offline);
                        shoutcast =
                                status + NL +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + NL +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + NL +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + NL +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those three
                    // sections for every track shown this way.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A newly shown track always starts with the description scrolled to the top;
                    // only a recreated dialog restores a saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    // The first showDialog for this id calls onCreateDialog; every call then runs
                    // onPrepareDialog, which copies the fields above into the views.
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(audioItem.uri);
                }
            });
    }

    /**
     * SHUFFLE keeps whatever drawable is set and tints it with primaryColor; SEQUENTIAL resets the
     * shuffle drawable and tints it with secondaryColor, and any other mode does the same but
     * applies the tint itself and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null ) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = secondaryColor;
                break;
            case SHUFFLE:
                color = primaryColor;
                break;
            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the shuffle mode, saves it and shows the message in a toast
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        // The local list gets the mode first and is reshuffled on each switch to SHUFFLE;
        // switching to SEQUENTIAL only changes the flag, not the current order.
        if ( playlist != null ) {
            playlist.shuffleMode = newMode;
            if ( newMode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if ( audioService != null ) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service list is reshuffled only when there is no local list or its order differs
        // from ours, so a list whose order already matches, such as one adopted in
        // onServiceConnected, is not shuffled a second time.
        if ( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = newMode;
            if ( newMode == Playlist.ShuffleMode.SHUFFLE && ( playlist == null || !servicePlaylist.hasSameOrder(playlist) ) ) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences settings = getPrefs();
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                // The enum name is written with commit, which writes synchronously;
                // loadSavedShuffleMode reads it back with valueOf, so a renamed ShuffleMode
                // constant no longer matches values already stored.
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatView != null ) {
            int color;
            // OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon and
            // ALL_TRACKS the plain icon, both in primaryColor; an unknown mode falls back to the
            // OFF look and returns early.
            switch (mode) {
            case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = secondaryColor;
                break;
            case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = primaryColor;
                break;
            case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = primaryColor;
                break;
            default:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the repeat mode, saves it and shows the message in a toast
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The service gets the mode through its setter while the local list field is set directly;
        // the indicator, stored preference and optional toast then follow in the same order as in
        // setShuffleMode.
        if ( audioService != null ) {
            audioService.setRepeatMode(newMode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences settings = getPrefs();
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                // Stored as the enum name under REPEAT_MODE; getRepeatMode reads this value before
                // looking at the playlist or the service.
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if ( message != null && message.length() > 0 ) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument;
     * cancelListener covers a dismissal without a button, such as Back.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /** Update playPauseButtons */
    private void updatePlayPauseButtons(boolean playing) {
        // A playing service only counts when it plays this screen's playlist; playback of another
        // playlist shows the play button here.
        playing = playing && isPlayingCurrentPlaylist();
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            if ( playing ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            if ( playing ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** @return true if the cached file exists. */
    private boolean isCachedFileAvailable(String fileName) {
        // Needs a bound cache service and a non-empty name; the answer comes from the file system
        // at the path the service gives, so a cache entry whose file was deleted reads as
        // unavailable.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /** @return true if uri is not the stream last recorded with a missing or bad status page. */
    private boolean isDifferentFromLastBad(String uri) {
        // A null uri always returns false. While lastBadStreamUri is still null, any non-null uri
        // counts as different, so a stream's metadata is requested on first use.
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Parks the request the same way setRingtoneWithPermission does, then explains why the system
     * settings screen is needed; OK opens it for this package, and onActivityResult resumes the
     * request if writing is now allowed.
     */
    private void requestWriteSettingsWithPermission(int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if ( which == DialogInterface.BUTTON_POSITIVE ) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            // The result returns to onActivityResult under RC_WRITE_SETTINGS,
                            // which checks canWriteSettings again instead of relying on
                            // resultCode.
                            startActivityForResult(intent, RC_WRITE_SETTINGS);
                        } else {
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /** Hands the given playlist to the audio service, keeping the service's current track. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The call sites assign the new list to playlist before calling, so playlist and
        // newPlaylist are the same object there and the isEqualTo test compares the service list
        // with the incoming one.
        if ( audioService != null && newPlaylist != null ) {
            Playlist otherPlaylist = audioService.getPlaylist();
            if ( otherPlaylist != null ) {
                Playlist.beginMerge();
                // A service list that differs is still replaced if it isSameAs the incoming one,
                // after carrying over the current track; any other list makes the method return
                // and leaves the service alone.
                if ( !otherPlaylist.isEqualTo(playlist) ) {
                    if ( !otherPlaylist.isSameAs(newPlaylist) ) {
                        return;
                    }
                    // Ensure the playlist knows what the current song is.
                    int currentIndex = otherPlaylist.getCurrentIndex();
                    // The service list's own index is kept unless it is -1 or points at an item
                    // that no longer matches what the service is playing; then the current item is
                    // looked up in the new list, first as an item and then by uri. Example: index
                    // -1 and a current item whose uri sits at position 5 of the new list set index
                    // 5.
                    if ( currentIndex == -1 || !AudioItem.tracksMatch(otherPlaylist.getItem(currentIndex), audioService.getCurrentItem()) ) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if ( currentItem != null ) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if ( currentIndex == -1 ) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is still -1 or out of range is not applied, leaving the new
                    // list's own current index.
                    if ( newPlaylist.isValidIndex(currentIndex) ) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state, so its playbackState matches
                // the service when handed over; saveListPosition later stores this value.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list at all, so a present service ends up with
            // the new list in every case except the early return.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /** Shows message in toast. */
    private void showToast(final String message) {
        if ( message != null && message.length() > 0 ) {
            // One Toast is created and reused, so a new message replaces the text on screen rather
            // than queueing a second toast behind it.
            if ( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means use the toolbar theme's primary color; if the theme attribute is
     * missing, primaryColor keeps its previous value. secondaryColor starts equal to primaryColor
     * and is derived from it only when the theme exists.
     */
    private void applyThemeColors(int color) {
        if ( color == -1 ) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if ( themeId != 0 ) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        // Example: called with a real color and no toolbar_theme attribute, both colors end up
        // equal to that color.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if ( themeId != 0 ) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        // player buttons
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if ( playImage != null ) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if ( pauseImage != null ) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_title);
        if ( trackTextView != null ) {
            trackTextView.setTextColor(primaryColor);
        }

        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if ( timeTextView != null ) {
            timeTextView.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if ( prevImage != null ) {
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if ( nextImage != null ) {
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicatorView != null ) {
            shuffleIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatIndicatorView != null ) {
            repeatIndicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTextView = (TextView) findViewById(R.id.time_total);
        if ( totalTextView != null ) {
            totalTextView.setTextColor(primaryColor);
        }
    }

    /** Starts SetRingtoneService for the item at the given index. */
    private void setRingtone(int index, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and a phone radio for TYPE_RINGTONE only. Each failure shows its own long toast
        // and returns; only when all pass is SetRingtoneService started with the item, the
        // playlist folder and the type.
        if ( isExternalStorageMounted() ) {
            if ( playlist != null ) {
                AudioItem item;
                if ( playlist.isValidIndex(index) ) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if ( item != null ) {
                    // Live streams are refused for every ringtone type, with the type's name in
                    // the message.
                    if ( item.source.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs a radio; notification and alarm sounds are
                    // allowed without one, matching the context menu, which hides the ringtone
                    // entry on such devices.
                    if ( !hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bridetix.apps.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.bridetix.apps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bridetix.apps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the total time label on first use and caches it for later calls.
     */
    private void setTotalTimeText(String time) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Start playing a track identified by its index.
     * @param index
     */
    private void playTrack(int index) {
        // The local current index moves before the checks below, even when no service is present
        // and nothing starts.
        if ( playlist != null ) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // Playing needs an adapter item at this index and a service reference; otherwise the call
        // only moves the local index.
        if ( ( adapter != null ? adapter.getItem(index) : null ) != null && audioService != null ) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The play request goes through startService with the track index, after the service
            // already holds this playlist.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.bridetix.apps.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view lets the next refreshPlaybackState take the title
            // from the service instead of keeping the previous track's text.
            titleView = null;

            // With no binding yet, the same intent is used to bind, and refreshPlaybackState then
            // runs from onServiceConnected; bindRequested keeps onStart from binding a second
            // time.
            if ( !serviceBound ) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackState();
        }
    }

    private void setCurrentTimeText(String time) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * TYPE_ALARM is tested first; ringtone and notification map through the switch, and any other
     * type throws, e.g. type 7 gives Invalid type: 7.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        if ( ringtoneType != RingtoneManager.TYPE_ALARM ) {
            switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
            }
        } else {
            stringId = R.string.alarm_sound;
        }
        return getString(stringId);
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons and the saved
     * state still see the latest title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if ( titleView == null ) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if ( titleView != null ) {
            titleView.setText(title);
        }
    }

    /** Expands the playlist in the background and saves it to its file. */
    private void expandPlaylist() {
        // Starts a background expansion: the manager's current playlist is set to a fresh list
        // carrying this screen's storage key, modes and owner, and the EXPAND intent supplies the
        // resource arrays to fill it from and asks for the result to be saved to the JSON file.
        Intent expandIntent = new Intent("com.example.player.Audio592636.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio592636_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.storageKey = "Audio592636/playlist_4";
        playlistBuilder.createMode = Playlist.CreateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio592636_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592636_track_files);
        expandIntent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592636_track_titles);
        expandIntent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio592636_track_descriptions);
        expandIntent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592636_track_types);
        expandIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio592636_playlist.json");
        expandIntent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR
        // broadcast with ERROR_EXPANDING, or until onStop hides it.
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and afterwards swaps in the current playlist, then restores
     * the saved scroll position and handles any waiting auto-play.
     */
    private void refreshPlaylistView() {
        if ( playlistView == null )
            return;

        if ( playlistView.getAdapter() == null ) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592636));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
            if ( playlistAdapter != null ) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Start playing automatically if requested and the service isn't busy with this playlist
        if ( playlist != null && audioService != null ) {
            // Auto-play needs both a playlist and a service; if either is missing the flags
            // survive for onServiceConnected or a later refresh. An explicit index plays only when
            // the service is stopped, or paused on another playlist, and is consumed either way.
            if ( autoPlayIndex >= 0 ) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || ( audioService.isPaused() && !isCurrentPlaylist ) ) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                if ( !autoPlayPending ) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || ( audioService.isPaused() && !isCurrentPlaylist ) ) {
                    playTrack(0);
                }
            }
            // Reached after the index branch and after a pending start, so auto-play from the
            // first track is attempted at most once.
            autoPlayPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file, separate from the getPreferences store
     * that holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bridetix.apps.AudioActivity", MODE_PRIVATE);
    }

    /** Get the cached value of our current Repeat Mode. */
    private Playlist.RepeatMode getRepeatMode() {
        // loadSavedRepeatMode falls back to OFF whenever preferences exist, so the playlist and
        // service fallbacks below are reached only if getPrefs returns null; the same holds for
        // getShuffleMode with SEQUENTIAL.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if ( mode == null ) {
            if ( playlist != null )
                mode = playlist.repeatMode;
            else if ( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /** Get the cached value of our current Shuffle Mode. */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if ( mode == null ) {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /** Retrieve the saved Repeat Mode preference. */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        // A stored string that is not a RepeatMode constant name makes valueOf throw
        // IllegalArgumentException.
        return settings != null
                ? Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /** Retrieve the saved Shuffle Mode preference. */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        return settings != null
                ? Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the index saved by saveListPosition, or to the top when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if ( settings != null ) {
            int listIndex = settings.getInt("listIndex", 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible or the list is empty,
     * together with the playlist's state name and current index when a playlist exists.
     */
    private void saveListPosition() {
        if ( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == RecyclerView.NO_POSITION )
                listIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if ( settings != null ) {
                SharedPreferences.Editor editor = settings.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", listIndex);
                    if ( playlist != null ) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // Commit the edits
                    editor.commit();
                }
            }
        }
    }

    /** @return true if the audio service is playing the displayed playlist. */
    private boolean isPlayingCurrentPlaylist() {
        // Guards most controls: the service must exist and hold a playlist that isSameAs the one
        // shown, otherwise seeking, prev, next and the service broadcasts treat the service as
        // busy elsewhere.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so this returns true
     * there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only an explicit PHONE_TYPE_NONE
        // hides the ringtone menu entry and blocks setting a phone ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The storage must be mounted read-write; MEDIA_MOUNTED_READ_ONLY fails this test.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh menu item exists its action view is expanded now; otherwise
     * startProgressPending records the request and onCreateOptionsMenu calls back here once it has
     * found the item.
     */
    private void showRefreshSpinner() {
        boolean shouldStartProgress;
        if ( refreshItem != null ) {
            MenuItemCompat.expandActionView(refreshItem);
            shouldStartProgress = false;
        } else {
            shouldStartProgress = true;
        }
        // If the refresh item isn't available yet, start animating when it is found.
        startProgressPending = shouldStartProgress;
    }

    /**
     * Clears the pending flag too, so a menu built later does not start a spinner for work that
     * has already ended.
     */
    void hideRefreshSpinner() {
        if ( refreshItem != null ) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressPending = false;
    }

    /**
     * The seek bar is looked up again on every call because onStop clears the reference; if the
     * layout has none, nothing at all is updated.
     */
    private void refreshPlaybackState() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if ( progressBar != null ) {

            // If audio service exists, and it's playing the current playlist...
            if ( audioService != null && isPlayingCurrentPlaylist() ) {
                progressBar.setEnabled(true);

                // Without a track the bar stays enabled at 0 and the title and time labels are
                // left as they are.
                if ( audioService.hasTrack() ) {
                    progressBar.setMax(audioService.getDuration());
                    // Once a title view is cached, the title is replaced only when none was set or
                    // it still reads no_track, so text from a NOW_PLAYING_TEXT_CHANGED broadcast
                    // or an error message is kept.
                    if ( titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Set the progress bar's current position and time text.
                    int pos = audioService.getPosition();
                    String timeText;
                    if ( pos != -1 ) {
                        progressBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    } else {
                        progressBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // A duration of -1, meaning unknown, shows 0:00.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the once-a-second progressUpdater chain only while playing.
                    if ( audioService.isPlaying() ) {
                        progressBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // Set the seek bar's listener.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only changes made by the user are acted on, so progress set from code
                        // never seeks; the label follows the thumb even when another playlist is
                        // playing and no seek happens.
                        if ( fromUser && audioService != null ) {
                            // Don't set position in media player unless the right playlist is playing.
                            if ( isPlayingCurrentPlaylist() ) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // else, service doesn't exist or isn't playing this playlist.
            progressBar.setEnabled(false);
            // Reset path: the bar is disabled at 0, both times read 0:00, the title shows
            // no_track, blinking stops and the whole list is redrawn.
            progressBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopBlinking();

            // clear highlighting on the list
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if ( adapter != null ) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the playlist as the manager's current one, then asks the manager to write it to
     * the JSON file.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.example.player.Audio592636.PlaylistManager.action.SAVE", null, this,
                Audio592636_PlaylistManager.class);
        saveIntent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio592636_playlist.json");
        Audio592636_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Does nothing before the current time label has been found; otherwise the label is made
     * visible even if the blinker hid it on its last tick.
     */
    private void stopBlinking() {
        if ( blinker != null && currentTimeView != null ) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Item click listener for list items.
     */
    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if ( position < 0 )
            return;

        playTrack(position);

        getEventCategory();
        getActivityTitleForAnalytics();
    }

    /**
     * Every item carries the track index as its id and the action as its group; the info entry
     * appears only for a non-null item, while the ringtone entries depend on their flags and, for
     * the phone ringtone, the radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ( playlist != null && playlist.isValidIndex(index) ) {
            AudioItem item = playlist.getItem(index);
            if ( item != null ) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ( ringtoneEnabled && hasPhoneRadio() ) {
                menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }

            if ( notificationEnabled ) {
                menu.add(MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if ( alarmEnabled ) {
                menu.add(MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if ( shareContextEnabled ) {
                menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592636_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the static ParentChecker shared by all instances of this screen,
     * with the argument material.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only RC_WRITE_SETTINGS is handled here: if writing is now allowed the parked request
     * resumes, which may still prompt for storage permission, and otherwise it is dropped. Every
     * result then also goes to the superclass.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
        // Process return from request to write system settings.
        if ( requestCode == RC_WRITE_SETTINGS ) {
            if ( canWriteSettings() ) {
                // If we have a pending request and item index, we're ready to go. Update ringtone.
                if ( pendingRequestCode != -1 && pendingItemIndex != -1 ) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons: play, pause and stop send intents to the service, prev and next
     * go to the service only when it plays this playlist and otherwise move the local cursor, and
     * the two indicators cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if ( view == null ) {
            return;
        }
        int id = view.getId();
        if ( id == R.id.play ) {
            if ( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Playback starts at the local list's current index, or at 0 when there is no
                // list.
                intent.putExtra("com.bridetix.apps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventCategory();
                getActivityTitleForAnalytics();
            }
        } else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if ( id == R.id.prev ) {
            if ( isPlayingCurrentPlaylist() ) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            // With the service busy elsewhere, prev and next only move this list's cursor and
            // redraw it; nothing plays.
            if ( playlist != null ) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if ( id == R.id.next ) {
            if ( isPlayingCurrentPlaylist() ) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if ( playlist != null ) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if ( id == R.id.indicator_shuffle ) {
            // A toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if ( id == R.id.indicator_repeat ) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            default:
                break;
            }
        }
    }

    /**
     * The item id is the track index and the group is the action; an id of -1, or a group not
     * handled here, goes to the superclass, and true is returned for each handled group even when
     * it did nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if ( index == -1 ) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        switch (groupId) {

        case MENU_GROUP_RINGTONE:
            if ( ringtoneEnabled ) {
                // Each ringtone type first needs the system write-settings permission, then the
                // storage permission; without the first, the request waits for the settings
                // screen.
                if ( canWriteSettings() ) {
                    setRingtoneWithPermission(DIALOG_SET_RINGTONE, index);
                } else {
                    requestWriteSettingsWithPermission(DIALOG_SET_RINGTONE, index);
                }
            }
            break;

        case MENU_GROUP_NOTIFICATION:
            if ( notificationEnabled ) {
                if ( canWriteSettings() ) {
                    setRingtoneWithPermission(DIALOG_SET_NOTIFICATION, index);
                } else {
                    requestWriteSettingsWithPermission(DIALOG_SET_NOTIFICATION, index);
                }
            }
            break;

        case MENU_GROUP_ALARM:
            if ( alarmEnabled ) {
                if ( canWriteSettings() ) {
                    setRingtoneWithPermission(DIALOG_SET_ALARM, index);
                } else {
                    requestWriteSettingsWithPermission(DIALOG_SET_ALARM, index);
                }
            }
            break;

        case MENU_GROUP_INFO:
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem(index);
                if ( audioItem != null ) {
                    // Only parks the item; showDialog then calls onPrepareDialog, which starts the
                    // fetch for it.
                    pendingInfoItem = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        case MENU_GROUP_SHARE:
            if ( shareContextEnabled ) {
                Intent shareIntent = null;
                if ( playlist != null ) {
                    AudioItem shareItem = playlist.getItem(index);
                    if ( shareItem != null ) {
                        String shareText = formatTrackText(shareItem);
                        // An item that yields no text falls back to a listening_to line built from
                        // the app name.
                        if ( shareText.length() == 0 ) {
                            shareText = getString(R.string.listening_to, AppSettings.getNameForIndex(this, defaultAppThemeColor));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if ( shareIntent != null ) {
                    startActivity(shareIntent);
                }
            }
            break;

        // Downloads the track into the cache and passes along a PendingIntent that plays it,
        // either through the bound cache service or with a DOWNLOAD intent; live streams and
        // non-cacheable items are skipped silently.
        case CONTEXTMENU_CACHE_AND_PLAY:
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem(index);
                if ( audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream() ) {
                    // Each PendingIntent gets its own IdGenerator request code, because
                    // PendingIntents that differ only in extras would otherwise match an existing
                    // one and reuse its old extras.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;

                    Intent playbackIntent = new Intent("com.bridetix.apps.audio.action.PLAY", null, this,
                            AudioService.class);
                    playbackIntent.putExtra("com.bridetix.apps.extra.TRACK_INDEX", index);
                    playbackIntent.putExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);

                    if ( currentPlaylist != null ) {
                        playbackIntent.putExtra("com.bridetix.apps.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    playbackIntent.putExtra("com.bridetix.apps.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio592636_PlaylistManager.getActionPrefix());

                    if ( title != null && !title.isEmpty() ) {
                        playbackIntent.putExtra("com.bridetix.apps.extra.TITLE", title);
                    }

                    // If the service isn't running yet, an intent to load the playlist is required.
                    Intent loadIntent = Audio592636_PlaylistManager.buildLoadIntent(this, "Audio592636_playlist.json");
                    playbackIntent.putExtra("com.bridetix.apps.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
                    if ( pendingIntent != null ) {
                        // The bound service takes the request directly; without it the cache
                        // service is started with the same uri and PendingIntent and with AUTOPLAY
                        // set.
                        if ( audioCacheService != null ) {
                            audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.player.extra.AUTOPLAY", true);
                            intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }
                        getEventCategory();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Same download as above but with AUTOPLAY off and no playback afterwards.
        case CONTEXTMENU_DOWNLOAD_CACHE:
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem(index);
                if ( audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream() ) {
                    if ( audioCacheService == null ) {
                        Intent intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.example.player.extra.AUTOPLAY", false);
                        startService(intent);
                    } else {
                        audioCacheService.startDownload(audioItem.uri);
                    }
                }
            }
            break;

        // Needs a bound cache service; without one this entry does nothing.
        case CONTEXTMENU_REMOVE_CACHE:
            if ( playlist != null && audioCacheService != null ) {
                AudioItem audioItem = playlist.getItem(index);
                if ( audioItem != null ) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        case CONTEXTMENU_PLAY:
        case CONTEXTMENU_PLAY_ADVANCE:
            playTrack(index);
            getEventCategory();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop apply only when this playlist is the one playing and the chosen row is
        // its current track; for any other row they do nothing.
        case CONTEXTMENU_PAUSE:
            if ( audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case CONTEXTMENU_STOP:
            if ( audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        // Resets the stored value for the row's key to 0; for the current track of the playing
        // list it also seeks back to the start. Without a cache service only the current-track
        // case changes anything.
        case CONTEXTMENU_REMOVE:
            if ( audioService != null && playlist != null ) {
                boolean itemChanged = false;
                if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if ( audioCacheService != null ) {
                        audioCacheService.setItemValue(playlist.getItemKey(index), 0);
                    }
                    itemChanged = true;
                } else if ( audioCacheService != null ) {
                    audioCacheService.setItemValue(playlist.getItemKey(index), 0);
                    itemChanged = true;
                }
                if ( itemChanged ) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached file through the bound service, or with a DELETE intent when the
        // cache service is not bound.
        case CONTEXTMENU_DELETE_CACHE:
            if ( playlist != null ) {
                AudioItem audioItem = playlist.getItem(index);
                if ( audioItem != null ) {
                    if ( audioCacheService == null ) {
                        Intent intent = new Intent("com.example.player.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    } else {
                        audioCacheService.deleteItemFile(audioItem.uri);
                    }
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Builds the screen in a fixed order: views and listeners, restored state, launch extras, then
     * the playlist, so the auto-play flags and track-info state are known before the playlist is
     * loaded or built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // setup toolbar
        setToolbarTitle(R.string.Audio592636_activity_title);

        // setup custom content
        ViewStub music_controls_stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is swapped into the stub; setInflatedId(View.NO_ID) keeps the id
        // declared in the inflated layout instead of giving it a new one.
        if ( music_controls_stub != null ) {
            music_controls_stub.setLayoutResource(R.layout.music_controls);
            music_controls_stub.setInflatedId(View.NO_ID);
            if ( music_controls_stub.inflate() == null ) {
                music_controls_stub.setVisibility(View.GONE);
            }
        }

        // Player control buttons
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if ( prevButton != null ) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if ( nextButton != null ) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        // Use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Get the default theme color for share text
        if ( defaultAppThemeColor == -1 ) {
            defaultAppThemeColor = AppSettings.getDefaultAppThemeColor(this);
        }

        boolean restoringTrackInfo = false;
        // Restore from saved state.
        if ( savedInstanceState != null ) {

            // Restore dialog show/hide state
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restored flags decide below whether the playlist must be fresh: a shown dialog or a
            // parked fetch forces maxAgeMillis to 0.
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A parked item means the info fetch was running at save time; it restarts when the
            // restored progress dialog is prepared again.
            if ( pendingInfoItem != null ) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }

            // These three let a recreated screen keep its spinner and refresh item without working
            // out again whether the playlist can be expanded.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        // AutoPlayTrack selects a track to start, -1 for none; a launch marked fromNotification
        // does not auto-play from the first track.
        if ( intent != null ) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play from the first track only happens on a fresh launch that is not from a
        // notification; an AutoPlayTrack index is still honoured either way.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Load the playlist unless the playlist manager is already loading or expanding it.
        if ( !Audio592636_PlaylistManager.isLoadingOrExpanding(this) ) {
            // With the manager idle, an expandable playlist is loaded from its saved file and
            // shows up later through PlaylistManagerReceiver, while a fixed one is built from the
            // resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio592636_track_types, R.array.Audio592636_track_files);
            if ( playlistExpandable ) {

                needRefresh = true;

                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;

                // If showing track info, we need a recent playlist.
                if ( showingTrackInfo || restoringTrackInfo ) {
                    maxAgeMillis = 0;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                // Not an expandable playlist; build it from the resources.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio592636/playlist_4";
                builder = builder.fromResources(this, R.array.Audio592636_track_files, R.array.Audio592636_track_titles,
                        R.array.Audio592636_track_descriptions, R.array.Audio592636_track_types);
                builder.createMode = Playlist.CreateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // Built synchronously, so the list is shown before onStart binds the service;
                // onServiceConnected then hands it over.
                playlist = builder.build();

                refreshPlaylistView();
            }
        } else {
            // With the manager busy no new request is sent; a fresh launch still works out whether
            // the list is expandable, while a recreation keeps the restored flags.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio592636_track_types, R.array.Audio592636_track_files);
                needRefresh = playlistExpandable;
            }

            if ( Audio592636_PlaylistManager.isExpanding(this) ) {
                showRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // load AdView
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors for the toolbar theme colors until onToolbarSwatchReady
        // supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Builds each dialog once per id; the shown values are set in onPrepareDialog, which runs
     * before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear showingTrackInfo, so a later save does not
                            // bring the dialog back.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // An indeterminate spinner; cancelling it stops the running task and removes the
            // dialog so the next request builds it anew.
            ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
            dialog = getTrackInfoDialog;
            getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
            getTrackInfoDialog.setIndeterminate(true);
            getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // cancel task.
                    if ( infoTask != null ) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Options Menu create.
     * Remove share button if sharing is disabled.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the action bar with its icon or removed; refresh is kept only when
        // needRefresh is set, and a spinner requested before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if ( shareMenuEnabled ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if ( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareItem != null ) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if ( needRefresh ) {
            refreshItem = menu.findItem(R.id.refresh);
            if ( startProgressPending ) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch and stops the blinker before the superclass tears down; audioService
     * is only dropped here, after onStop has already unbound.
     */
    @Override
    public void onDestroy() {
        if ( infoTask != null ) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        // Else the blink keeps ticking on the main thread and holds the destroyed activity.
        if ( blinker != null )
            blinker.stop();
        super.onDestroy();
    }

    /**
     * Options item select.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

        // Shows the no_current_track message without checking for a current track.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first so the expanded list, shown through
            // refreshPlaylistView, returns to the same row.
            saveListPosition();

            expandPlaylist();

            getEventCategory();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.repeat_mode_all:
            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if ( playlist != null ) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.share:
            String extra_text = "";

            // Share text preference: the service's now-playing text plus a shareable link, then
            // the local list's current item, then a line with the app name.
            if ( audioService != null && audioService.hasTrack() ) {
                String trackTitle = audioService.getNowPlayingText();
                if ( trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)) ) {
                    extra_text = getString(R.string.listening_to, trackTitle);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ( currentItem != null && currentItem.hasLink() ) {
                    if ( extra_text.length() > 0 )
                        extra_text += " ";
                    extra_text += currentItem.uri;
                }
            } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                extra_text = formatTrackText(playlist.getCurrentItem());
            }

            if ( extra_text.length() == 0 ) {
                extra_text = getString(R.string.listening_to, AppSettings.getNameForIndex(this, defaultAppThemeColor));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, extra_text);
            startActivity(shareIntent);

            handled = true;
            break;

        // The shuffle items update the mode but leave handled false, so the superclass also sees
        // them.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.stop:
            if ( audioService != null ) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;

        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save list position
        saveListPosition();

        // Cleared on every pause and set again in onRetainCustomNonConfigurationInstance, which
        // runs when the screen is being recreated for a configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ( id == DIALOG_TRACK_INFO ) {
            // Each optional section, artist, album, year, stream statistics and description, is
            // shown with its heading and line views when its text is non-empty and hidden as a
            // whole otherwise.
            if ( showingTrackInfo && trackInfoView != null ) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if ( titleTextView != null ) {
                    // A missing or empty title shows track_has_no_title.
                    titleTextView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if ( artistHeading != null ) artistHeading.setVisibility(View.VISIBLE);
                    if ( artistLine != null ) artistLine.setVisibility(View.VISIBLE);
                    if ( artistTextView != null ) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( artistHeading != null ) artistHeading.setVisibility(View.GONE);
                    if ( artistLine != null ) artistLine.setVisibility(View.GONE);
                    if ( artistTextView != null ) artistTextView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if ( albumHeading != null ) albumHeading.setVisibility(View.VISIBLE);
                    if ( albumLine != null ) albumLine.setVisibility(View.VISIBLE);
                    if ( albumTextView != null ) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( albumHeading != null ) albumHeading.setVisibility(View.GONE);
                    if ( albumLine != null ) albumLine.setVisibility(View.GONE);
                    if ( albumTextView != null ) albumTextView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if ( yearHeading != null ) yearHeading.setVisibility(View.VISIBLE);
                    if ( yearLine != null ) yearLine.setVisibility(View.VISIBLE);
                    if ( yearTextView != null ) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( yearHeading != null ) yearHeading.setVisibility(View.GONE);
                    if ( yearLine != null ) yearLine.setVisibility(View.GONE);
                    if ( yearTextView != null ) yearTextView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if ( shoutcastHeading != null ) shoutcastHeading.setVisibility(View.VISIBLE);
                    if ( shoutcastLine != null ) shoutcastLine.setVisibility(View.VISIBLE);
                    if ( shoutcastTextView != null ) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if ( shoutcastHeading != null ) shoutcastHeading.setVisibility(View.GONE);
                    if ( shoutcastLine != null ) shoutcastLine.setVisibility(View.GONE);
                    if ( shoutcastTextView != null ) shoutcastTextView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if ( descriptionHeading != null ) descriptionHeading.setVisibility(View.VISIBLE);
                    if ( descriptionLine != null ) descriptionLine.setVisibility(View.VISIBLE);
                    if ( descriptionTextView != null ) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Restore the scroll position of the dialog.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if ( scrollView != null ) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling at once would be limited by the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if ( descriptionHeading != null ) descriptionHeading.setVisibility(View.GONE);
                    if ( descriptionLine != null ) descriptionLine.setVisibility(View.GONE);
                    if ( descriptionTextView != null ) descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if ( id == DIALOG_GETTING_TRACK_INFO ) {
            // Prepares the progress dialog by starting the right fetch for the parked item: stream
            // metadata for live streams, an asset read for bundled files, or a remote read
            // otherwise.
            final AudioItem pendingItem = pendingInfoItem;

            if ( pendingItem != null ) {

                // live stream: use shoutcast metadata
                if ( pendingItem.source.isLiveStream() ) {
                    // Stream metadata is fetched again only when the URI differs from lastBadStreamUri.
                    // Otherwise the dialog shows just the title and description, with no stream
                    // statistics.
                    if ( isDifferentFromLastBad(pendingItem.uri) ) {
                        // request new metadata
                        pendingInfoItem = pendingItem;
                        MetadataFetchTask.AudioLoadCallback callback = new Audio592636LoadCallback(this, pendingItem);
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    // Same stream as the last bad one: no request is made, and the dialog shows
                    // the title and description at once.
                    showTrackInfo(pendingItem, AudioResult.empty());
                    return;
                }

                pendingInfoItem = pendingItem;
                DialogCallback callback = new Audio592636DialogCallback(this, pendingItem);

                if ( pendingItem.isAsset() ) {
                    // track is a local asset file
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        final String filename = pendingItem.uri;

                        // A dialog restored on rotation comes back before the playlist reloads;
                        // its folder is this screen's storage key.
                        String folder = playlist != null ? playlist.folder : "Audio592636/playlist_4";
                        // Example: folder Audio592636/playlist_4 and file song.mp3 open
                        // Audio592636/playlist_4/song.mp3; a null or empty folder opens the bare
                        // file name.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        // openFd throws for a missing asset, and also for one stored compressed in
                        // the package; both end in the catch below.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        // On failure the parked state is cleared before the posted toast and
                        // dialog removal run, so a save in between does not restart the fetch.
                        infoTask = null;
                        pendingInfoItem = null;
                        if ( handler != null ) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showToast(getString(R.string.error_unable_to_access_track_info, pendingItem.title));
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything that is neither a live stream nor an asset is read from its uri by the
                // remote task.
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{pendingItem.uri});
                return;
            }

            // No item to fetch, so the progress dialog is removed at once.
            if ( handler != null ) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries matching the stored modes each time the menu opens; repeat
     * defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleItem != null ) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if ( subMenu != null ) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if ( checkedItem != null ) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null ) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if ( subMenu != null ) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if ( checkedItem != null ) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the ringtone step only when the first result is granted; an empty result array, as from
     * an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes are the ones setRingtoneWithPermission passed. pendingItemIndex holds the
        // item index, and the type comes from the code: 1→1, 2→2, 3→4.
        switch (requestCode) {
        case DIALOG_SET_RINGTONE:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case DIALOG_SET_NOTIFICATION:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case DIALOG_SET_ALARM:
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared for every code, including ones passed on to the superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Coming back from the background, an expandable playlist is refreshed by the manager's last
     * recorded status: EXPANDED triggers a new expansion and SAVED a reload of the file no older
     * than a day; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Detect updates to list file and load those updates.
        if ( playlistExpandable ) {
            AdManager.resume();

            PlaylistStatus status = Audio592636_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();

            } else if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back: the parked info item, the last bad stream, the dialog
     * texts and scroll offset, the spinner and refresh flags, and the title.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if ( pendingInfoItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // none is saved and onCreate uses 0.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollview != null ) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds on each start; bindRequested stops a second bind while one started here or in
     * playTrack is pending, and each receiver is registered only if onStop removed it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if ( !serviceBound && !bindRequested ) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.bridetix.apps.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Setup broadcast action receivers
        if ( audioServiceReceiver == null ) {
            IntentFilter broadcastFilter = new IntentFilter("com.bridetix.apps.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.bridetix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.bridetix.apps.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.bridetix.apps.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.bridetix.apps.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
        }

        if ( setRingtoneReceiver == null ) {
            IntentFilter broadcastFilter = new IntentFilter("com.bridetix.apps.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.bridetix.apps.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter broadcastFilter = new IntentFilter("com.example.player.Audio592636.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.example.player.Audio592636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.example.player.Audio592636.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.example.player.Audio592636.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.example.player.Audio592636.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
        }

        // Refreshes the controls even before the bind completes; with no service yet they show the
        // stopped state.
        refreshPlaybackState();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache check, unbinds, unregisters all three receivers and drops
     * cached views.
     */
    @Override
    public void onStop() {
        super.onStop();

        // save playlist when leaving the activity because we might add tracks.
        if ( playlistExpandable && !Audio592636_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if ( serviceBound || bindRequested ) {
            // Release service connection, also one still pending or whose service disconnected.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        progressBar = null;

        // Hides the spinner and clears any pending start; onRestart checks the manager's status
        // again later.
        hideRefreshSpinner();
    }

    /**
     * A swatch of -1 keeps the controls background; titleColor goes to applyThemeColors, where -1
     * again means the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if ( swatchColor != -1 ) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if ( controlsLayout != null ) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( !"com.bridetix.apps.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.bridetix.apps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for Playlist Manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Each playlist broadcast from the manager is matched by action; PLAYLIST_SAVED is
         * received but changes nothing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.example.player.Audio592636.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {

                // Worked out before playlist is replaced: the service takes the new list only if
                // it has none or is playing the list shown until now.
                boolean shouldUpdateService = true;
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist) ) {
                    shouldUpdateService = false;
                }

                // The stored modes override whatever modes the loaded list carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist localPlaylist = Audio592636_PlaylistManager.getCurrentPlaylist();
                if ( localPlaylist != null ) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Both syncServicePlaylist and the shouldUpdateService step below may hand the
                    // list to the service.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Save playlist when refreshed initially.
                    savePlaylist();

                    // If the audio service is using this playlist, give it ours
                    if ( shouldUpdateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // check playback state and setup play/pause button, seekbar, etc.
                    refreshPlaybackState();

                    // A paused service on this list starts the blinking time label again.
                    if ( audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused ) {
                        if ( blinker != null )
                            blinker.start();
                    }
                }

            } else if ( "com.example.player.Audio592636.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {

                // No usable saved file, so the list is rebuilt by expansion, which also shows the
                // spinner.
                expandPlaylist();

            } else if ( "com.example.player.Audio592636.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {

                // Same hand-over as for a loaded list but without saving, since the expand request
                // already asked the manager to save afterwards.
                boolean shouldUpdateService = true;
                if ( audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist) ) {
                    shouldUpdateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist localPlaylist = Audio592636_PlaylistManager.getCurrentPlaylist();
                if ( localPlaylist != null ) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // If the audio service is using this playlist, give it ours
                    if ( shouldUpdateService ) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();

            } else if ( !"com.example.player.Audio592636.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.example.player.Audio592636.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusString = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                if ( statusString != null ) {
                    // Only ERROR_EXPANDING hides the spinner; a status string that is not a
                    // PlaylistStatus name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receiver for Audio Service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Updates the controls from service broadcasts, but only while the service plays this
         * screen's playlist; everything else is dropped at the first check.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( !isPlayingCurrentPlaylist() )
                return;

            // AudioService state broadcast
            if ( "com.bridetix.apps.broadcast.STATE_CHANGED".equals(action) ) {

                String stateString = intent.getStringExtra("com.bridetix.apps.extra.STATE");
                intent.getIntExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);

                // A missing state extra gives valueOf a null name, which throws
                // NullPointerException; an unknown name throws IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateString)) {

                case Stopped:
                    // Clear progress bar/time text info.
                    if ( progressBar == null ) {
                        progressBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if ( progressBar != null ) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);

                    stopBlinking();

                    // The title is blanked after a stop unless it already reads no_track.
                    if ( statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                        setTrackTitle("");
                    }
                    break;

                // A full refresh restarts the progress chain and fills in the title; the buttons
                // are then forced to the playing look.
                case Playing:
                    refreshPlaybackState();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                // The blinking time label marks the paused state until Playing, Preparing or
                // Stopped stops it.
                case Paused:
                    updatePlayPauseButtons(false);

                    // blink current time
                    if ( blinker != null )
                        blinker.start();
                    break;

                // Preparing shows the new title and the pause button at once, with progress and
                // time reset to zero.
                case Preparing:
                    // Set up the track title and clear progress bar/time text info.
                    if ( audioService != null ) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    updatePlayPauseButtons(true);

                    stopBlinking();

                    if ( progressBar != null ) {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                default:
                    break;
                }

                // The list is redrawn after every state change so its rows reflect the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else if ( "com.bridetix.apps.broadcast.POSITION_CHANGED".equals(action) ) {

                // Skipped until refreshPlaybackState has found the seek bar; the position also
                // updates the time label.
                if ( progressBar != null ) {
                    int seekPosition = intent.getIntExtra("com.bridetix.apps.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            } else if ( "com.bridetix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {

                String text = intent.getStringExtra("com.bridetix.apps.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and the title already shows something other than no_track.
                if ( text == null || text.length() == 0 ) {
                    text = getString(R.string.no_track);
                } else {
                    if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ( !"com.bridetix.apps.broadcast.TRACK_CHANGED".equals(action)
                    && "com.bridetix.apps.broadcast.ERROR".equals(action) ) {

                // The error message replaces the title; a missing message leaves it unchanged.
                String message = intent.getStringExtra("com.bridetix.apps.extra.ERROR_MESSAGE");
                if ( message != null )
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Task that checks the playlist against the cached audio files.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Must be assigned before execute; doInBackground and onPostExecute reach the playlist,
         * services and views through it.
         */
        Audio592636 activity;

        /**
         * Walks the playlist and brings each cache entry's pin flag and state in line with the
         * files on disk, the cache preferences and the service's playback; returns whether
         * anything changed so onPostExecute can redraw.
         */
        @Override
        protected Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;

            boolean dataSetChanged = false;
            if ( playlist != null && activity.audioCacheService != null ) {

                // keepAudioCacheFile decides whether downloaded files stay pinned; canResume lets
                // queued downloads restart.
                boolean keepAudioCacheFile = CachePreferences.isCacheEnabled();
                boolean canResume = CachePreferences.isAutoDownloadEnabled();

                if ( activity.audioService != null ) {

                    boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, isSameTrack is tested against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so cancelling from onStop ends it
                    // between items.
                    for ( int i = 0; i < size && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            String fileUri = item.uri;
                            boolean isCurrentAudioItem = item.isSameTrack(currentItem);

                            if ( activity.audioCacheService.hasItem(fileUri) ) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);

                                // If the cached file has been deleted, remove keep-cache setting.
                                if ( cacheItem.pinned ) {
                                    // A pinned entry stays pinned only while keeping is on and its
                                    // file still exists. Example: keeping enabled but the file
                                    // deleted makes isCachedFileAvailable false, so the pin is
                                    // removed and the change is recorded.
                                    if ( !( keepAudioCacheFile && activity.isCachedFileAvailable(cacheItem.fileName) ) ) {
                                        activity.audioCacheService.setItemFlag(fileUri, false);
                                        dataSetChanged = true;
                                    }
                                } else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                    // A finished download becomes pinned when keeping is on and
                                    // the file exists, otherwise it drops back to NONE; both count
                                    // as a change.
                                    if ( keepAudioCacheFile && activity.isCachedFileAvailable(cacheItem.fileName) ) {
                                        activity.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }

                                // A playing or streaming state left over from before must be reset to stopped.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads restart only when auto-download is enabled and
                                // the item is cacheable and not a live stream.
                                if ( canResume && state == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isCacheable() && !item.source.isLiveStream() ) {
                                        // Queue file for download
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ( ( state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING )
                                        && ( !playingThisPlaylist || !isCurrentAudioItem ) ) {
                                    activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.STOPPED);
                                    dataSetChanged = true;
                                }
                            }

                            // The current track of the playing list takes its state from the
                            // service: STREAMING or PLAYING while playing, PAUSED when paused;
                            // when it is neither, continue skips the update.
                            if ( playingThisPlaylist && isCurrentAudioItem ) {
                                // set paused or playing state, based on current audio service state
                                CacheItem.CacheState newState;
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if ( !activity.audioService.isPaused() ) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(fileUri, newState);
                                dataSetChanged = true;
                            }
                        }
                    }

                } else {
                    // Without an audio service only the pinning rules run; playback states are
                    // left untouched.
                    int size = activity.playlist.size();
                    for ( int i = 0; i < size && !isCancelled(); i++ ) {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null ) {
                            String fileUri = item.uri;

                            if ( activity.audioCacheService.hasItem(fileUri) ) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(fileUri);

                                // If the cached file has been deleted, remove keep-cache setting.
                                if ( cacheItem.pinned ) {
                                    if ( keepAudioCacheFile && activity.isCachedFileAvailable(cacheItem.fileName) ) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(fileUri, false);
                                } else {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( keepAudioCacheFile && activity.isCachedFileAvailable(cacheItem.fileName) ) {
                                        activity.audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(fileUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                dataSetChanged = true;
                            }
                        }
                    }
                }

            } else if ( activity.playlist != null ) {
                // cache service not bound
            }

            return dataSetChanged;
        }

        @Override
        protected void onPostExecute(Object result) {

            boolean dataSetChanged = (Boolean) result;

            // Redraws the list only if the task was not cancelled and something changed.
            if ( !isCancelled() && dataSetChanged && activity.playlistView != null ) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
