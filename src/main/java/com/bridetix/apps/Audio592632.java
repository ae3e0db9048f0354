/*
 * Shows a playlist of audio tracks in a RecyclerView and controls playback through an
 * AudioService. The service is bound in onStart and unbound in onStop, and the screen learns its
 * state from local broadcasts read by AudioServiceReceiver as well as from direct calls on the
 * bound service. A list is either built straight from four array resources or, when it is
 * expandable, loaded, expanded and saved by Audio592632_PlaylistManager, whose results come back
 * through PlaylistManagerReceiver. Each row's context menu carries the track index as item id and
 * the action as group id, and leads to sound setting, sharing, cache actions or a two-dialog track
 * info flow. Repeat and shuffle modes are stored in shared preferences and pushed to both this
 * screen's list and the service's list.
 */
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
 * Displays a list of audio tracks (defined in array resources) and controls
 * their playback.
 */
public class Audio592632 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {
    // *********************************************************************
    // Private Static Members
    // *********************************************************************

    private static boolean defaultFlag = true;

    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it whether
     * the parent can be reached, passing the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // *********************************************************************
    // Private Members
    // *********************************************************************

    private int mToolbarColor;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. It is saved
     * under StatusText, and several branches compare it with the no_track string before they
     * overwrite or blank the title.
     */
    private String mStatusText;

    /**
     * Set when playerConnection connects and cleared only in onDestroy, so after onStop it can
     * still point at the service while mServiceConnected is false. Nearly every caller tests it
     * for null first.
     */
    private AudioService mAudioService;

    /**
     * Registered in onStart only while null and unregistered and nulled in onStop, so null here
     * means "not registered". The two receivers below follow the same rule.
     */
    private AudioServiceReceiver mAudioServiceReceiver;
    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean mACacheBound;
    /**
     * Handed out by cacheConnection. When it is null, the context menu download, cache and delete
     * actions send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService mAudioCacheService;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    /**
     * Fetched once in onCreate; every receiver registration and unregistration goes through it, so
     * the receivers hear only broadcasts sent inside this process.
     */
    private LocalBroadcastManager mLocalBroadcastManager;

    /**
     * Cancelled and cleared in onStop so that a sync started for this screen does not redraw the
     * list after it stops.
     */
    private CacheSyncTask mCacheSyncTask;

    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState stores it, onCreate
     * restores it, and onPrepareDialog reapplies it with a posted scrollTo. showTrackInfo resets
     * it to 0 for freshly fetched info.
     */
    int mACTrackInfoScrollY;
    /**
     * These mACTrackInfo strings are what the info dialog shows. setTrackInfo fills them, they
     * survive recreation through the bundle, and a null or empty value hides the matching section
     * in onPrepareDialog.
     */
    String mACTrackInfoTitle;
    String mACTrackInfoAlbum;
    String mACTrackInfoArtist;
    String mACTrackInfoYear;
    String mACTrackInfoShoutcast;
    String mACTrackInfoDescription;
    /**
     * Item whose info is being fetched. While it is non-null the progress dialog is waiting. It is
     * saved as a parcelable so onCreate can treat the fetch as still loading; showTrackInfo, a
     * cancel and onDestroy clear it.
     */
    AudioItem mACTrackInfoItem;
    /**
     * Running fetch for the info dialog. It is cancelled when the progress dialog is cancelled and
     * in onDestroy, and nulled by showTrackInfo once results arrive.
     */
    TrackInfoTask mACTrackInfoTask;
    /**
     * A live stream whose uri equals this value is not fetched again; isDifferentFromLastBad makes
     * that comparison. It is saved in the bundle under the LastBad7Html key.
     */
    volatile String mACLastBadStreamUri;

    /**
     * True when the list comes from the playlist manager rather than straight from resources. It
     * decides whether onRestart reloads or re-expands and whether onStop saves the list.
     */
    private boolean mPlaylistIsExpandable;
    /**
     * Set in onCreate for a fresh launch that did not come from the notification. It is consumed
     * once, by refreshList or by onServiceConnected, whichever first has both a list and a
     * service.
     */
    private boolean mPlayFromStart;
    private boolean mRetainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null until the menu is built or when the menu has no refresh
     * action. startRefreshAnimation uses mACWantAnim to defer the animation while this is null.
     */
    private MenuItem mACRefreshItem;
    /**
     * Pending request to animate the refresh item. onCreateOptionsMenu starts the animation once
     * the item exists, and the flag is saved in the bundle so the request survives rotation.
     */
    private boolean mACWantAnim;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable lists
     * and restored from the bundle.
     */
    private boolean mACHasRefresh;

    /**
     * True from showTrackInfo until the info dialog's OK or cancel. When set during recreation,
     * onCreate loads the list with a maximum age of 0 rather than a day.
     */
    boolean showingTrackInfo;

    /**
     * The list shown here. A manager result replaces it, and onServiceConnected swaps in the
     * service's copy when both are the same list, so the adapter and the service share one object.
     */
    private Playlist mPlaylist;

    private CacheManager mCacheBinding;

    /**
     * Looked up again on every updatePlaybackUi call and nulled in onStop. Its maximum is the
     * service's duration, and its progress uses the same units as getPosition.
     */
    private SeekBar mSeekBar;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private TextView mTitle;

    /**
     * updatePlayPauseButtons keeps exactly one of this pair and mPauseButton visible at a time.
     */
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    /**
     * Stays -1 until onCreate reads the app theme colour. It is passed to
     * AppSettings.getNameForIndex when a share has no track text.
     */
    int mDefaultAppThemeColor = -1;

    /**
     * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, -1 none. It is
     * set before any permission is asked so the callbacks can finish the request, and reset to -1
     * on denial, cancel or completion.
     */
    private int mPendingPermissionCode = -1;
    /**
     * Track index for the waiting sound request, or -1. It always changes together with
     * mPendingPermissionCode.
     */
    private int mPendingItemIndex = -1;

    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType mServType = PlayerType.STREAM;

    /**
     * Created once and reused by showToast, so a new message replaces the text of the visible
     * toast instead of queueing another.
     */
    private Toast mToast = null;
    /**
     * Tint for play, pause, prev, next, the titles and the active indicators. It starts at
     * 0xDFFFFFFF until applyThemeColors sets it from the theme or the toolbar palette.
     */
    private int mPrimaryColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state. It is derived from
     * mPrimaryColor through the toolbar theme.
     */
    private int mSecondaryColor = 0xDFFFFFFF;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean mServiceConnected = false;
    /**
     * Set when bindService is called and cleared in onStop. With mServiceConnected it keeps
     * onStart from binding twice, and it lets onStop unbind a bind that has not connected yet.
     */
    private boolean mBinding = false;

    /**
     * These flags gate both the entries added to the track context menu and the handling of those
     * entries in onContextItemSelected.
     */
    private boolean mEnableRingtone = true;
    private boolean mEnableNotification = true;
    private boolean mEnableAlarm = true;
    private boolean mEnableShare = true;
    /**
     * Decides whether the toolbar share action is kept and always shown, or removed from the menu.
     */
    private boolean mShowShare = true;

    /**
     * Toggled by each blink tick; stopTitleBlink makes the time visible again whatever its value.
     */
    private boolean mBlinkOn = false;

    // *********************************************************************
    // Private Handlers
    // *********************************************************************

    // Posts dialog updates back to the UI thread.
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate; -1 when no display was found.
     */
    private int mOldRotation = -1;

    /**
     * Track index from the AutoPlayTrack launch extra, or -1. It takes precedence over
     * mPlayFromStart and is cleared once consumed.
     */
    private int mStartTrackIndex = -1;

    /**
     * Connection to the player service. On connect it stores the service, redraws the controls,
     * reconciles this screen's list with the service's list, and may start the requested track.
     * Disconnect only clears the connected flag.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to its service; the cast assumes the player service
            // returns a LocalBinder.
            mAudioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            mServiceConnected = true;
            // This runs before the list reconciliation below, so the controls reflect the service
            // as it was found at connect time.
            updatePlaybackUi();

            // If the current track is paused, and we have just connected to the Service,
            // then start the blinking again.
            if (mAudioService != null && isPlayingCurrentPlaylist() &&
                    mAudioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Reconciliation needs both a list and a service. Without a list, refreshList does the
            // start-track work later once the manager delivers one.
            if (mPlaylist != null && mAudioService != null) {
                Playlist playlist = mAudioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // The service already has a playlist. If it matches ours,
                    // show the service's copy.
                    if (mPlaylist.isSameAs(playlist)) {
                        // Adopting the service's object means index moves made by the service show
                        // up in this list directly. The adapter is pointed at the same object
                        // next.
                        mPlaylist = playlist;

                        // Adopting the list resets the start index and turns autoplay off; the
                        // same pair is set whenever this screen hands the service a list.
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service's playlist is empty, so hand it ours.
                    mAudioService.setPlaylist(mPlaylist);
                    // The service now plays from this screen's list, so a later play intent and
                    // the adapter refer to the same list object.
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoPlay(false);
                }

                // An explicit start index from the AutoPlayTrack extra wins over playing from the
                // start. Both are cleared so each fires at most once; refreshList consumes them
                // too, whichever of the two first has both a list and a service, with its stopped
                // or paused test.
                boolean mayStart = mAudioService.isStopped()
                        || (mAudioService.isPaused() && !mPlaylist.isSameAs(mAudioService.getPlaylist()));
                // Example: AutoPlayTrack 3 with the service stopped plays track 3. With the
                // service paused on this same list nothing plays, so the paused track is not
                // replaced, but the index is still cleared.
                if (mStartTrackIndex >= 0) {
                    if (mayStart) {
                        playTrack(mStartTrackIndex);
                    }
                    mStartTrackIndex = -1;
                    mPlayFromStart = false;
                } else if (mPlayFromStart) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    mPlayFromStart = false;
                }
            }

            // The indicators are redrawn here because getRepeatMode and getShuffleMode can now
            // fall back to the list or service found above when no preference is readable.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; mAudioService keeps its reference, so the service's own
            // checks are not affected.
            mServiceConnected = false;
        }
    };

    /**
     * Connection to the audio cache service. On connect it selects the shared cache file and
     * merges this screen's cache file into it. Disconnect clears the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            mAudioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef
                    .get();
            mACacheBound = true;
            // The cache is selected before the merge, so the entries of this screen's file go into
            // the shared cache.
            mAudioCacheService
                    .selectCache("audio_cache.dat");
            mAudioCacheService
                    .mergeCacheFile("Audio592632_cache.dat");
        }

        public void onServiceDisconnected(ComponentName className) {
            mACacheBound = false;
            mCacheBinding = null;
        }
    };

    // Blinks the current position while playback is paused.
    private BlinkTimer mTitleBlinker = new BlinkTimer(new Runnable() {

        // Each tick flips the current-time view between visible and invisible, giving a blink
        // while paused. The tick does nothing until setCurrentTimeText has looked up the view.
        @Override
        public void run() {
            if (mCurrentTime != null) {
                mCurrentTime.setVisibility(mBlinkOn ? View.VISIBLE : View.INVISIBLE);
                mBlinkOn = !mBlinkOn;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time, then reschedules itself one second later as long as
     * the service reports playing. It stops by itself on pause or stop; updatePlaybackUi starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (mAudioService != null && mSeekBar != null) {
                int position = mAudioService.getPosition();
                // A position of -1 means the service has none to report; the bar receives -1,
                // which ProgressBar clamps to its minimum, and the time reads 0:00.
                if (position != -1) {
                    mSeekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    mSeekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (mAudioService.isPlaying()) {
                    // Posting on the seek bar keeps the update on the UI thread.
                    mSeekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // *********************************************************************
    // Private Implementation
    // *********************************************************************
    private String describeTrack(AudioItem item) {
        // Builds the share line for a track. With a title it reads "title (artist, album, year)",
        // with missing parts left out, followed by the link if the item has one. For example title
        // "Song", no artist, album "Live" and year "1999" give "Song (Live, 1999)". Without a
        // title only the uri is used. The result is wrapped in listening_to; a null item, or one
        // with neither title nor uri, yields "", so the callers fall back to the app name.
        String extras = "";
        if (item != null) {
            String s = item.title;
            if (s != null && s.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validYear = year != null && year.length() > 0;
                // A second example: title "Song" with only artist "A" gives "Song (A)"; with no
                // artist, album or year there are no parentheses at all.
                if (validArtist || validAlbum || validYear) {
                    s += " (";
                    if (validArtist) {
                        s += artist;
                        if (validAlbum) {
                            s += ", " + album;
                        }
                        if (validYear) {
                            s += ", " + year;
                        }
                    } else if (validAlbum) {
                        s += album;
                        if (validYear) {
                            s += ", " + year;
                        }
                    } else {
                        if (validYear) {
                            s += year;
                        }
                    }
                    s += ")";
                }

                if (item.hasLink()) {
                    if (s.length() > 0) {
                        s += " ";
                    }

                    s += item.uri;
                }
                extras = s;
            } else {
                s = item.uri;
                if (s != null && s.length() > 0) {
                    extras = item.uri;
                }
            }
        }
        return extras.length() > 0 ? getString(R.string.listening_to, extras) : "";
    }

    /**
     * Both fields are recorded before anything else, so every later path (rationale dialog,
     * permission result, settings result) knows which sound type and track to finish. The request
     * code passed to requestPermissions is the type itself, so onRequestPermissionsResult can
     * switch on it.
     */
    private void setSoundWithPermission(int type, int index) {
        mPendingPermissionCode = type;
        mPendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the dialog appears first. OK asks for the
            // permission using the stored type; Cancel, any other button or dismissing the dialog
            // drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user the rationale for requesting the
                // permission

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audio592632.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        mPendingPermissionCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        mPendingPermissionCode = -1;
                                        mPendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPendingPermissionCode = -1;
                                mPendingItemIndex = -1;
                            }
                        });
            } else {

                // No rationale needed, so ask at once; the answer arrives in
                // onRequestPermissionsResult with this type as its code.
                ActivityCompat
                        .requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }

        } else {
            // Permission already held: map the type to the RingtoneManager constant and start
            // setting the sound. An unknown type sets nothing, and in every case the pending
            // request is cleared afterwards.
            switch (type) {
                case 1:
                    setAsSoundType(index,
                            RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSoundType(index,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSoundType(index,
                            RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            mPendingPermissionCode = -1;
            mPendingItemIndex = -1;
        }
    }

    // *********************************************************************
    // Private Classes
    // *********************************************************************

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bridetix.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.bridetix.apps.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Receives playlist manager results. A loaded or expanded list becomes this screen's list
     * while keeping the current repeat and shuffle modes; a failed load triggers an expansion; an
     * expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {

                // This is computed before mPlaylist is replaced, so it compares the service's list
                // with the old list. The new list goes to the service only if the service had none
                // or was playing the previous version of it.
                boolean addToPlaylist = mAudioService != null
                        && (mAudioService.getPlaylist() == null || mAudioService
                        .getPlaylist().isSameAs(mPlaylist));

                // Keep the current Repeat and Shuffle modes.

                Playlist.RepeatMode mode = getRepeatMode();
                // Both modes are read before mPlaylist changes, because the fallback in
                // getRepeatMode and getShuffleMode reads mPlaylist.
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager hands its result through a static slot that savePlaylist and
                // expandPlaylist also write.
                Playlist playlist = Audio592632_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = mode;
                    mPlaylist.shuffleMode = shuffle;

                    // This may already hand the list to the service and carry the service's
                    // current index and playback state into it.
                    synchronizePlaylist(mPlaylist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Only the loaded branch saves here; expandPlaylist asks the manager to save
                    // through SAVE_AFTER_EXPANDING, so the expanded branch does not.
                    savePlaylist();

                    if (addToPlaylist) {
                        mAudioService
                                .setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // If the current track is paused, and we have just finished loading the
                    // playlist, then start the blinking again.
                    if (mAudioService != null && isPlayingCurrentPlaylist() &&
                            mAudioService.getState() == AudioService.PlaybackState.Paused) {
                        // The paused check runs after the new list is in place, since
                        // isPlayingCurrentPlaylist compares against mPlaylist.
                        startTitleBlink();
                    }
                }
            } else if ("com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A load that produced no list falls back to building the list from the array
                // resources through the manager.
                expandPlaylist();
            } else if ("com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                boolean addToPlaylist = mAudioService != null
                        && (mAudioService.getPlaylist() == null || mAudioService
                        .getPlaylist().isSameAs(mPlaylist));

                // Keep the current Repeat and Shuffle modes.

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist playlist = Audio592632_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = mode;
                    mPlaylist.shuffleMode = shuffle;

                    synchronizePlaylist(mPlaylist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (addToPlaylist) {
                        mAudioService
                                .setPlaylist(mPlaylist);
                        mAudioService.startIndex = 0;
                    }
                }

                // The animation stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for a name it does not know.
                String statusString = intent
                        .getStringExtra("com.examplestudio.audio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusString);

                    switch (status) {
                        // ERROR_EXPANDING is the only status acted on; any other error status
                        // changes nothing here.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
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
     * Receives player broadcasts and updates the controls: state changes switch play and pause,
     * blinking and the title, position changes move the seek bar, and text and error broadcasts
     * set the title. Every broadcast is ignored unless the service plays this screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore results that do not belong to the displayed playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.bridetix.apps.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent
                        .getStringExtra("com.bridetix.apps.extra.STATE"));
                intent.getIntExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);

                switch (state) {
                    // While preparing, the pause button shows and the position resets, so the
                    // screen looks like it is already playing the new track.
                    case Preparing:
                        if (mAudioService != null) {
                            setTrackTitle(mAudioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // The seek bar is nulled in onStop, so it is looked up again before being
                        // reset.
                        if (mSeekBar == null) {
                            mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (mSeekBar != null) {
                            mSeekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        // A stopped player blanks the title unless the title already reads
                        // no_track.
                        if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // updatePlaybackUi resets the maximum to the new duration and restarts the
                        // one-second progressUpdater.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // Pausing shows the play button and starts the blink of the current time.
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Regardless of the state, notify the adapter that the
                // list must be redrawn so that the playing track state
                // is changed on the item.

                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.bridetix.apps.broadcast.POSITION_CHANGED".equals(action)) {
                if (mSeekBar != null) {
                    // A missing extra counts as position 0.
                    int pos = intent.getIntExtra("com.bridetix.apps.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.bridetix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String description = intent
                        .getStringExtra("com.bridetix.apps.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A real text is replaced with a blank while the
                // player is stopped, matching the Stopped branch above, unless the title reads
                // no_track.
                if (description == null || description.length() == 0) {
                    description = getString(R.string.no_track);
                } else {
                    if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped &&
                            mStatusText != null && !mStatusText.equals(getString(R.string.no_track))) {
                        description = "";
                    }
                }

                setTrackTitle(description);
            } else if ("com.bridetix.apps.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.bridetix.apps.broadcast.ERROR".equals(action)) {
                String description = intent
                        .getStringExtra("com.bridetix.apps.extra.ERROR_MESSAGE");
                // The service's error message takes the title's place, and mStatusText records it.
                if (description != null) {
                    setTrackTitle(description);
                }
            }
        }

    }

    /**
     * Syncs the cache state of the playlist's tracks with the audio cache
     * and with the player's current track.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Void, Boolean> {
        /**
         * Must be assigned before execute; doInBackground reads it without a null check.
         */
        Audio592632 activity;

        /**
         * Walks every item of the screen's list and brings its cache entry in line with the files
         * on disk and with the player. Pinned or downloaded entries whose file is gone are
         * unflagged or reset to NONE, queued entries may start downloading, and the service's
         * current track gets PLAYING, STREAMING or PAUSED. It returns true when any entry changed.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist playlist = activity.mPlaylist;
            boolean changed = false;

            // Without a list or a bound cache service there is nothing to compare, and the result
            // stays false.
            if (playlist != null && activity.mAudioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.mAudioService != null) {
                    boolean isCurrentList = activity.mPlaylist
                            .isSameAs(activity.mAudioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty();
                    // isCurrentTrack only counts together with isCurrentList further down.
                    AudioItem currentItem = isCurrentList ? activity.mAudioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.mPlaylist.size();
                    // The loop checks isCancelled on every step, so onStop's cancel ends it
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {

                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentItem);
                            if (activity.mAudioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.mAudioCacheService
                                        .getCacheItem(uri);
                                // A pinned entry keeps its flag only while caching is on and its
                                // file exists; otherwise the flag is cleared.
                                if (cacheItem.pinned) {
                                    boolean available = cacheEnabled && activity.isCachedFileAvailable(
                                            cacheItem.fileName);
                                    if (!available) {
                                        activity.mAudioCacheService
                                                .setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean available = cacheEnabled && activity.isCachedFileAvailable(
                                            cacheItem.fileName);

                                    if (available) {
                                        activity.mAudioCacheService
                                                .setItemFlag(uri, true);
                                    } else {
                                        activity.mAudioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Queued entries start downloading only with auto-download on and
                                // only for cacheable items that are not live streams. An entry
                                // marked playing or streaming that is not the service's current
                                // track becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.mAudioCacheService
                                                .startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentList || !isCurrentTrack)) {
                                    activity.mAudioCacheService
                                            .setItemStatus(uri,
                                                    CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track mirrors the player: playing gives
                            // STREAMING or PLAYING depending on isStreaming, paused gives PAUSED,
                            // and any other state (for example stopped) leaves the entry as it is.
                            if (isCurrentList && isCurrentTrack) {
                                CacheItem.CacheState nextState;
                                if (activity.mAudioService.isPlaying()) {
                                    if (activity.mAudioService.isStreaming()) {
                                        nextState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        nextState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.mAudioService.isPaused()) {
                                        continue;
                                    }
                                    nextState = CacheItem.CacheState.PAUSED;
                                }

                                activity.mAudioCacheService.setItemStatus(uri, nextState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Same disk checks without a player, so no entry is marked playing, paused or
                    // stopped here.
                    int n = activity.mPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.mAudioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.mAudioCacheService
                                        .getCacheItem(uri);
                                // A pinned entry whose file is present skips the change count;
                                // otherwise its flag is cleared.
                                if (cacheItem.pinned) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.mAudioCacheService
                                            .setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.mAudioCacheService
                                                .setItemFlag(uri, true);
                                    } else {
                                        activity.mAudioCacheService.setItemStatus(
                                                uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.mPlaylist != null) {
                AudioCacheService cacheService = activity.mAudioCacheService;
            }

            // The boolean is passed to onPostExecute, which redraws the list only when something
            // changed.
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task never redraws, even if it finished its loop.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    // *********************************************************************
    // Protected Overrides
    // *********************************************************************

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from an array resource rather than code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        // A list screen, not a detail screen.
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // This screen always uses the toolbar.
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Window colour is left to the base class.
        return false;
    }

    /**
     * Called with the toolbar palette. A background of -1 means no swatch, and the control bar
     * keeps its colour.
     */
    @Override
    protected void onToolbarSwatchReady(int palette_bg, int palette_body) {
        if (palette_bg != -1) {
            mToolbarColor = palette_bg;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(mToolbarColor);
            }
        }

        // The body colour is passed on even when it is -1, in which case applyThemeColors reads
        // the toolbar theme instead.
        applyThemeColors(palette_body);
    }

    /**
     * Analytics title and type are fixed strings for this screen.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592632_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Inflates audio_main, which holds the recycler, the control bar stub and the ad layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * writing is now allowed, the stored sound request continues to the storage permission step;
     * otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (mPendingPermissionCode != -1 && mPendingItemIndex != -1) {
                    // Both pending values must still be set; a request already cleared elsewhere
                    // is not resumed.
                    setSoundWithPermission(mPendingPermissionCode, mPendingItemIndex);
                }
            } else {
                mPendingPermissionCode = -1;
                mPendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar buttons by view id: play, pause, stop, prev and next go to the
     * service, while shuffle and repeat cycle the modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (mAudioService != null) {
                    // Play always hands this screen's list to the service before the intent, so
                    // the index sent refers to this list.
                    mAudioService
                            .setPlaylist(mPlaylist);
                    mAudioService.startIndex = 0;

                    Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());

                    // The list's own current index is the one played; with no list, index 0 is
                    // sent.
                    int currentIndex = mPlaylist != null ? mPlaylist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.bridetix.apps.extra.TRACK_INDEX", currentIndex);
                    playIntent.putExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);

                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (mAudioService != null) {
                    Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this,
                            mAudioService.getClass());
                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                if (mAudioService != null) {
                    Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this,
                            mAudioService.getClass());
                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {
                // When the service plays this list it moves the track. Otherwise only this list's
                // cursor steps back and the rows are redrawn, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent previousIntent = new Intent(mAudioService.getPrevAction(), null, this,
                            mAudioService.getClass());
                    startService(previousIntent);
                } else {
                    if (mPlaylist != null) {
                        mPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(mAudioService.getNextAction(), null, this,
                            mAudioService.getClass());
                    startService(nextIntent);
                } else {
                    if (mPlaylist != null) {
                        // Next follows the same rule as prev; MANUAL is the advance reason given
                        // to the list.
                        mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }

            } else if (id == R.id.indicator_shuffle) {

                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (repeatMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index; the group id selects the action.
        int index = item.getItemId();
        // An id of -1 carries no track index and goes to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        // Group ids used here: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 download
        // and play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17 stop, 18 rewind,
        // 19 delete cached file.
        switch (item.getGroupId()) {
            case 6:
                if (mPlaylist != null) {
                    AudioItem audioItem = mPlaylist.getItem(index);
                    if (audioItem != null) {
                        mACTrackInfoItem = audioItem;
                        // The item is stored first because onPrepareDialog of the progress dialog
                        // reads it to start the fetch.
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 1: {
                // Each sound type needs two grants in turn: write-settings here, then storage
                // inside setSoundWithPermission. Without the first, the settings screen is offered
                // and the request waits in the pending fields.
                if (mEnableRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: {
                if (mEnableNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: {
                if (mEnableAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            case 4: {
                if (mEnableShare) {
                    Intent i = null;
                    if (mPlaylist != null) {
                        AudioItem audioItem = mPlaylist.getItem(index);
                        if (audioItem != null) {
                            // An item with neither title nor uri describes as "", so the share
                            // falls back to the app name.
                            String extra = describeTrack(audioItem);
                            if (extra.length() == 0) {
                                extra = getString(R.string.listening_to,
                                        AppSettings.getNameForIndex(this, mDefaultAppThemeColor));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, extra);

                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            }

            // Starts a download that plays the track when finished. The play intent is wrapped in
            // a PendingIntent that is handed to the cache service. Separate request codes from
            // IdGenerator keep this PendingIntent apart from the nested one, since
            // PendingIntent.getService returns the existing object for an equal intent with the
            // same code.
            case 11: {
                if (mPlaylist != null) {
                    AudioItem itemToDownload = mPlaylist.getItem(index);
                    if (itemToDownload != null && itemToDownload.isCacheable()
                            && !itemToDownload.source.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlist = mPlaylist;
                        String trackTitle = itemToDownload.title;

                        Intent autoPlayIntent = new Intent(
                                "com.bridetix.apps.audio.action.PLAY", null, this,
                                AudioService.class);
                        autoPlayIntent.putExtra(
                                "com.bridetix.apps.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra(
                                "com.bridetix.apps.extra.PLAYER_TYPE", 0);

                        // The play intent carries the list id, the manager prefix and a load
                        // intent, which gives the player what it needs to reload this list when
                        // the download finishes.
                        if (playlist != null) {
                            autoPlayIntent.putExtra(
                                    "com.bridetix.apps.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        autoPlayIntent
                                .putExtra(
                                        "com.bridetix.apps.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio592632_PlaylistManager
                                                .getPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra(
                                    "com.bridetix.apps.extra.TITLE",
                                    trackTitle);
                        }

                        Intent playlistIntent = Audio592632_PlaylistManager
                                .loadIntent(this,
                                        "Audio592632_playlist.json");
                        autoPlayIntent
                                .putExtra(
                                        "com.bridetix.apps.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent
                                                .getService(
                                                        this,
                                                        IdGenerator.next(),
                                                        playlistIntent,
                                                        0));

                        PendingIntent autoPlayPI = PendingIntent.getService(
                                this, requestCode, autoPlayIntent, 0);

                        // Without a PendingIntent nothing is downloaded and the user is told the
                        // service could not start.
                        if (autoPlayPI != null) {
                            if (mAudioCacheService != null) {
                                mAudioCacheService.downloadFile(
                                        itemToDownload.uri, false,
                                        true, autoPlayPI);
                            } else {
                                // With no bound cache service the same request is sent as a
                                // DOWNLOAD intent carrying the uri, autoplay and the
                                // PendingIntent.
                                Intent downloadIntent = new Intent(
                                        "com.example.player.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.example.player.extra.FROM_URI",
                                        itemToDownload.uri);
                                downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT",
                                        autoPlayPI);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if (mPlaylist != null) {
                    AudioItem itemToDownload = mPlaylist.getItem(index);
                    if (itemToDownload != null && itemToDownload.isCacheable()
                            && !itemToDownload.source.isLiveStream()) {
                        // Plain download without autoplay; live streams and items that are not
                        // cacheable are skipped.
                        if (mAudioCacheService != null) {
                            mAudioCacheService.startDownload(itemToDownload.uri);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "com.example.player.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.example.player.extra.FROM_URI",
                                    itemToDownload.uri);
                            downloadIntent.putExtra("com.example.player.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancel needs the bound cache service; there is no intent fallback here.
                if (mPlaylist != null && mAudioCacheService != null) {
                    AudioItem itemToCancel = mPlaylist.getItem(index);
                    if (itemToCancel != null) {
                        mAudioCacheService.cancelDownload(itemToCancel.uri);
                    }
                }
                break;
            }

            case 14:
            case 15:
                // Both play groups lead to playTrack with the chosen index.
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: {
                // Pause and stop act only when the service plays this list and the chosen row is
                // its current track.
                if (mAudioService != null && mPlaylist != null
                        && mPlaylist.isSameAs(mAudioService.getPlaylist())
                        && mPlaylist.isCurrentIndex(index)) {
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(mAudioService.getPauseAction(), null, this,
                            mAudioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17: {
                if (mAudioService != null && mPlaylist != null
                        && mPlaylist.isSameAs(mAudioService.getPlaylist())
                        && mPlaylist.isCurrentIndex(index)) {
                    mAudioService.startIndex = 0;
                    mAudioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this,
                            mAudioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case 18: {
                if (mAudioService != null && mPlaylist != null) {
                    boolean changed = false;

                    // For the current track the player seeks to 0 and the cached value for the
                    // item's key becomes 0. For any other track only the cached value is reset,
                    // which needs the cache service.
                    if (mPlaylist.isSameAs(mAudioService.getPlaylist())
                            && mPlaylist.isCurrentIndex(index)) {
                        mAudioService.startIndex = 0;
                        mAudioService.setAutoPlay(false);
                        mAudioService.seekTo(0);

                        if (mAudioCacheService != null) {
                            mAudioCacheService
                                    .setItemValue(mPlaylist.getItemKey(index),
                                            0);
                        }
                        changed = true;
                    } else if (mAudioCacheService != null) {
                        mAudioCacheService.setItemValue(
                                mPlaylist.getItemKey(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deleting goes through the bound service or, if there is none, a DELETE intent
            // carrying the uri.
            case 19: {
                if (mPlaylist != null) {
                    AudioItem itemToDelete = mPlaylist.getItem(index);
                    if (itemToDelete != null) {
                        if (mAudioCacheService != null) {
                            mAudioCacheService.deleteItemFile(itemToDelete.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.example.player.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.example.player.extra.FROM_URI",
                                    itemToDelete.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the item as consumed, even when a null check skipped the
        // action.
        return true;
    }

    /**
     * Builds the controls, restores dialog and refresh state from the bundle, reads the launch
     * extras, and then gets a list in one of three ways: wait for the manager's running load or
     * expansion, ask the manager to load an expandable list, or build the list directly from the
     * array resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio592632_activity_title);

        // The control bar is a ViewStub; with NO_ID as the inflated id, the inflated view keeps
        // the id given in its own layout.
        ViewStub controlBarStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlBarStub != null) {
            controlBarStub.setLayoutResource(R.layout.music_controls);
            controlBarStub.setInflatedId(View.NO_ID);
            View controlView = controlBarStub.inflate();
            if (controlView == null) {
                controlBarStub.setVisibility(View.GONE);
            }
        }

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }

        ImageButton previousTrackButton = (ImageButton) findViewById(R.id.prev);
        if (previousTrackButton != null) {
            previousTrackButton.setOnClickListener(this);
        }

        ImageButton nextTrackButton = (ImageButton) findViewById(R.id.next);
        if (nextTrackButton != null) {
            nextTrackButton.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout when only the adapter contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (mDefaultAppThemeColor == -1) {
            mDefaultAppThemeColor = AppSettings.getDefaultAppThemeColor(this);
        }

        boolean trackInfoLoading;
        if (savedInstanceState != null) {
            trackInfoLoading = savedInstanceState
                    .getBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoLoading;
            mACLastBadStreamUri = savedInstanceState
                    .getString(BUNDLE_KEY_ACTI_LAST_BAD_HTML);

            mACTrackInfoItem = savedInstanceState.getParcelable(BUNDLE_KEY_GTI_ITEM);
            // A saved fetch item means the progress dialog is coming back, so the list load below
            // uses a maximum age of 0 just as when the info dialog is showing.
            if (mACTrackInfoItem != null) {
                trackInfoLoading = true;
            }

            mACTrackInfoTitle = savedInstanceState
                    .getString(BUNDLE_KEY_TRACK_INFO_TITLE);
            mACTrackInfoAlbum = savedInstanceState
                    .getString(BUNDLE_KEY_TRACK_INFO_ALBUM);
            mACTrackInfoArtist = savedInstanceState
                    .getString(BUNDLE_KEY_TRACK_INFO_ARTIST);
            mACTrackInfoYear = savedInstanceState
                    .getString(BUNDLE_KEY_TRACK_INFO_YEAR);
            mACTrackInfoShoutcast = savedInstanceState
                    .getString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST);
            mACTrackInfoDescription = savedInstanceState
                    .getString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION);

            mACTrackInfoScrollY = savedInstanceState.getInt(
                    BUNDLE_KEY_TRACK_INFO_SCROLL_Y, 0);

            mStatusText = savedInstanceState.getString(BUNDLE_KEY_STATUS_TEXT);
            if (mStatusText != null) {
                // The saved title is shown right away, before the service connects.
                setTrackTitle(mStatusText);
            }

            mACWantAnim = savedInstanceState
                    .getBoolean(BUNDLE_KEY_WANT_START_ANIM);

            mACHasRefresh = savedInstanceState.getBoolean(BUNDLE_KEY_HAS_REFRESH);

            mPlaylistIsExpandable = savedInstanceState
                    .getBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoLoading = false;
        }

        Intent startIntent = getIntent();
        boolean fromNotification = false;
        if (startIntent != null) {
            // -1 when the extra is absent; refreshList or onServiceConnected consume it.
            mStartTrackIndex = startIntent.getIntExtra(
                    "AutoPlayTrack", -1);
            fromNotification = startIntent.getBooleanExtra(
                    "fromNotification", false);
        }

        // A fresh start that did not come from the notification plays the
        // list from the beginning.
        mPlayFromStart = savedInstanceState == null && !fromNotification;

        // While the manager loads or expands a list, expandability is computed only on a fresh
        // start; after recreation it comes from the bundle.
        if (Audio592632_PlaylistManager.isLoadingOrExpanding(this)) {

            if (savedInstanceState == null) {
                mPlaylistIsExpandable = mACHasRefresh = Playlist.isExpandable(
                        this, R.array.Audio592632_track_types,
                        R.array.Audio592632_track_files);
            }

            // Only an expansion animates the refresh item; a plain load does not.
            if (Audio592632_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {

            mPlaylistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio592632_track_types, R.array.Audio592632_track_files);
            if (mPlaylistIsExpandable) {
                mACHasRefresh = true;

                // DAY_IN_MILLIS (86400000 ms), one day, is sent as the maximum age of the
                // saved list.
                loadPlaylist(!showingTrackInfo && !trackInfoLoading ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that is not expandable is built synchronously from the four arrays, with
                // the storage key that also serves as its asset folder.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(
                        this);
                playlistBuilder.storageKey = "Audio592632/playlist_3";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder
                        .fromResources(this, R.array.Audio592632_track_files,
                                R.array.Audio592632_track_titles,
                                R.array.Audio592632_track_descriptions,
                                R.array.Audio592632_track_types);
                tracksBuilder.createMode = Playlist.CreateMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                mPlaylist = tracksBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            mOldRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take its colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Ids for the managed dialogs shown with showDialog: the finished info dialog and the progress
     * dialog shown while info loads.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys for state saved in onSaveInstanceState; changing a key string means a bundle
     * saved under the old string is no longer read.
     */
    private static final String BUNDLE_KEY_GTI_ITEM = "GettingTrackInfo";
    private static final String BUNDLE_KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_KEY_ACTI_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String BUNDLE_KEY_STATUS_TEXT = "StatusText";

    private static final String BUNDLE_KEY_WANT_START_ANIM = "StartProgressWhenActionReady";
    private static final String BUNDLE_KEY_HAS_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Creates the two managed dialogs. The info dialog clears showingTrackInfo on OK or cancel;
     * the progress dialog cancels the running fetch when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it
                // each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = (new AlertDialog.Builder(this)).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate because the fetch reports no progress.
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancel stops the fetch, forgets the item and removes the dialog,
                                // so a restored bundle no longer resumes the fetch.
                                if (mACTrackInfoTask != null) {
                                    mACTrackInfoTask.cancel(true);
                                    mACTrackInfoTask = null;
                                    mACTrackInfoItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The info dialog shows only sections with non-empty text. The progress dialog starts the
     * fetch for mACTrackInfoItem: a metadata fetch for live streams, an asset read for bundled
     * files, and a remote read otherwise. The framework calls this each time the dialog is shown,
     * including after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The view is filled only while showingTrackInfo is set; an empty title shows
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView
                            .setText(mACTrackInfoTitle != null
                                    && mACTrackInfoTitle.length() > 0 ? mACTrackInfoTitle
                                    : getString(R.string.track_has_no_title));
                }

                // ***********************************
                // Artist
                // ***********************************

                View artistHeading = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);

                // Each section (heading, divider line, text) is shown or hidden together; the
                // album, year, stream and description sections below follow the same pattern.
                if (mACTrackInfoArtist != null
                        && mACTrackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(mACTrackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // ***********************************
                // Album
                // ***********************************

                View albumHeading = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView
                        .findViewById(R.id.album_text);

                if (mACTrackInfoAlbum != null
                        && mACTrackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(mACTrackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // ***********************************
                // Year
                // ***********************************

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView
                        .findViewById(R.id.year_text);

                if (mACTrackInfoYear != null
                        && mACTrackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(mACTrackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // ***********************************
                // Shoutcast Info
                // ***********************************

                View shoutcastHeading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);

                if (mACTrackInfoShoutcast != null
                        && mACTrackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(mACTrackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // ***********************************
                // Description
                // ***********************************

                View descriptionHeading = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView
                        .findViewById(R.id.description_text);

                if (mACTrackInfoDescription != null
                        && mACTrackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(mACTrackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll is applied after the dialog has been laid out;
                            // scrolling earlier would have no content to move.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, mACTrackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // With no item there is nothing to fetch. Removal is posted so it runs after this
            // prepare call returns.
            final AudioItem currentItem = mACTrackInfoItem;
            if (currentItem == null) {
                if (handler != null) {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }

                    });
                }
                return;
            }

            if (currentItem.source.isLiveStream()) {
                // Only retry a stream whose last metadata fetch did not fail.
                boolean restart = isDifferentFromLastBad(currentItem.uri);
                // False when the uri is null or equals mACLastBadStreamUri. In that case the dialog
                // shows the item with an empty result and no fetch.
                if (restart) {
                    mACTrackInfoItem = currentItem;
                    // The helper also records a failing stream in mACLastBadStreamUri.
                    MetadataFetchTask task = new MetadataFetchTask(new TrackInfoLoadCallback(
                            this, currentItem));
                    mACTrackInfoTask = task;
                    task.execute(new String[]{currentItem.uri});
                    return;
                }
                // The dialog then shows only the item's title and description, with an empty
                // stream section.
                showTrackInfo(currentItem, AudioResult.empty());
                return;
            }

            mACTrackInfoItem = currentItem;

            // For files the stream section stays empty: the callback shows the item with
            // AudioResult.empty(), whatever info it is given.
            final DialogCallback callback = new DialogCallback() {

                @Override
                public void onTrackInfo(TrackInfo info) {
                    showTrackInfo(currentItem, AudioResult.empty());
                }
            };

            // Assets are opened relative to the list folder. For example folder
            // "Audio592632/playlist_3" and uri "a.mp3" give the path
            // "Audio592632/playlist_3/a.mp3".
            if (currentItem.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(callback);
                mACTrackInfoTask = task;
                try {
                    String path = currentItem.uri;
                    // A dialog restored on rotation comes back before the playlist reloads;
                    // its folder is this screen's storage key.
                    String basePath = mPlaylist != null ? mPlaylist.folder : "Audio592632/playlist_3";
                    if (basePath != null && !"".equals(basePath)) {
                        path = basePath + "/" + path;
                    }

                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                } catch (IOException e) {
                    // A missing asset makes openFd throw; the fetch state is cleared and the
                    // progress dialog is removed without an info dialog.
                    e.printStackTrace();
                    mACTrackInfoTask = null;
                    mACTrackInfoItem = null;

                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }

                        });
                    }
                }
                return;
            }

            // Anything that is neither a live stream nor an asset is read from its uri.
            RemoteInfoTask task = new RemoteInfoTask(callback);
            mACTrackInfoTask = task;
            task.execute(new String[]{currentItem.uri});
        }
    }

    /**
     * Share is always shown in the bar when mShowShare is set, and removed otherwise. The refresh
     * item exists only while mACHasRefresh is set, and an animation requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (mShowShare) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }


        if (mACHasRefresh) {
            mACRefreshItem = menu.findItem(R.id.refresh);
            if (mACWantAnim) {
                startRefreshAnimation();
            }
        } else {
            mACRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // *********************************************************************
    // Override of Activity
    // *********************************************************************

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // The fetch is cancelled so its result does not try to show a dialog on a destroyed
        // screen.
        if (mACTrackInfoTask != null) {
            mACTrackInfoTask.cancel(true);
            mACTrackInfoTask = null;
        }
        mACTrackInfoItem = null;

        mAudioService = null;
        // Else the blink keeps ticking on the main thread and holds the destroyed activity.
        if (mTitleBlinker != null) {
            mTitleBlinker.stop();
        }
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. Repeat items need a list and report the event as handled. The
     * shuffle items do not set eventHandled, so super.onOptionsItemSelected also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean eventHandled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                eventHandled = true;
            }
            break;

            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshList can return to it
                // once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                eventHandled = true;
            }
            break;

            case R.id.repeat_mode_off: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.share: {
                String extra = "";
                // Sharing prefers the service's now playing text, skipping no_track, and appends
                // the current item's uri when it has a link. With no service track it describes
                // this list's current item; any empty result falls back to the app name.
                if (mAudioService != null
                        && mAudioService.hasTrack()) {
                    String title = mAudioService
                            .getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        extra = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = mAudioService
                            .getCurrentItem();
                    if (currentTrack != null && currentTrack.hasLink()) {
                        if (extra.length() > 0) {
                            extra += " ";
                        }

                        extra += currentTrack.uri;
                    }
                } else if (mPlaylist != null
                        && mPlaylist.getCurrentIndex() != -1) {
                    extra = describeTrack(mPlaylist.getCurrentItem());
                }

                if (extra.length() == 0) {
                    extra = getString(R.string.listening_to,
                            AppSettings.getNameForIndex(this, mDefaultAppThemeColor));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, extra);
                startActivity(i);

                eventHandled = true;
            }
            break;

            case R.id.stop: {
                if (mAudioService != null) {
                    Intent stopIntent = new Intent(mAudioService.getStopAction(), null, this,
                            mAudioService.getClass());
                    startService(stopIntent);
                }

                eventHandled = true;
            }
            break;
        }

        return eventHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here makes the scroll position survive both rotation and leaving the screen.
        saveListPosition();

        mRetainingInstance = false;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem selectedItem = shuffleMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off entry.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem selectedItem = repeatMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the sound types that setSoundWithPermission used as request codes; a
        // grant finishes the stored request with the pending index, and a denial does nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSoundType(mPendingItemIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsSoundType(mPendingItemIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(mPendingItemIndex,
                            RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // The pending request is cleared for every code, whether it was granted, denied or passed
        // to the base class.
        mPendingPermissionCode = -1;
        mPendingItemIndex = -1;
    }

    /**
     * Only expandable lists react: an EXPANDED status expands again, and a SAVED status reloads if
     * the saved copy is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (mPlaylistIsExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio592632_PlaylistManager.getStatus(
                    this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload the saved list if it is older than a day.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back. The fetch item is stored only while a fetch is
     * pending, and the scroll offset only while the info dialog shows, so a closed dialog is not
     * restored.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);

        if (mACTrackInfoItem != null) {
            savedState.putParcelable(BUNDLE_KEY_GTI_ITEM, mACTrackInfoItem);
        }
        savedState.putString(BUNDLE_KEY_ACTI_LAST_BAD_HTML, mACLastBadStreamUri);

        savedState.putBoolean(BUNDLE_KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                mACTrackInfoScrollY = view.getScrollY();
                savedState.putInt(BUNDLE_KEY_TRACK_INFO_SCROLL_Y,
                        mACTrackInfoScrollY);
            }
        }

        savedState.putString(BUNDLE_KEY_TRACK_INFO_TITLE, mACTrackInfoTitle);
        savedState.putString(BUNDLE_KEY_TRACK_INFO_ALBUM, mACTrackInfoAlbum);
        savedState.putString(BUNDLE_KEY_TRACK_INFO_ARTIST, mACTrackInfoArtist);
        savedState.putString(BUNDLE_KEY_TRACK_INFO_YEAR, mACTrackInfoYear);
        savedState.putString(BUNDLE_KEY_TRACK_INFO_SHOUTCAST,
                mACTrackInfoShoutcast);
        savedState.putString(BUNDLE_KEY_TRACK_INFO_DESCRIPTION,
                mACTrackInfoDescription);

        savedState.putBoolean(BUNDLE_KEY_WANT_START_ANIM, mACWantAnim);
        savedState.putBoolean(BUNDLE_KEY_HAS_REFRESH, mACHasRefresh);

        savedState.putBoolean(BUNDLE_KEY_PLAYLIST_IS_EXPANDABLE,
                mPlaylistIsExpandable);

        savedState.putString(BUNDLE_KEY_STATUS_TEXT, mStatusText);
    }

    /**
     * Reads the player type, binds the player service unless connected or already binding,
     * registers the three local receivers, and redraws the controls. onStop undoes each of these
     * steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        mServType = PodcastPreferences.getPlayerType(this);

        if (!mServiceConnected && !mBinding) {
            mBinding = true;
            Intent playIntent = new Intent("com.bridetix.apps.audio.action.START", null,
                    this, AudioService.class);
            // Binding with BIND_AUTO_CREATE creates the service if it is not running; the START
            // action and player type 0 travel with the bind intent.
            playIntent.putExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (mAudioServiceReceiver == null) {
            IntentFilter statusIntentFilter = new IntentFilter(
                    "com.bridetix.apps.broadcast.STATE_CHANGED");
            statusIntentFilter
                    .addAction("com.bridetix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusIntentFilter
                    .addAction("com.bridetix.apps.broadcast.POSITION_CHANGED");
            statusIntentFilter.addAction("com.bridetix.apps.broadcast.TRACK_CHANGED");
            statusIntentFilter.addAction("com.bridetix.apps.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver,
                        statusIntentFilter);
            }
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter(
                    "com.bridetix.apps.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.bridetix.apps.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver,
                        ringtoneIntentFilter);
            }
        }

        if (mPlaylistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                    "com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter
                    .addAction("com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter
                    .addAction("com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter
                    .addAction("com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction("com.examplestudio.audio.Audio592632.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter
                    .addCategory(Intent.CATEGORY_DEFAULT);

            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null) {
                mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver,
                        playlistManagerIntentFilter);
            }
        }

        // Runs before the service connects, so it usually shows the disconnected state until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written out before the screen goes away, unless a save or an
        // expansion is already running.
        if (mPlaylistIsExpandable
                && !Audio592632_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the service is unbound, since it reads mAudioService
        // and the cache service while it runs.
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // A pending bind, or one whose service disconnected, is undone too.
        if (mServiceConnected || mBinding) {
            unbindService(playerConnection);
            mServiceConnected = false;
            mBinding = false;
        }

        if (mAudioServiceReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }

        if (mSetRingtoneReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }

        if (mPlaylistManagerReceiver != null) {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Dropping these views makes the next lookups find them again; with mTitle null,
        // updatePlaybackUi will also refresh the title from the service.
        mTitle = null;
        mSeekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Picks the primary colour from the toolbar theme when paletteBody is -1, or uses paletteBody
     * itself, and derives the secondary colour from it. It then tints the controls: primary for
     * buttons and times, secondary for both indicators.
     */
    private void applyThemeColors(int paletteBody) {
        if (paletteBody == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                mPrimaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
                        toolbarTheme));
            }
        } else {
            mPrimaryColor = paletteBody;
        }

        // Without a toolbar theme the secondary colour equals the primary colour.
        mSecondaryColor = mPrimaryColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            mSecondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
                    toolbarTheme), mPrimaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(mPrimaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(mPrimaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(
                R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(mPrimaryColor);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(int adapterPosition) {
        if (adapterPosition < 0) {
            return;
        }

        playTrack(adapterPosition);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as its item id and its action as its group id, which
     * onContextItemSelected decodes. A row without an item keeps only the generic header and gets
     * no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int adapterPosition) {
        if (mPlaylist != null && mPlaylist.isValidIndex(adapterPosition)) {
            AudioItem item = mPlaylist.getItem(adapterPosition);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterPosition, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as the flag.
            if (mEnableRingtone && hasTelephony()) {
                menu.add(1, adapterPosition, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (mEnableNotification) {
                menu.add(2, adapterPosition, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (mEnableAlarm) {
                menu.add(3, adapterPosition, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (mEnableShare) {
                menu.add(4, adapterPosition, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The first call creates the adapter; later calls swap the list into it. It then scrolls to
     * the saved position and, once both a list and a service exist, consumes the start-track
     * request the same way onServiceConnected does.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(
                    this, this, this, mPlaylist,
                    R.layout.audio_list_row_audio592632);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        restoreListPosition();

        // Example: the service paused on another list with mStartTrackIndex 2 plays track 2;
        // paused on this list it leaves the track alone. Both flags are cleared either way.
        if (mPlaylist != null && mAudioService != null) {
            if (mStartTrackIndex >= 0) {
                boolean sameList = mPlaylist
                        .isSameAs(mAudioService
                                .getPlaylist());
                if (mAudioService.isStopped()
                        || (mAudioService.isPaused() && !sameList)) {
                    playTrack(mStartTrackIndex);
                }

                mStartTrackIndex = -1;
                mPlayFromStart = false;
            } else if (mPlayFromStart) {
                boolean sameList = mPlaylist
                        .isSameAs(mAudioService
                                .getPlaylist());
                if (mAudioService.isStopped()
                        || (mAudioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                mPlayFromStart = false;
            }
        }
    }

    /**
     * The stored preference comes first. getSavedRepeatMode yields a mode whenever the preference
     * file is available, defaulting to OFF, so the list, the service and the final OFF only apply
     * without it.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.repeatMode;
            } else if (mAudioService != null) {
                mode = mAudioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode: stored preference, then list, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (mPlaylist != null) {
                mode = mPlaylist.shuffleMode;
            } else if (mAudioService != null) {
                mode = mAudioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private SharedPreferences getAudioPrefs() {
        // A single preference file, whose name does not depend on this class, holds REPEAT_MODE
        // and PLAYLIST_MODE.
        return getSharedPreferences("com.bridetix.apps.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored enum name is parsed with valueOf; with nothing stored the default name OFF is
     * parsed.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            mode = Playlist.RepeatMode.valueOf(sp.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sp = getAudioPrefs();
        if (sp != null) {
            mode = Playlist.ShuffleMode.valueOf(sp.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * getPreferences is private to this activity class, so the saved scroll index belongs to this
     * screen alone.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with the list's
     * playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when this screen's list is the one the service is playing; many handlers use it to
     * ignore another screen's playback.
     */
    private boolean isPlayingCurrentPlaylist() {
        return mAudioService != null && mPlaylist != null &&
                mPlaylist.isSameAs(mAudioService.getPlaylist());
    }

    /**
     * Before Android M no runtime grant exists for writing system settings, so it counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System
                    .canWrite(this);
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony; only a phone type of NONE rules it out.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * With no refresh item yet the request is remembered, and onCreateOptionsMenu starts the
     * animation later.
     */
    private void startRefreshAnimation() {
        if (mACRefreshItem != null) {
            MenuItemCompat.expandActionView(mACRefreshItem);
            mACWantAnim = false;
        } else {
            // Start it once the menu item exists.
            mACWantAnim = true;
        }
    }

    /**
     * The pending request is cleared even when there is no item to collapse.
     */
    private void stopRefreshAnimation() {
        if (mACRefreshItem != null) {
            MenuItemCompat.collapseActionView(mACRefreshItem);
        }
        mACWantAnim = false;
    }

    /**
     * Records the request and offers the system write-settings screen for this package. Its result
     * returns to onActivityResult with code 50; declining or cancelling drops the request.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        mPendingPermissionCode = type;
        mPendingItemIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:"
                                        + "com.bridetix.apps"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPendingPermissionCode = -1;
                                mPendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingPermissionCode = -1;
                        mPendingItemIndex = -1;
                    }
                });

    }

    /**
     * Connects the seek bar, times, title and buttons to the service when it plays this list;
     * otherwise it resets them all to the idle state with no_track as the title. It also starts
     * progressUpdater while the service is playing.
     */
    private void updatePlaybackUi() {
        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        if (mSeekBar != null) {
            if (mAudioService != null && isPlayingCurrentPlaylist()) {
                mSeekBar.setEnabled(true);
                if (mAudioService.hasTrack()) {
                    mSeekBar.setMax(mAudioService.getDuration());
                    // The service title replaces the current one only when the title view is not
                    // cached, no status is recorded, or the status reads no_track, so an error
                    // text stays on screen.
                    if (mTitle == null || mStatusText == null || mStatusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mAudioService.getNowPlayingText());
                    }

                    int position = mAudioService.getPosition();
                    String s = "0:00";
                    if (position != -1) {
                        mSeekBar.setProgress(position);
                        s = TimeFormatter.format(position);
                    } else {
                        mSeekBar.setProgress(0);
                    }
                    setCurrentTimeText(s);

                    // A duration of -1 shows 0:00 as the total time.
                    int duration = mAudioService.getDuration();
                    String d = "0:00";
                    if (duration != -1) {
                        d = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(d);

                    if (mAudioService.isPlaying()) {
                        mSeekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    mSeekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this list; the time label
                // follows the drag in every case.
                mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromuser) {
                        if (fromuser && mAudioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                mAudioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(mAudioService.isPlaying());
            } else {
                mSeekBar.setEnabled(false);
                mSeekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                // The rows are redrawn so no row keeps a playing mark.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * OFF uses the plain repeat icon with the secondary tint; ONE_TRACK uses the repeat-one icon
     * and ALL_TRACKS the plain icon, both with the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE keeps whatever drawable is set and only switches to the primary tint; the other
     * modes set the plain icon with the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(mPrimaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(mSecondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener buttonListener,
                                      DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only when playing and the service is playing this list; any other case shows
        // play.
        boolean wantPause = playing && isPlayingCurrentPlaylist();

        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (wantPause) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (wantPause) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackInfo(AudioItem item, AudioResult result) {
        String shoutcast;
        // A result other than AudioResult.empty() fills the stream section. The song title follows
        // the track title after two line separators, so "Radio" and "Song" give "Radio", an empty
        // line, then "Song". A nonzero online shows as online.
        if (result != null && result != AudioResult.empty()) {
            String lineDivider = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                mACTrackInfoTitle = item.title + lineDivider + lineDivider
                        + result.getSongTitle();
            } else {
                mACTrackInfoTitle = item.title;
            }

            shoutcast = getString(result.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + lineDivider
                    + getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)
                    + lineDivider
                    + getString(R.string.metadata_peak_listeners,
                    result.peakListeners)
                    + lineDivider
                    + getString(R.string.metadata_max_listeners,
                    result.maxListeners)
                    + lineDivider
                    + getString(R.string.metadata_bitrate,
                    result.bitrate);
        } else {
            mACTrackInfoTitle = item.title;
            shoutcast = "";
        }

        mACTrackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked, so only title, stream data and description
        // can appear; the description comes from the item.
        mACTrackInfoArtist = "";
        mACTrackInfoAlbum = "";
        mACTrackInfoYear = "";
        mACTrackInfoDescription = item.description;
    }

    /**
     * May be called from a worker callback: the fields are cleared at once, and the dialog swap is
     * posted to the UI thread. The progress dialog is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        mACTrackInfoTask = null;
        mACTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(item, result);
                    mACTrackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }

            });
        }
    }

    private boolean isDifferentFromLastBad(String s) {
        return s != null && !s.equals(mACLastBadStreamUri);
    }

    /**
     * True only with a bound cache service and a non-empty file name whose file exists at the path
     * the service builds.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return mAudioCacheService != null && fileName != null && fileName.length() > 0
                && new File(mAudioCacheService.getFilePath(fileName)).exists();
    }

    // Hands the loaded playlist to the service, keeping the service's current track.
    private void synchronizePlaylist(Playlist playlist) {
        if (mAudioService != null && playlist != null) {
            Playlist servicePlaylist = mAudioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginMerge();
                // When the service's list is not equal to mPlaylist but isSameAs the new one, its
                // current track is carried over: the service index if its item still matches the
                // player's current item, otherwise the player's item looked up by identity and
                // then by uri. An index that is not valid in the new list leaves its index as it
                // is.
                if (!servicePlaylist.isEqualTo(mPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        // A service list for some other playlist is left alone and nothing is
                        // handed over.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.tracksMatch(servicePlaylist.getItem(index),
                            mAudioService.getCurrentItem())) {
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The player's state is copied into the new list so its rows show playing or
                // paused correctly.
                playlist.playbackState = mAudioService.getState();
            }
            // Reached for a matching list, for the same list, or when the player had none. The
            // start index restarts with every hand-over, as it does everywhere else in this class.
            mAudioService.setPlaylist(playlist);
            mAudioService.startIndex = 0;
        }
    }

    /**
     * The list is put in the manager's static slot before the service is started, since the SAVE
     * action reads it from there.
     */
    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent(
                "com.examplestudio.audio.Audio592632.PlaylistManager.action.SAVE",
                null, this, Audio592632_PlaylistManager.class);
        playlistManagerIntent.putExtra(
                "com.examplestudio.audio.PlaylistManager.extra.FILENAME", "Audio592632_playlist.json");

        Audio592632_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(playlistManagerIntent);
    }

    /**
     * Asks the manager to rebuild the list from the four array resources and save it as
     * Audio592632_playlist.json, then animates the refresh item. The result comes back as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent(
                "com.examplestudio.audio.Audio592632.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(),
                Audio592632_PlaylistManager.class);

        // The list handed over is built without fromResources; the manager gets the four array
        // resources and is asked to save after expanding. It carries the id and modes this screen
        // uses.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(
                this);
        playlistBuilder.storageKey = "Audio592632/playlist_3";
        playlistBuilder.createMode = Playlist.CreateMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();

        Audio592632_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        playlistManagerIntent.putExtra(
                "com.examplestudio.audio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio592632_track_files);
        playlistManagerIntent.putExtra(
                "com.examplestudio.audio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio592632_track_titles);
        playlistManagerIntent.putExtra(
                "com.examplestudio.audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio592632_track_descriptions);
        playlistManagerIntent.putExtra(
                "com.examplestudio.audio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio592632_track_types);

        playlistManagerIntent.putExtra(
                "com.examplestudio.audio.PlaylistManager.extra.FILENAME",
                "Audio592632_playlist.json");

        playlistManagerIntent.putExtra(
                "com.examplestudio.audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistManagerIntent);

        startRefreshAnimation();
    }

    /**
     * Checks, in order, mounted storage, a list, a valid index, a non-live item, and telephony for
     * ringtones. Each failure shows a toast; success starts SetRingtoneService with the item, the
     * list folder and the sound type.
     */
    private void setAsSoundType(int index, int soundType) {
        if (Audio592632.isExternalStorageMounted()) {
            AudioItem item = null;
            if (mPlaylist != null) {
                if (mPlaylist.isValidIndex(index)) {
                    item = mPlaylist.getItem(index);
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony()
                                && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingIntent = new Intent(this,
                                    SetRingtoneService.class);
                            setRingIntent.putExtra("com.bridetix.apps.SetRingtoneService.AUDIO_ITEM", item);
                            setRingIntent.putExtra(
                                    "com.bridetix.apps.SetRingtoneService.AUDIO_FOLDER",
                                    mPlaylist.folder);
                            setRingIntent.putExtra("com.bridetix.apps.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(setRingIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Asks the manager to load Audio592632_playlist.json if it is no older than maxAgeMillis; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistManagerIntent = new Intent(
                "com.examplestudio.audio.Audio592632.PlaylistManager.action.LOAD",
                null, this, Audio592632_PlaylistManager.class);
        playlistManagerIntent.putExtra(
                "com.examplestudio.audio.PlaylistManager.extra.FILENAME", "Audio592632_playlist.json");
        playlistManagerIntent.putExtra(
                "com.examplestudio.audio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(playlistManagerIntent);
    }

    /**
     * Moves this list to the index and looks the item up through the adapter, so nothing plays if
     * the adapter has no item there or there is no service. Otherwise the service gets this list
     * and a play intent for the index.
     */
    private void playTrack(int trackIndex) {
        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if (item != null && mAudioService != null) {
            mAudioService
                    .setPlaylist(mPlaylist);
            mAudioService.startIndex = 0;
            mAudioService
                    .setAutoPlay(false);

            Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this,
                    mAudioService.getClass());
            playIntent.putExtra("com.bridetix.apps.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Clearing the cached view lets updatePlaybackUi replace the title with the new
            // track's text.
            mTitle = null;

            // Without a connection, bind with the play intent; onServiceConnected then redraws the
            // controls.
            if (!mServiceConnected) {
                mBinding = true;
                bindService(playIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The status text is recorded even when the view is missing, so onSaveInstanceState and the
     * no_track checks still see it.
     */
    private void setTrackTitle(String title) {
        mStatusText = title;
        if (mTitle == null) {
            mTitle = (TextView) findViewById(R.id.track_title);
        }
        if (mTitle != null) {
            mTitle.setText(title);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (mTotalTime == null) {
            mTotalTime = (TextView) findViewById(R.id.time_total);
        }

        if (mTotalTime != null) {
            mTotalTime.setText(totalTime);
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (mCurrentTime == null) {
            mCurrentTime = (TextView) findViewById(R.id.time_current);
        }

        if (mCurrentTime != null) {
            mCurrentTime.setText(currentTime);
        }
    }

    /**
     * Applies the mode to the service, this list and the indicator, then stores its name under
     * REPEAT_MODE. A null or empty toastText, as from the menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (mAudioService != null) {
            mAudioService.setRepeatMode(repeatMode);
        }

        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on both lists and stores it under PLAYLIST_MODE. Turning shuffle on reshuffles
     * this list, and reshuffles the service's list unless it already has the same order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                mPlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (mAudioService != null) {
            servicePlaylist = mAudioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Don't shuffle the service's list again if it already has
                // the same order as ours.
                boolean same = mPlaylist != null && servicePlaylist.hasSameOrder(mPlaylist);
                if (!same) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their display strings; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId = R.string.ringtone;

        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: "
                        + soundType);

        }
        return getString(resId);
    }

    /**
     * Restarting the timer is the only step; the tick itself handles a missing time view.
     */
    private void startTitleBlink() {
        if (mTitleBlinker != null) {
            mTitleBlinker.start();
        }
    }

    private void stopTitleBlink() {
        // Nothing happens until the time view has been looked up; stopping also makes the time
        // visible, so a blink that ended hidden does not leave it hidden.
        if (mTitleBlinker != null && mCurrentTime != null) {
            mTitleBlinker.stop();
            mCurrentTime.setVisibility(View.VISIBLE);
        }
    }
}
