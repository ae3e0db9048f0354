/*
 * Runs a music player screen that lists a playlist in a RecyclerView, mirrors the state of a bound
 * AudioService and sends it play, pause, stop, skip, shuffle and repeat requests as intents. The
 * playlist is either built straight from resource arrays or, when it is expandable, loaded and
 * expanded by Audio592611_PlaylistManager, which reports back by local broadcast to
 * PlaylistManagerReceiver. Playback state, position, title and errors arrive the same way through
 * AudioServiceReceiver. The service binding and all three receivers are set up in onStart and
 * undone in onStop, so the screen only follows the service while it is started. Shuffle and repeat
 * modes are saved in shared preferences and read back as the defaults whenever a playlist is built
 * or replaced. Track context menu actions set a track as ringtone, notification or alarm sound
 * after the write-settings and storage permission steps, share it, open its info dialog, or manage
 * its download cache.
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
 * Serves as the click listener for the control bar buttons and, through refreshAdapter, as both
 * the track-click and the context-menu listener of PlaylistAdapter.
 */
public class Audio592611 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private static boolean firstRun = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not loaded yet; onCreate fills it from AppSettings, and the share actions pass it
     * to AppSettings.getNameForIndex to get the fallback label when no track text can be built.
     */
    int defaultAppThemeColor = -1;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult; it is kept
     * apart from the codes 1 to 3 that the storage permission request uses.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The pending sound request: 1 ringtone, 2 notification, 3 alarm, together with the track
     * index below. Both are -1 when nothing is pending and are reset after every grant, denial or
     * cancel, because the answer arrives later through a dialog, the settings screen or the
     * permission callback.
     */
    private int permissionRequestType = -1;
    private int permissionItemIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    private int toolbarColor;
    private Toast toast = null;
    /**
     * Both colors start as the same mostly opaque white; applyColorTheme replaces them with theme
     * colors, and the shuffle and repeat icons use activeColor when their mode is on and
     * inactiveColor when it is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private boolean shareMenuEnabled = true;

    private LocalBroadcastManager broadcastManager;

    private AudioService audioService;

    /**
     * Set only by cacheConnection. While it is null the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBoundFlag;

    /**
     * Each flag decides whether its entry is added in onCreateTrackContextMenu and is checked
     * again in onContextItemSelected before the action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Flipped on each blink tick so the current time text alternates between shown and hidden
     * while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Posts from background callbacks, such as the track info tasks, run through this handler so
     * the dialog work in showTrackInfo happens on the thread that created the activity.
     */
    private final Handler uiHandler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed by
     * refreshAdapter or onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * True only on a fresh launch that did not come from a notification; it asks for track 0 to
     * start once, and is cleared as soon as that decision has been made.
     */
    private boolean startPlaybackPending;

    /**
     * Inflated by onCreateDialog(2) and read by onPrepareDialog to fill the sections and by
     * onSaveInstanceState to record the scroll offset.
     */
    private View trackInfoView;

    /**
     * Scroll offset of the info dialog, saved on rotation and reapplied in onPrepareDialog;
     * showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The track info texts are filled by setTrackInfoFromMetadata or restored from the saved
     * state; onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched. It is saved across rotation so the progress dialog can
     * restart the fetch, and cleared when the result is shown, fails or is cancelled.
     */
    AudioItem gettingInfoItem;
    /**
     * True while the info dialog is open; its OK and cancel handlers clear it so a later rotation
     * does not bring the dialog back.
     */
    boolean showingTrackInfo;

    /**
     * True when the resource track list needs expanding by Audio592611_PlaylistManager; it decides
     * between loading and building the list, and whether the playlist is saved on stop and
     * reloaded on restart.
     */
    private boolean playlistExpandable;

    /**
     * The running info fetch, if any; the progress dialog's cancel handler and onDestroy cancel
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Written and read across threads, hence volatile; it is saved with the instance state, and a
     * live stream whose uri equals it gets an empty result instead of a metadata fetch.
     */
    volatile String lastBadStreamUri;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheManager cacheManager;
    /**
     * The refresh action; startRefreshSpinner expands it into its progress view when it exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was asked for before the menu existed, so onCreateOptionsMenu can start
     * it; saved across rotation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; true for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * The list this screen shows. It may become the very same object the service holds, after
     * onServiceConnected adopts the service's copy.
     */
    private Playlist playlist;

    private Audio592611.CacheSyncTask cacheSyncTask;

    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested marks a bind that was
     * issued. onStart binds only when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean configRetained;
    /**
     * Last text handed to setTrackTitle. It is saved with the instance state and compared with the
     * no_track string to decide whether a new title may replace it.
     */
    private String statusText;

    /**
     * True only for a non-null uri that differs from lastBadStreamUri. A null lastBadStreamUri never matches.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * Builds "audio" + "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon,
     * saves the mode and shows the message if one is given. A null or empty message shows nothing,
     * which is how the options menu path stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Choosing SHUFFLE reshuffles the local list each time; SEQUENTIAL only changes the mode
        // field here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or its order
                // differs from the local list just shuffled, so a list already in the same order
                // is not scrambled a second time.
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved as PLAYLIST_MODE; getDefaultShuffleMode reads this key first, so from now
                // on it decides the mode used when playlists are rebuilt or replaced.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The SHUFFLE case keeps the current drawable and only tints it activeColor; every other mode
     * resets the plain shuffle drawable and tints it inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int tintColor;

            switch (shuffleMode) {
                case SHUFFLE:
                    tintColor = activeColor;
                    break;
                case SEQUENTIAL:
                    tintColor = inactiveColor;
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                default:
                    tintColor = inactiveColor;
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order as setShuffleMode: service first, then the local list, the icon, the REPEAT_MODE
     * preference and the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its setter rather than a field, so it applies to
        // whatever list it currently holds.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, and both
     * finish tinted activeColor by the call after the switch; OFF returns early after tinting the
     * plain drawable inactiveColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int tintColor;

            switch (repeatMode) {
                case ONE_TRACK:
                    tintColor = activeColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = activeColor;
                    break;
                case OFF:
                default:
                    tintColor = inactiveColor;
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    // Hands a freshly loaded playlist to the service, keeping the current track position
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list; when the service holds no list yet,
        // the new list is handed over without any index matching.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginMerge();
                // If the service is playing the list this screen already had, the index search is
                // skipped and only the playback state is copied before the hand-over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is on some other list, so it keeps that list and startIndex
                        // is left alone.
                        return;
                    }
                    int newIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when it still points at the service's
                    // current item; otherwise the current item is looked up in the new list by
                    // item and then by uri. Example: the current track moved from index 4 to 2 in
                    // the refreshed list, so indexOf returns 2.
                    if (newIndex == -1 || !AudioItem.tracksMatch(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        // Try to find the new index of the current track
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            newIndex = newPlaylist.indexOf(newItem);
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(newItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // A failed search leaves -1, which is not a valid index, so the new list keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                // Copied so the new list shows the same playing, paused or stopped state that the
                // service reports.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every call site that hands the service a playlist also resets startIndex to 0.
            // Keep the two together.
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's results: LOADED and EXPANDED replace the playlist, NOT_LOADED
     * triggers an expansion from the resource arrays, and ERROR with ERROR_EXPANDING stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist loaded;
            boolean handToService;

            final String action = intent.getAction();
            if ("com.example.player.Audio592611.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the refreshed playlist to the service if it was playing this one
                handToService = audioService != null ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) : false;
                // Read before the swap. Each getter prefers the saved preference and otherwise
                // falls back to the playlist field, which at this point still refers to the
                // outgoing list.
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                // handToService above compares the service's list with the playlist being replaced.
                // It has to be computed before the assignment below, or it would compare against
                // the new list.
                loaded = Audio592611_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    // The loaded list's own modes are overwritten with the screen's saved
                    // defaults, so a refresh never changes the user's shuffle or repeat choice.
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs after playlist already refers to the loaded list, so its isEqualTo
                    // check compares the service's list with the loaded one.
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getDefaultShuffleMode());
                    updateRepeatIcon(getDefaultRepeatMode());

                    // Writes the loaded list back through the manager; the EXPANDED branch skips
                    // this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    // Uses the check taken before the swap, so the service only receives the
                    // loaded list when it had no list or was playing the one just replaced.
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the seek bar, times and buttons for the new list, and resumes the
                    // blink if the service is paused on it.
                    updateSeekBarState();
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.example.player.Audio592611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so one is expanded from the resource arrays;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("com.example.player.Audio592611.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only hand the refreshed playlist to the service if it was playing this one
                handToService = audioService != null ? ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)) : false;
                final Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                loaded = Audio592611_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getDefaultShuffleMode());
                    updateRepeatIcon(getDefaultRepeatMode());

                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the spinner even when the manager returned no playlist, so a failed
                // expansion does not leave it spinning.
                stopRefreshSpinner();
            } else if ("com.example.player.Audio592611.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.example.player.Audio592611.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.example.player.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status name must match a PlaylistStatus constant, or valueOf throws
                    // IllegalArgumentException; only ERROR_EXPANDING triggers any action.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Creates one Toast lazily with empty text and reuses it, so each message replaces the text of
     * that single toast; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from whichever details are non-empty and appends the
     * uri when the item has a link. Examples: title "T", artist "A", year "Y" give "T (A, Y)";
     * title "T" with only album "B" gives "T (B)". Without a title the uri alone is used and
     * hasLink is not checked.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist =  artist != null && artist.length() > 0;
                boolean hasAlbum =  album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlaying = title;
                // The parentheses only appear when at least one detail exists, so a bare title
                // stays "T".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                nowPlaying += year;
                            }
                        }
                    }
                    nowPlaying += ")";
                }
                // When hasLink() is true, the uri is appended after one space, for example "T (A)
                // http-uri".
                if (item.hasLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // Only reached when the title is null or empty; an item without title or uri gives
                // an empty result.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        // The text is passed through listening_to. With no title, details or uri it is empty, so
        // the callers fall back to the app label.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Fills the fields that onPrepareDialog reads. It is called on the main thread from the
     * Runnable that showTrackInfo posts.
     */
    private void setTrackInfoFromMetadata(AudioItem item, AudioResult result) {
        String shoutcast;
        // Any non-null result other than the value AudioResult.empty() returns (compared with !=)
        // adds the song title and a stream summary; anything else shows just the item title.
        if (result != null && result != AudioResult.empty()) {
            String separator = System.getProperty("line.separator");
            // The song title is placed under the item title after a blank line, for example
            // "Station" followed by two line separators and then "Song"; an empty song title
            // leaves the item title alone.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    result.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    result.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // The stream summary lists online or offline status (a nonzero result.online means online),
        // current and unique listeners, peak, maximum and bitrate, one per line.
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared so those sections hide, while the description comes
        // straight from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called when a fetch completes, or with an empty result for a live stream whose uri matches
     * lastBadStreamUri. The task and pending item are cleared at once so the next
     * onPrepareDialog(3) does not start another fetch, and the dialog work is posted to the
     * handler's thread.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        gettingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog and dialog 2 the info dialog. removeDialog
                    // drops the cached progress dialog so it is built afresh next time.
                    removeDialog(3);
                    setTrackInfoFromMetadata(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Keeps the control bar in step with the service's STATE_CHANGED, POSITION_CHANGED,
     * NOW_PLAYING_TEXT_CHANGED and ERROR broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;
            int position;

            final String action = intent.getAction();

            // isCurrentPlaylistPlaying also needs a bound service, so broadcasts that arrive
            // before the bind completes are dropped as well.
            if (!isCurrentPlaylistPlaying()) {
                // Do nothing if the current playlist is not the one being played
                return;
            }

            if ("com.bridetix.apps.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.bridetix.apps.extra.STATE");
                intent.getIntExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
                // The state name has to match a PlaybackState constant; valueOf throws on an
                // unknown name and throws NullPointerException when the extra is missing.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is starting, so the title comes from the service and the
                    // position restarts at zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop drops the cached seekBar, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the title is cleared, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows so the list can reflect the new playback
                // state.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bridetix.apps.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit the seek bar's max comes from in
                    // updateSeekBarState, and it is formatted by TimeFormatter for the time text.
                    position = intent.getIntExtra("com.bridetix.apps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.bridetix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.bridetix.apps.extra.NOW_PLAYING_TEXT");
                // An empty or missing title shows no_track; a real title is blanked while the
                // service is stopped unless the screen already shows no_track.
                if (newTitle != null && newTitle.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        newTitle = "";
                    }
                } else {
                    newTitle = getString(R.string.no_track);
                }
                setTrackTitle(newTitle);
            } else if ("com.bridetix.apps.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bridetix.apps.broadcast.ERROR".equals(action)) {
                // Error text from the service replaces the title; a missing message leaves the
                // title as it is.
                String message = intent.getStringExtra("com.bridetix.apps.extra.ERROR_MESSAGE");
                if (message != null) setTrackTitle(message);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.bridetix.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.bridetix.apps.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Reports telephony unless the manager says PHONE_TYPE_NONE; with no TelephonyManager at all
     * it still returns true.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            int type = tm.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) result = false;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Storage permission step of setting a track sound. The type doubles as the permission request
     * code, so onRequestPermissionsResult can map 1, 2 and 3 back to ringtone, notification and
     * alarm. When the permission is already granted the sound is set at once and the pending
     * fields are cleared.
     */
    private void requestWritePermission(int type, int trackIndex) {
        this.permissionRequestType = type;
        this.permissionItemIndex = trackIndex;

        // The request is remembered in the fields before any dialog or request, because both
        // answer asynchronously.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // Reads the field rather than type, since this click arrives after
                                // the method returned.
                                ActivityCompat.requestPermissions(Audio592611.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission already granted: 1, 2 and 3 map to the three RingtoneManager types; any
            // other value does nothing.
            switch (type) {
                case 1:
                    setAsTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestType = -1;
            permissionItemIndex = -1;
        }
    }

    /**
     * Runs its checks in order: external storage mounted, playlist present, index valid, not a
     * live stream, and for ringtones a telephony-capable device. Then SetRingtoneService receives
     * the item, the playlist folder and the sound type. An invalid index leaves item null and
     * shows the could-not-get-item error.
     */
    private void setAsTrackSound(int index, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Checked before telephony, so a live stream on a device without telephony
                    // gets the live stream message.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs telephony; notification and alarm sounds still
                    // go ahead on such devices.
                    if (!hasTelephony()) {
                        if (type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    // The work continues in SetRingtoneService; its result broadcasts go to
                    // SetRingtoneReceiver, which is registered in onStart.
                    Intent service = new Intent(this, SetRingtoneService.class);
                    service.putExtra("com.bridetix.apps.SetRingtoneService.AUDIO_ITEM", item);
                    service.putExtra("com.bridetix.apps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    service.putExtra("com.bridetix.apps.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(service);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types passed by setAsTrackSound's callers and throws
     * IllegalArgumentException for any other value.
     */
    private String getTypeLabel(int type) {
        int labelId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(labelId);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is left to the shared ParentChecker, with
        // "material" as its argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title and the "Audio" type below identify this screen to the base class.
        return getString(R.string.Audio592611_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Only the write-settings request code is handled here; super still receives every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // When the user granted write settings, the pending request moves on to the
                // storage permission step; otherwise the pending fields are cleared.
                if (canWriteSettings()) {
                    if (permissionRequestType != -1 && permissionItemIndex != -1) {
                        // Try setting the sound with the requested type again
                        requestWritePermission(permissionRequestType, permissionItemIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A toolbarColor of -1 leaves the control bar background alone; the status bar color is passed
     * on either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int statusBarColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlsBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(statusBarColor);
    }

    /**
     * Works out activeColor from the swatch or, for -1, from the toolbar theme's primary color,
     * then inactiveColor as that theme's secondary color. The playback buttons and time texts get
     * activeColor, while the shuffle and repeat icons get inactiveColor until updateShuffleIcon
     * and updateRepeatIcon run.
     */
    private void applyColorTheme(int swatchColor) {
        int themeID;
        if (swatchColor != -1) {
            activeColor = swatchColor;
        } else {
            // Fall back to the toolbar theme's primary color
            themeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeID));
            }
        }
        // Without a toolbar theme attribute, inactiveColor stays equal to activeColor, so on and
        // off icons look the same.
        inactiveColor = activeColor;

        // Looked up again because the swatch branch above never set themeID.
        themeID = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeID), activeColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // These tints do not depend on the current mode; the mode-based tints come later from
        // onServiceConnected and the playlist broadcasts.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totTimeText = (TextView)findViewById(R.id.time_total);
        if (totTimeText != null) {
            totTimeText.setTextColor(activeColor);
        }
    }


    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks the submenu entries that match the saved modes each time the menu is shown, so the
     * checks follow changes made with the icon buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        MenuItem menuItem;
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
                // SHUFFLE and any other value check the "on" entry; only SEQUENTIAL checks "off".
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                    default:
                        id = R.id.shuffle_mode_on;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Order matters here: the controls stub must be inflated before the buttons are looked up, the
     * RecyclerView must exist before refreshAdapter, and the saved state must be read before
     * choosing how to obtain the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;
        boolean fromNotification;
        boolean restoringTrackInfo;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio592611_activity_title);

        // The control bar comes from a ViewStub; if inflating returns nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id set in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedLayout = stub.inflate();
            if (inflatedLayout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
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

        // recyclerView is used without null checks in many methods below, so the layout must
        // contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Loaded only once per instance, since -1 marks it as unset.
        if (defaultAppThemeColor == -1) defaultAppThemeColor = AppSettings.getDefaultAppThemeColor(this);

        if (savedInstanceState != null) {
            // restoringTrackInfo also becomes true when a fetch was in progress, which affects the
            // cache age used for loading below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");

            gettingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A saved item means the progress dialog was open; when it is restored,
            // onPrepareDialog(3) starts the fetch again.
            if (gettingInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");

            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Shows the saved title at once rather than waiting for the service to connect.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        intent = getIntent();

        if (intent != null) {
            // -1 when the intent has no AutoPlayTrack extra, which means no explicit track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }

        // A restored activity or one opened from a notification does not start playback by itself;
        // only a fresh launch does.
        if (savedInstanceState != null || fromNotification) {
            startPlaybackPending = false;
        } else {
            startPlaybackPending = true;
        }

        // If the manager is already loading, for example across a rotation, no new load starts and
        // its broadcast will supply the playlist.
        if (!Audio592611_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio592611_track_types, R.array.Audio592611_track_files);
            if (playlistExpandable) {
                needsRefresh = true;

                // Accept a cached playlist up to a day old unless track info is being restored
                long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000L : 0L;

                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable lists are built right here from the four resource arrays under
                // storage key "Audio592611/playlist_0", with the saved modes and this class as
                // owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio592611/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder
                    .fromResources(this, R.array.Audio592611_track_files, R.array.Audio592611_track_titles,
                    R.array.Audio592611_track_descriptions, R.array.Audio592611_track_types);
                // AUTOMATIC is also the create mode expandPlaylist uses for its seed list.
                resourceBuilder.createMode = Playlist.CreateMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getDefaultShuffleMode();
                resourceBuilder.repeatMode = getDefaultRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // With saved state these flags were already restored; without it they are recomputed.
            // The spinner comes back only if an expansion is still running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio592611_track_types, R.array.Audio592611_track_files);
                needsRefresh = playlistExpandable;
            }
            if (Audio592611_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, parentLayout);

        final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyColorTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout parentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, parentLayout);
    }

    @Override
    public void onDestroy() {
        // The task may still post results, so it is cancelled along with the item it was fetching.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingInfoItem = null;
        // Only the reference is dropped; unbinding already happened in onStop.
        audioService = null;
        // Else the blink keeps ticking on the main thread and holds the destroyed activity.
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Dialog 3 is an indeterminate progress dialog for fetching track info; dialog 2 shows the
     * info. Any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes the dialog so
                // the next request builds a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            // The inflated view is kept in trackInfoView because onPrepareDialog fills it each
            // time the dialog is shown.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both the OK button and cancel clear the flag, so the dialog is not
                            // restored after a later configuration change.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * For dialog 2 each section (title, artist, album, year, stream summary, description) is shown
     * with its heading and divider only when its text is non-empty. For dialog 3, preparing the
     * dialog is what starts the fetch, so a progress dialog restored after rotation fetches again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled in when the dialog is shown without showingTrackInfo set.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album and year are only set from the saved state, since
                // setTrackInfoFromMetadata clears them.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved scroll offset is only reapplied when a description is shown,
                        // and it is posted so it runs after the dialog has laid out its content.
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // The item is fixed here; the task callbacks later clear gettingInfoItem through
            // showTrackInfo.
            if (gettingInfoItem != null) {
                AudioItem item = gettingInfoItem;
                if (item.source.isLiveStream()) {
                    // A live stream fetches metadata only when its uri differs from lastBadStreamUri.
                    // Otherwise the info dialog opens with an empty result.
                    if (isDifferentFromLastBad(item.uri)) {
                        gettingInfoItem = item;
                        MetadataCallback callback = new MetadataCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        // No fetch runs, and the dialog opens with just the item's own title and
                        // description.
                        showTrackInfo(item, AudioResult.empty());
                    }
                } else {
                    gettingInfoItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback(this, item);
                    // Assets are read through a file descriptor opened on this thread and handed
                    // to the task; remote items pass their uri instead.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        AssetFileDescriptor afd = null;
                        try {
                            String filename = item.uri;
                            // A dialog restored on rotation comes back before the playlist
                            // reloads; its folder is this screen's storage key.
                            String path = playlist != null ? playlist.folder : "Audio592611/playlist_0";
                            if (path != null && !"".equals(path)) {
                                // The playlist folder is put in front of the file name, for
                                // example folder "songs" and uri "a.mp3" give "songs/a.mp3"; a
                                // null or empty folder leaves the uri alone.
                                filename = path + "/" + filename;
                            }
                            afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            trackInfoTask = null;
                            gettingInfoItem = null;
                            if (uiHandler != null) uiHandler.post(new AssetFailureRunnable(this, item));
                        }
                    } else {
                        // Non-asset items are fetched from their uri by RemoteInfoTask.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, such as a dialog restored without one, the handler is
                // told to drop the progress dialog and say that no track info is available.
                if (uiHandler != null) uiHandler.post(new TrackInfoUnavailableRunnable(this));
            }
        }
    }

    /**
     * Shows share as an always visible action when enabled and keeps the refresh action only when
     * needsRefresh; a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareMenuEnabled false the share entry is removed from the inflated menu.
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is null whenever the refresh action was removed, so the spinner methods
        // do nothing for non-expandable lists.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * If the menu has not been created yet, startProgressWhenReady records the request and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the deferred request, so a stop that comes before the menu exists is not undone
     * later.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns true for the actions handled here; shuffle choices leave handled false and also go
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                // Share text comes from the service's current track when there is one, otherwise
                // from the local current item, and falls back to the app label. Example: playing
                // "Song", whose item has a link, gives the listening_to text for "Song", a space,
                // then its uri.
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.hasLink()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += nowPlayingItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Only used when the service has no track; buildNowPlayingText already wraps
                    // its result in listening_to.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Both paths can leave the text empty, in which case the app label chosen by
                // defaultAppThemeColor is shared instead.
                if (text.length() == 0) {
                    String label = AppSettings.getNameForIndex(this, defaultAppThemeColor);
                    text = getString(R.string.listening_to, label);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            // The menu path passes a null message, so no toast is shown, unlike the icon button.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                // Stopping goes through a stop action intent to the service class, not a direct
                // call.
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Refresh the playlist file
                saveListPosition();
                // The list position is saved first so restoreListPosition can scroll back after
                // the refreshed list arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The intent carries only the file name; the list itself goes to the manager through
     * setCurrentPlaylist, set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.example.player.Audio592611.PlaylistManager.action.SAVE", null, this, Audio592611_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio592611_playlist.json");
        Audio592611_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a max age of 0 is passed
     * through unchanged when track info is being restored.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.example.player.Audio592611.PlaylistManager.action.LOAD", null, this, Audio592611_PlaylistManager.class);
        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio592611_playlist.json");
        intent.putExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that carries the storage key, create mode, saved
     * modes and owner, then asks it to expand the resource arrays and save the result. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.example.player.Audio592611.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio592611_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio592611/playlist_0";
        builder.createMode = Playlist.CreateMode.AUTOMATIC;
        builder.shuffleMode = getDefaultShuffleMode();
        builder.repeatMode = getDefaultRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Set before startService, as in savePlaylist, so the manager expands into this seed list.
        Audio592611_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592611_track_files);
        intent.putExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592611_track_titles);
        intent.putExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592611_track_descriptions);
        intent.putExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592611_track_types);

        intent.putExtra("com.example.player.PlaylistManager.extra.FILENAME", "Audio592611_playlist.json");
        // Saving after expanding is why the EXPANDED branch of PlaylistManagerReceiver does not
        // call savePlaylist.
        intent.putExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Binds to AudioService and registers the three local receivers; each step only runs if it is
     * not already in place, so a second onStart without onStop adds nothing.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags are checked, so a bind issued by playTrack that has not connected yet is not
        // issued twice.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent serviceIntent = new Intent("com.bridetix.apps.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
            // Bind to service
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered with LocalBroadcastManager, so they only get broadcasts sent
        // inside this app.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.bridetix.apps.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.bridetix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.bridetix.apps.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.bridetix.apps.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.bridetix.apps.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.bridetix.apps.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.bridetix.apps.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.example.player.Audio592611.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.example.player.Audio592611.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.example.player.Audio592611.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.example.player.Audio592611.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.example.player.Audio592611.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        updateSeekBarState();
    }

    /**
     * Only expandable playlists are refreshed on return: an EXPANDED status triggers a new
     * expansion and a SAVED status reloads a cached list up to a day old (24 × 60 × 60 × 1000 =
     * 86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Re-expand an expanded playlist, or reload a saved one
            AdManager.resume();
            PlaylistStatus status = Audio592611_PlaylistManager.readStatus(this);
            // EXPANDED returns at once, so the SAVED check below is skipped.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Saves the first fully visible row and the playback details each time the screen leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * Saves an expandable playlist, then cancels the cache sync, unbinds, unregisters every
     * receiver and drops cached views, undoing onStart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is still saving, so two saves do not overlap.
        if (playlistExpandable) {
            if (!Audio592611_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one whose service disconnected, is undone
        // too. Both flags are reset, so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these makes later code look them up again, and a null trackTitleView lets
        // updateSeekBarState retitle from the service after the restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The keys mirror the reads in onCreate; the scroll offset is read live from the open info
     * dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle saved) {
        super.onSaveInstanceState(saved);

        // Only stored when a fetch is in progress, so onCreate can tell a restore with a pending
        // fetch from one without.
        if (gettingInfoItem != null) saved.putParcelable("GettingTrackInfo", gettingInfoItem);

        saved.putString("LastBad7Html", lastBadStreamUri);

        saved.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is only taken while the dialog is showing; otherwise no scroll
        // offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                saved.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        saved.putString("TrackInfoTitle", trackInfoTitle);
        saved.putString("TrackInfoAlbum", trackInfoAlbum);
        saved.putString("TrackInfoArtist", trackInfoArtist);
        saved.putString("TrackInfoYear", trackInfoYear);
        saved.putString("TrackInfoShoutcast", trackInfoShoutcast);
        saved.putString("TrackInfoDescription", trackInfoDescription);
        saved.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        saved.putBoolean("NeedRefreshAction", needsRefresh);
        saved.putBoolean("PlaylistIsExpandable", playlistExpandable);
        saved.putString("StatusText", statusText);
    }

    /**
     * Looks the seek bar up again, then either fills it from the service (when this screen's list
     * is the service's) or resets the whole control bar to the no_track state.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;

        // Enabled only when the service holds this screen's list; otherwise the user cannot drag
        // it.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                // The bar's max is the duration, so positions from the service map directly onto
                // progress.
                seekBar.setMax(duration);
                // The service title is used only when there is no cached title view, no status
                // text, or the status shows no_track, so a message already shown by setTrackTitle
                // stays.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                String formattedTime;
                int currentPosition = audioService.getPosition();
                // A position of -1 means none is known, and the bar and text fall back to zero and
                // "0:00"; the duration below is handled the same way.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    formattedTime = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    formattedTime = "0:00";
                }
                setCurrentTimeText(formattedTime);

                duration = audioService.getDuration();
                if (duration != -1) {
                    formattedTime = TimeFormatter.format(duration);
                } else {
                    formattedTime = "0:00";
                }
                setTotalTimeText(formattedTime);
                // Starts the once-a-second progressUpdater loop, which keeps reposting itself
                // while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set anew on each call. A user drag seeks only while this screen's
            // list is the service's, but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            // The reset path also stops the blink and redraws the rows so no track is shown as
            // active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True when the service's list isSameAs this screen's list, whatever the actual playback state
     * is.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The pause button shows only while playing this screen's list; in every other case the play
     * button shows.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time views are looked up lazily and cached; if the layout has none the call does
     * nothing.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, because it is saved and compared
     * elsewhere.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Play hands this screen's list to the service; prev and next go to the service when it plays
     * this list, and otherwise only move the local selection.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            int currentIndex;

            // Play always replaces the service's list with this screen's list, then asks it to
            // start the current index.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Set up the service with the current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index sent is 0.
                    currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.bridetix.apps.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, prev and next only move this list's
                // selection and redraw the rows, without starting playback.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                String message;
                Playlist.ShuffleMode shuffleMode;
                // Toggles from the saved default rather than from playlist.shuffleMode, so the
                // button follows the stored preference.
                if (getDefaultShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, message);
                } else {
                    message = getString(R.string.audio_shuffle_is_off);
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                String message;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step showing its own toast.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Negative positions are ignored; any other position starts playing that row.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id holds the track position, which is
     * how onContextItemSelected reads them. Entries are only added for a valid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info, and it is offered only when the item exists.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, the same condition setAsTrackSound
            // checks later.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position given to menu.add in onCreateTrackContextMenu. The group
        // id carries the action.
        int index = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        int groupId = item.getGroupId();
        // Sound actions first check write-settings access. Example for a ringtone on a device that
        // needs it: requestSettingsPermission(1, i), the settings screen, onActivityResult,
        // requestWritePermission(1, i), the permission dialog, onRequestPermissionsResult(1), then
        // setAsTrackSound(i, TYPE_RINGTONE).
        switch (groupId) {
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // Below API 23 canWriteSettings is always true, so the flow starts with the
                    // storage permission.
                    if (canWriteSettings()) {
                        requestWritePermission(1, index);
                    } else {
                        requestSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(2, index);
                    } else {
                        requestSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWritePermission(3, index);
                    } else {
                        requestSettingsPermission(3, index);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    // Share this track (SEND)
                    if (playlist != null) {
                        // The item id is used directly as the playlist index.
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);

                            // Unlike the toolbar share, the text comes only from this item,
                            // falling back to the app label.
                            if (nowPlaying.length() == 0) {
                                // Fall back to the app label
                                String label = AppSettings.getNameForIndex(this, defaultAppThemeColor);
                                nowPlaying = getString(R.string.listening_to, label);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item must be set before showDialog(3), because onPrepareDialog
                        // starts the fetch from gettingInfoItem.
                        gettingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play track
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    // Groups 11 and 12 only act on cacheable items that are not live streams;
                    // other items are left alone without a message.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching and
                        // replacing one created for another download.
                        int requestCode = IdGenerator.next();

                        Playlist playlistSaved = playlist;
                        String title = audioItem.title;

                        // When the download completes, play the selected track
                        Intent autoplayIntent = new Intent("com.bridetix.apps.audio.action.PLAY", null, this, AudioService.class);
                        autoplayIntent.putExtra("com.bridetix.apps.extra.TRACK_INDEX", index);
                        autoplayIntent.putExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
                        if (playlistSaved != null) {
                            autoplayIntent.putExtra("com.bridetix.apps.extra.PLAYLIST_ID", playlistSaved.id);
                        }
                        // The prefix and the pending load intent below let the service restore
                        // this screen's saved playlist before it plays the downloaded track.
                        autoplayIntent.putExtra("com.bridetix.apps.extra.PLAYLIST_MANAGER_PREFIX", Audio592611_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            autoplayIntent.putExtra("com.bridetix.apps.extra.TITLE", title);
                        }

                        // allow audio service to restore playlist
                        Intent playlistLoadIntent = Audio592611_PlaylistManager.createLoadIntent(this, "Audio592611_playlist.json");
                        // The load intent gets its own request code from IdGenerator for the same
                        // reason as the autoplay intent.
                        autoplayIntent.putExtra("com.bridetix.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));

                        int flags = 0;
                        // With flags 0 an existing matching PendingIntent would be reused; the
                        // unique request code makes each one distinct.
                        PendingIntent autoplayTrackIntent = PendingIntent.getService(this, requestCode, autoplayIntent, flags);
                        if (autoplayTrackIntent != null) {
                            // The bound cache service takes the autoplay intent directly;
                            // otherwise the same request goes as a DOWNLOAD intent with the
                            // AUTOPLAY extra.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true,  autoplayTrackIntent);
                            } else {
                                Intent service = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                                service.putExtra("com.example.player.extra.AUTOPLAY", true);
                                service.putExtra("com.example.player.extra.AUTOPLAY_INTENT", autoplayTrackIntent);
                                startService(service);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download track
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                        // Same fallback as group 11: direct call when bound, DOWNLOAD intent with
                        // AUTOPLAY false otherwise.
                        if (audioCacheService == null) {
                            // Add track to cache
                            Intent service = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                            service.putExtra("com.example.player.extra.AUTOPLAY", false);
                            startService(service);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it group 13 does nothing.
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the selected track.
            case 14:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause (16) and stop (17) only act when the chosen row is the current track of
                // the list the service is playing.
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist) {
                        if (playlist.isCurrentIndex(index)) {
                            // Autoplay is turned off before the pause or stop is sent.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (isSamePlaylist) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 18:
                // Reset the track position
                if (audioService != null && playlist != null) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean update = false;
                    // Either branch resets the stored position in the cache through the item's
                    // key; only the current track is also seeked to 0 in the service.
                    if (isSamePlaylist && playlist.isCurrentIndex(index)) {
                        // Reset the current track without starting it
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            // The stored value for the item's key is set to 0 so a later play
                            // starts from the beginning.
                            audioCacheService.setItemValue(playlist.getItemKey(index), 0);
                        }
                        update = true;
                    } else {
                        // The track is not the service's current track, so only reset it in the cache
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getItemKey(index), 0);
                            update = true;
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting uses the bound cache service when present, otherwise a DELETE
                        // intent.
                        if (audioCacheService == null) {
                            // Delete track from cache
                            Intent service = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                            startService(service);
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
     * Write-settings access only needs granting from API 23 on; earlier versions always report
     * true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Stores the pending request, then on OK sends the user to this app's write-settings screen;
     * the answer comes back through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        this.permissionRequestType = type;
        this.permissionItemIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:

                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:" + getPackageName()));
                        // The data uri "package:" plus the package name opens the screen for this
                        // app only.
                        startActivityForResult(settingsIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                    default:
                        permissionRequestType = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestType = -1;
                permissionItemIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; back or
     * outside taps go to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 are the sound types used by requestWritePermission, and the track comes
     * from permissionItemIndex. A denial or empty result does nothing, and the pending fields are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTrackSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTrackSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsTrackSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared after every outcome, including codes handled by the base class.
        permissionRequestType = -1;
        permissionItemIndex = -1;
    }

    /**
     * Creates the adapter on first use, with this activity as both listeners, and afterwards only
     * swaps its playlist; it then restores the scroll position and may start autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;

        // The adapter can be created with a null playlist; a later call gives it the real one.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592611);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Autoplay needs both a playlist and a bound service; without the service,
        // onServiceConnected makes the same decision later.
        if (playlist != null && audioService != null) {
            // If appropriate, auto-play the selected track
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returns early without clearing anything when no autoplay is pending.
                if (!startPlaybackPending) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached after either branch, so automatic playback is attempted only once per
            // launch.
            startPlaybackPending = false;
        }
    }

    /**
     * Selects the row in the local list, hands the list to the service and sends a play action for
     * the index. It needs the adapter to return an item for that index and a service reference;
     * otherwise only the local selection changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item comes from the adapter, so refreshAdapter must have run first.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            // Set up the service with the current playlist
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playAction = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playAction.putExtra("com.bridetix.apps.extra.TRACK_INDEX", index);
            startService(playAction);

            // Cleared so updateSeekBarState retitles from the service instead of keeping the old
            // title.
            trackTitleView = null;

            // If the binding has dropped, the play intent is reused to bind again and the seek bar
            // is updated later by onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playAction, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarState();
        }
    }

    /**
     * The binding connection. It takes the service from LocalBinder, syncs the seek bar and icons,
     * and settles which list the service and the screen share.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            LocalBinder localBinder = (LocalBinder) binder;

            // serviceRef.get() can return null, so the code below checks audioService again before
            // using it.
            audioService = (AudioService) localBinder.serviceRef.get();
            serviceBound = true;

            updateSeekBarState();
            // A service that is already paused on this list resumes the blink at once.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service gets this screen's list without starting it. If it plays the
                // same list, the screen adopts the service's object so index and state are shared.
                // Any other list is left alone.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // From here the two references point at one object, so changes made by either
                    // side are seen by both.
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // An explicit track from the launching intent wins over the default start at track
                // 0. Both flags are consumed, so playback starts only once per launch. As in
                // refreshAdapter, playback of this same list is not restarted.
                boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Uses the same condition as refreshAdapter: start when stopped, or when paused on
                // a different list.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    startPlaybackPending = false;
                }
            }
            // Icons follow the saved modes now that the service and playlist are in place.
            updateShuffleIcon(getDefaultShuffleMode());
            updateRepeatIcon(getDefaultRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // audioService keeps its last value and serviceBindRequested stays true, so onStart
            // does not bind again; onStop unbinds and resets both flags.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // After connecting, the shared cache file is selected and this screen's own cache file
            // is merged into it.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBoundFlag = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio592611_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBoundFlag = false;
            cacheManager = null;
        }
    };

    /**
     * Uses the saved preference first. Because getSavedRepeatMode defaults to OFF whenever
     * preferences exist, the playlist and service fallbacks only apply when getPrefs returns null.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getDefaultShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // A stored name must still match a RepeatMode constant, or valueOf throws
            // IllegalArgumentException; the shuffle getter below behaves the same way.
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * Modes live in this named preferences file, while list position and playback details go to
     * the activity's own preferences in saveListPosition.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bridetix.apps.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Only acts once the time view has been found, and leaves it visible so a stop never strands
     * it hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until timeCurrentView has been looked up; each tick shows or hides it
            // and flips blinkVisible.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and time text to the service's position and reposts itself after 1000 ms
     * while the service is playing, so the loop ends on pause, stop or once onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        // -1 is passed on as progress, and the text shows "0:00".
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    // Only reposts while playing; updateSeekBarState restarts the loop later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Scrolls to the index stored by saveListPosition, or to row 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(savedIndex);
        }
    }

    /**
     * Stores the first fully visible row, the playback state name and the current track index in
     * the activity's own preferences.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored
            // instead.
            if (firstVisible == -1) firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        // playbackState must be non-null here, since name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Background reconciliation of cache records with the playlist: it checks that downloaded
     * files exist, starts queued downloads when auto-download is on, and marks the service's
     * current track as playing, streaming or paused. It reports through its boolean result whether
     * the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio592611 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false, isSame, keepCached, autoDownload, canUsePlaylist;
            int i, count;
            Playlist playlist, servicePlaylist;
            String uri;
            AudioItem currentItem, item;
            CacheItem cacheItem;
            CacheItem.CacheState status, nextStatus;

            // Nothing happens without a playlist and a bound cache service, and the result is then
            // false.
            playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                keepCached = CachePreferences.isCacheEnabled();
                autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    servicePlaylist = activity.audioService.getPlaylist();
                    canUsePlaylist = playlist.isSameAs(servicePlaylist);
                    // When the service plays another list the empty item is used, so isSame is
                    // false for every row and no row is marked as current.
                    currentItem = canUsePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = playlist.size();

                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            isSame = item.isSameTrack(currentItem);

                            // Step 1: Manage flags in the cached data
                            if (activity.audioCacheService.hasItem(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    // Only need to check if the corresponding local file exists
                                    boolean hasFile = false;
                                    // Files are only checked while caching is enabled; with it
                                    // off, pinned items lose their flag and downloaded ones fall
                                    // back to NONE.
                                    if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        hasFile = new File(filename).exists();
                                    }
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A downloaded item with its file present becomes pinned;
                                    // without the file it goes back to NONE. Both count as a
                                    // change.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = false;
                                        if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            hasFile = new File(filename).exists();
                                        }
                                        if (hasFile) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }

                                // Step 2: There is a queued download and AutoDownload is true so start the queued download
                                status = cacheItem.state;
                                // A queued download starts only for cacheable non-stream items;
                                // status comes from the record read before the flag changes above.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else {
                                    // Step 3: The item is PLAYING or STREAMING but is not the current item, so set it STOPPED
                                    if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                        if (!(canUsePlaylist && isSame)) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            // Step 4: If this track is the current track, set its status as PLAYING, STREAMING, or PAUSED
                            if (canUsePlaylist && isSame) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        nextStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        nextStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    nextStatus = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status.
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(uri, nextStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Simple cache management if there's no audio service to check for PLAYING or STREAMING
                    count = playlist.size();

                    // Same file checks as above, without the playback status steps, when no audio
                    // service is bound; the loop stops early on cancel.
                    for (i = 0; i < count && !isCancelled(); i++) {
                        item = playlist.getItem(i);
                        if (item != null) {
                            uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean hasFile = false;
                                    if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        hasFile = new File(filename).exists();
                                    }
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean hasFile = false;
                                        if (keepCached && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            String filename = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                            hasFile = new File(filename).exists();
                                        }
                                        if (hasFile) {
                                            activity.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boolean is boxed as the task result and read back in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // Rows are only redrawn when the task finished normally and changed something.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
