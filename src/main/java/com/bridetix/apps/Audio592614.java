/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls, and drives a bound AudioService by sending it action intents and reading its
 * state. The playlist is either built at once from resource arrays or, when expandable, loaded or
 * expanded by the playlist manager service, which answers through local broadcasts handled by
 * PlaylistManagerReceiver. AudioServiceReceiver turns service broadcasts into UI updates, but only
 * while the service is playing this screen's playlist. onStart binds the service and registers the
 * receivers, and onStop unbinds, unregisters and saves an expandable playlist; shuffle and repeat
 * modes live in a shared preferences file and are reapplied after each load. Track context menus
 * set ringtones through a write-settings and storage permission flow, share tracks, show a track
 * info dialog fed by background fetch tasks, and manage cache downloads.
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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's
 * track-click and context-menu listener, so every user action on the list or the controls lands in
 * a method of this class.
 */
public class Audio592614 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener  {
    static private boolean initialized = true;

    //region Inner Classes
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Registered in onStart through LocalBroadcastManager for five actions, so onReceive runs on
     * the main thread and can touch views directly. Every broadcast is dropped unless
     * isPlayingThisPlaylist is true, so a service busy with another screen's playlist never
     * repaints this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // We only care about updating the user interface here if the service
            // that sent us the broadcast is playing our playlist
            if (isPlayingThisPlaylist() == false) {
                return;
            }

            // AudioService state changed
            if ("com.bridetix.apps.broadcast.STATE_CHANGED".equals(action) == true) {
                String s = intent.getStringExtra("com.bridetix.apps.extra.STATE");
                intent.getIntExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException when the extra names no
                // PlaybackState constant and NullPointerException when the extra is missing, so
                // the sender must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

                switch (state) {
                    // A new track is loading: show the service's now-playing text, show the pause
                    // button, stop any paused blink and rewind the seek bar and current time to
                    // zero before the new duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears the title, except when it already shows the no_track text,
                    // which is left in place.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlaybackUi re-reads duration and position from the service and
                        // starts the once-per-second progress updates.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused makes the current time blink through the BlinkTimer until another
                    // state calls stopTimeBlink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Update list display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bridetix.apps.broadcast.POSITION_CHANGED".equals(action) == true) {
                // Update the current position
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshPlaybackUi takes from getDuration, so it can be set on the bar and
                    // formatted as is.
                    int pos = intent.getIntExtra("com.bridetix.apps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.bridetix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
                String s = intent.getStringExtra("com.bridetix.apps.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. A real text is blanked instead when the
                // service is stopped and the title is not already no_track, matching the Stopped
                // branch above; for example a late text for a stopped service yields an empty
                // title rather than a stale track name.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                        s = "";
                    }
                }
                setTrackTitle(s);
            } else if ("com.bridetix.apps.broadcast.TRACK_CHANGED".equals(action) == true) {
                // Nothing to do when the track changes
            } else if ("com.bridetix.apps.broadcast.ERROR".equals(action) == true) {
                // If we have an error message, set it in the track title
                String s = intent.getStringExtra("com.bridetix.apps.extra.ERROR_MESSAGE");

                // A null message leaves the current title as it is.
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bridetix.apps.SetRingtoneService.RINGTONE_SET".equals(action) == false) {
                "com.bridetix.apps.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the playlist held in
     * Audio592614_PlaylistManager's static slot, NOT_LOADED falls back to expanding the list from
     * resources, and ERROR only stops the spinner for an expand failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.bridetix.apps.Audio592614.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {
                // Computed against the old playlist before it is replaced: true only when the
                // service is bound and either holds no playlist or holds the same list as this
                // screen, so a load does not replace a playlist the service is playing for someone
                // else.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist) == false));
                // Modes are read before the playlist field changes; they come from the saved
                // preferences first and only fall back to the playlist or service when no
                // preferences are available.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Audio592614_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    // The loaded playlist carries its own stored modes, so the current user choice
                    // is written back over them.
                    playlist = newPlaylist;
                    // Restore the repeat and shuffle mode after a playlist load
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track index and playback state into the new
                    // list and hands it to the service when the two lists match.
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateModeIndicators();
                    // Writes the newly loaded list back through the manager so the saved file
                    // stays current.
                    savePlaylist();
                    // Send the playlist to the audio service
                    if (updateService == true) {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 every time this screen hands a playlist to the
                        // service; the same pair of steps recurs wherever setPlaylist is called.
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start the blink, so a service found paused on
                    // this list restarts it here.
                    if (audioService != null && isPlayingThisPlaylist() == true &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.bridetix.apps.Audio592614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
                // No usable saved copy: rebuild the list from the resource arrays through the
                // manager, which answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.bridetix.apps.Audio592614.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
                // Same adoption as LOADED, but without savePlaylist, since expandPlaylist asks the
                // manager to save after expanding, and without refreshPlaybackUi.
                boolean updateService = !(audioService == null ||
                        (audioService.getPlaylist() != null && audioService.getPlaylist().isSameAs(playlist) == false));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                Playlist newPlaylist = Audio592614_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Don't change the repeat and shuffle mode after a playlist expand
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();
                    updateModeIndicators();
                    if (updateService == true) {
                        // Send the playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stop any animation if it's active
                stopRefreshAnimation();
            } else if ("com.bridetix.apps.Audio592614.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {
                // Nothing to do once the playlist is saved

            } else if ("com.bridetix.apps.Audio592614.PlaylistManager.broadcast.ERROR".equals(action) == true) {
                String status = intent.getStringExtra("com.bridetix.apps.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws on a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /**
     * Reconciles the cache service's records with the playlist in the background: clears pinned or
     * downloaded flags whose files are gone, pins downloaded files that exist, queues
     * auto-downloads and corrects playing states. The activity field must be assigned before
     * execute; doInBackground returns a Boolean that onPostExecute uses to decide whether to
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio592614 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean bChanged = false;

            // Without both a playlist and a bound cache service nothing is touched and the task
            // reports no change.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean bKeepCached = CachePreferences.isCacheEnabled();
                boolean bAutoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // With a bound audio service the loop also fixes playing and streaming states
                    // against the service's current track; the else branch below only does the
                    // storage checks.
                    boolean bIsCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For a playlist the service is not playing, the current item is
                    // AudioItem.empty(), and every bIsCurrentTrack test is made against that empty
                    // item.
                    AudioItem currentItem = (bIsCurrentPlaylist == true) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int index = 0, last = activity.playlist.size(); index < last; ++index) {
                        // Cancellation is checked once per item, so onStop's cancel(true) ends the
                        // loop at the next track.
                        if (isCancelled() == true) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean bIsCurrentTrack = item.isSameTrack(currentItem);

                        if (activity.cacheService.hasItem(url) == true) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.pinned == true) {
                                // A file only counts as present when caching is enabled, the entry
                                // has a non-empty file name and that file exists under
                                // getFilePath; with caching turned off every pinned entry is
                                // therefore unpinned.
                                boolean bIsFileOnStorage = ((bKeepCached == true) && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists() == true));

                                if (bIsFileOnStorage == false) {
                                    // Clear the "pinned" state on the item because the file is gone
                                    activity.cacheService.setItemFlag(url, false);
                                    bChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean bIsFileOnStorage = ((bKeepCached == true) && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists() == true));

                                // A downloaded entry with its file present becomes pinned; without
                                // the file it drops back to NONE. Either way the list needs a
                                // redraw.
                                if (bIsFileOnStorage == true) {
                                    // Mark the downloaded item as pinned
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    // Clear the "downloaded" state on the item because the file is gone
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                bChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Start auto-download of the queued items if it's enabled
                            if (bAutoDownload == true && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() == true && item.source.isLiveStream() == false) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A stale PLAYING or STREAMING record on a track that is not the
                                // service's current one is reset to STOPPED.
                                if (bIsCurrentPlaylist == false || bIsCurrentTrack == false) {
                                    // The cache state says it's playing or streaming, but it can't be playing if it's not the current track
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    bChanged = true;
                                }
                            }
                        }

                        // If this is the current track in the current playlist, then update the
                        // cache state as well if needed
                        if (bIsCurrentPlaylist == true && bIsCurrentTrack == true) {
                            CacheItem.CacheState state;

                            if (activity.audioService.isPlaying() == true) {
                                if (activity.audioService.isStreaming() == true) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused() == true) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            activity.cacheService.setItemStatus(url, state);
                            bChanged = true;
                        }
                    }
                } else {
                    // Without a bound audio service only the storage reconciliation runs; playing
                    // states are left alone.
                    for (int index = 0, last = activity.playlist.size(); index < last; ++index) {
                        if (isCancelled() == true) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(index);

                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (activity.cacheService.hasItem(url) == true) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.pinned == true) {
                                boolean bIsFileOnStorage = ((bKeepCached == true) && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists() == true));

                                // A pinned entry whose file still exists needs no change and skips
                                // the bChanged update.
                                if (bIsFileOnStorage == true) {
                                    continue;
                                }

                                // Clear the "pinned" state on the item because the file is gone
                                activity.cacheService.setItemFlag(url, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean bIsFileOnStorage = ((bKeepCached == true) && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        ((new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists() == true));

                                if (bIsFileOnStorage == true) {
                                    // Mark the downloaded item as pinned
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    // Clear the "downloaded" state on the item because the file is gone
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Not changed
                                continue;
                            }
                            // Reached for both the unpin and the downloaded branches; the final
                            // else continues past it.
                            bChanged = true;
                        }
                    }
                }
            }
            // Boxed to Boolean, which onPostExecute casts back.
            return bChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean bChanged = (Boolean) result;

            // A cancelled task does not redraw, and an unchanged cache leaves the list as it is.
            if (isCancelled() == false && bChanged == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    //endregion

    //region Constants
    static private final String TITLE = "Audio";

    /**
     * Dialog ids for showDialog and onCreateDialog; WRITE_SETTINGS_REQUEST is the request code
     * matched in onActivityResult after the system write-settings screen.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int PROGRESS_DIALOG = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;
    //endregion

    //region Member Variables
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * The trackInfo fields hold the track info dialog's contents so onSaveInstanceState and
     * onCreate can rebuild it after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null while the progress dialog has work to do, and
     * saved under "GettingTrackInfo" so a restored dialog can restart the fetch.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * volatile because it is written from the metadata fetch task's onSourceUpdate callback and
     * read later by isDifferentFromLastBad.
     */
    volatile String lastBadStreamUri;

    /**
     * True when the resource arrays say the list can be expanded; it chooses between loading
     * through the manager and building from resources, and controls the refresh action, onRestart
     * reloads and the save in onStop.
     */
    private boolean playlistExpandable;

    /**
     * Set in onCreate for a normal launch and consumed by whichever of updateTrackList or
     * onServiceConnected first finds both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view acts as the spinner; null before the menu is created
     * or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was requested before refreshItem existed, so onCreateOptionsMenu
     * can start it later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be on screen; cleared by its OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not read yet; onCreate fills it from AppSettings and the share paths pass it to
     * AppSettings.getNameForIndex.
     */
    int defaultAppThemeColor = -1;
    //endregion

    static private String getEventName() {
        // Yields "audio_event" from the constant title.
        return (TITLE.toLowerCase() + "_event");
    }

    /**
     * Only the fully mounted state counts; read-only or absent storage both return false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Re-finds the seek bar on each call because onStop drops the cached reference. When the
     * service plays this playlist it enables the bar, sets maximum and position from the service,
     * shows both times, schedules progressUpdater while playing and installs the seek listener;
     * otherwise it disables the bar, zeroes both times and shows no_track.
     */
    private void refreshPlaybackUi() {
        // Update the seek bar, times and track title from the audio service
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist() == true) {
                seekBar.setEnabled(true);

                // If we have a track loaded, set the maximum and current position
                if (audioService.hasTrack() == true) {
                    // The maximum value is the current song duration
                    seekBar.setMax(audioService.getDuration());

                    // The title is only overwritten when no title view is cached yet or it still
                    // shows no_track, so a title already set elsewhere is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)) == true) {
                        // Set the track name
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String sPos = "0:00";
                    int pos = audioService.getPosition();

                    // The service reports -1 when the position is unknown; the bar then goes to 0
                    // and the time stays "0:00". For a known position of 65000, the bar gets 65000
                    // and TimeFormatter.format gives the shown time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        sPos = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(sPos);

                    String sDur = "0:00";
                    int dur = audioService.getDuration();

                    // The same -1 rule applies to the duration, which leaves the total at "0:00".
                    if (dur != -1) {
                        sDur = TimeFormatter.format(dur);
                    }
                    setTotalTime(sDur);

                    // Start updating the progress bar
                    if (audioService.isPlaying() == true) {
                        // Starts the self-rescheduling updater one second from now; it keeps
                        // posting itself while the service is playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Nothing playing, so the progress needs to be set to 0
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the calls caused by setProgress from broadcasts and
                        // the updater, so only drags reach the service. A drag on another
                        // playlist's bar only moves the displayed time.
                        if (fromUser == true && audioService != null) {
                            if (isPlayingThisPlaylist() == true) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Set the play/pause button state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not bound, or bound to another playlist: the controls reset to an idle look and
                // the rows are rebound.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //region Private Members
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Default tint colours used until applyThemeColors replaces them with theme-derived values.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Set from the toolbar swatch and used as the controls background.
     */
    private int toolbarColor;

    /**
     * Each enabled flag decides whether a context menu entry is offered and whether
     * onContextItemSelected acts on it; shareMenuEnabled decides whether the share action stays in
     * the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Flipped on each blink tick so the current time alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Each tick sets the current time view to the stored visibility and then flips it, giving an
     * on-off blink while paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible == true ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks run
     * where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Mirrors the text last put in the title view; other methods compare it with the no_track
     * string to decide whether to overwrite it.
     */
    private String statusText;
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track waiting on a permission
     * answer; -1 means nothing pending. The type also serves as the permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private CacheManager cacheManager;

    private Toast toast = null;

    /**
     * Scrolls to the "listIndex" saved by saveListPosition, defaulting to the top when none was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Uses the first fully visible row; when no row is fully visible,
            // RecyclerView.NO_POSITION is replaced by 0.
            int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (currentPosition == RecyclerView.NO_POSITION) {
                currentPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The gate for most UI updates: the service must be bound and hold a playlist that isSameAs
     * this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()) == true;
    }

    private boolean canWriteSettings() {
        // On API 23 and later writing system settings needs a user grant; earlier versions grant
        // it at install time, so the check reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // returns false, which hides the ringtone entry and blocks setting a ringtone.
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A named file separate from getPreferences, so the shuffle and repeat choices are shared
        // with any other code opening the same name.
        return getSharedPreferences("com.bridetix.apps.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getCurrentShuffleMode() {
        // getSavedShuffleMode returns null only when no preferences object is available, so the
        // fallback chain of playlist, then service, then SEQUENTIAL is reached only then.
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            mode = (playlist != null) ? playlist.shuffleMode : (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int tintColor;

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // SEQUENTIAL sets the shuffle drawable and the dimmer secondary tint; SHUFFLE keeps
            // the current drawable and takes the primary tint, so the mode shows by colour.
            switch (mode) {
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    tintColor = primaryColor;
                    break;
                }
                default:
                    // Cover any future additions to the ShuffleMode enum by creating *something*
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the indicator,
     * persists the choice and shows the optional message. Turning shuffle on reshuffles the local
     * list; the service's list is reshuffled when there is no local list or hasSameOrder reports
     * its order differs from the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Adjust the shuffle flag on the local playlist
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Adjust the shuffle flag on the audio service if it is running
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (audioPlaylist.hasSameOrder(playlist) == false) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
        }

        // Indicate the change on the toolbar
        updateShuffleIndicator(mode);

        // Save it for later
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name and read back with valueOf, so renaming a ShuffleMode
                // constant invalidates saved values.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // The menu paths pass null, so only the button toggle shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            mode = (playlist != null) ? playlist.repeatMode : (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int tintColor;
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            // The default label may sit first; Java matches the enum cases regardless of their
            // order.
            switch (mode) {
                default:
                    // Cover any future additions to the RepeatMode enum by creating *something*
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;

                case OFF: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = secondaryColor;
                    break;
                }
                // ONE_TRACK gets its own drawable; ALL_TRACKS reuses the plain repeat drawable and
                // differs from OFF only by the primary tint.
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tintColor = primaryColor;
                    break;
                }
            }

            repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The repeat mode goes to the service through its setter, while shuffle is written straight
     * onto the service's playlist; both then update the local playlist, the indicator and the
     * preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Indicate the change on the toolbar
        updateRepeatIndicator(mode);

        // Save it for later
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reads both modes through the same fallback chain used for toggling, so the indicators always
     * show the mode a tap would change from.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getCurrentShuffleMode());
        updateRepeatIndicator(getCurrentRepeatMode());
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // A stored string that names no RepeatMode constant makes valueOf throw; a missing key
            // yields OFF.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // A missing key yields SEQUENTIAL; an unknown stored name makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than maxStale milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. For example onCreate passes 24
     * * 60 * 60 * 1000 = 86,400,000 ms, or 0 when track info is being restored.
     */
    private void loadPlaylist(long maxStale) {
        Intent intent = new Intent("com.bridetix.apps.Audio592614.PlaylistManager.action.LOAD", null, this, Audio592614_PlaylistManager.class);
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.FILENAME", "Audio592614_playlist.json");
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStale);
        startService(intent);
    }
    //endregion

    //region Private Helper Functions
    private void setTrackTitle(String newName) {
        // statusText is updated even when no title view exists, so it can be saved in
        // onSaveInstanceState and restored later.
        statusText = newName;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(newName);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the caller says playing and
     * the service is playing this list, so another playlist's playback always leaves play visible.
     */
    private void updatePlayPauseButtons(boolean set) {
        // Changes are only reflected if this is the playing button
        set = (set == true && isPlayingThisPlaylist() == true);
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility((set == true) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility((set == true) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Expands the refresh item's action view as a spinner when the menu exists; otherwise records
     * the request so onCreateOptionsMenu starts it once refreshItem is available.
     */
    private void startRefreshAnimation() {
        boolean undone = false;

        // We can only start the progress indicator in the action bar if the
        // action item is valid
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            // No action item: we need to try to start the animation later
            undone = true;
        }
        startProgressWhenReady = undone;
    }

    /**
     * Also clears any deferred request so a spinner is not started after the work has finished.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the request first so the permission callbacks can finish it. With the storage
     * permission granted it sets the sound now and clears the pending values; otherwise it asks
     * for the permission, using the type as request code, and onRequestPermissionsResult completes
     * the job.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog explains the request first; OK
            // asks for the permission and any other answer, or cancelling, forgets the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio592614.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
            // Nothing is set yet; the request continues in onRequestPermissionsResult.
            return;
        }

        // Types 1, 2 and 3 map to ringtone, notification and alarm, the same group ids used by the
        // context menu.
        switch (type) {
            case 1: {
                setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package on OK; the
     * result returns to onActivityResult with WRITE_SETTINGS_REQUEST, which resumes with
     * setSoundWithPermission.
     */
    private void requestWriteSettings(int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bridetix.apps"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * cancelling with the back key goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for ringtones, the device has telephony; each failure shows its own
     * toast. Only then is SetRingtoneService started with the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setTrackAsSound(int index, int type) {
        if (isExternalStorageMounted() == true) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index) == true) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.source.isLiveStream() == true) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() == false && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent service = new Intent(this, SetRingtoneService.class);
                            service.putExtra("com.bridetix.apps.SetRingtoneService.AUDIO_ITEM", item);
                            service.putExtra("com.bridetix.apps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            service.putExtra("com.bridetix.apps.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(service);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws, so callers may
     * only pass those three.
     */
    private String getSoundTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                id = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                id = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                id = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
            }
        }

        return getString(id);
    }

    /**
     * A null URI counts as not different, so a stream without a URI never gets a metadata fetch.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && uri.equals(lastBadStreamUri) == false;
    }

    /**
     * Called from fetch callbacks: it clears the task and pending item, then posts to the
     * main-thread handler to close the progress dialog, fill the trackInfo fields and show the
     * info dialog, whose contents onPrepareDialog applies.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(PROGRESS_DIALOG);

                    String s;

                    // No result, or the empty result, shows only the item title and an empty
                    // stream section, which onPrepareDialog hides.
                    if (result == null || result == AudioResult.empty()) {
                        trackInfoTitle = item.title;
                        s = "";
                    } else {
                        String eol = System.getProperty("line.separator");
                        // When the stream reports a song title it is appended after a blank line;
                        // for example "Morning Show" and "Song A" give "Morning Show", an empty
                        // line, then "Song A".
                        trackInfoTitle = (result.getSongTitle().length() > 0) ?
                                item.title + eol + eol + result.getSongTitle() :
                                item.title;
                        // Five lines joined by the platform line separator: online or offline
                        // status (online is nonzero when up), current and unique listeners, peak,
                        // maximum and bitrate.
                        s = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoShoutcast = s;
                    // Artist, album and year are cleared so their sections are hidden; the
                    // description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top; only a restored dialog reuses a saved
                    // scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(TRACK_INFO_DIALOG);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Reuses one Toast, so a quick second message replaces the first instead of queuing behind it.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands a newly adopted playlist to the service while keeping the service's place. When the
     * service's list differs from this screen's list but isSameAs the new one, the new list takes
     * the service's current index, or, if that slot no longer holds the service's current item,
     * the item's index found by indexOf and then by URI. If the service holds an unrelated list
     * the method returns without handing it over.
     */
    private void syncServicePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginMerge();
                if (servicePlaylist.isEqualTo(this.playlist) == false) {
                    if (servicePlaylist.isSameAs(playlist) == false) {
                        return;
                    }
                    // Keep the current track of the service in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // For example, if the service sits at index 3 but its item there is not
                    // getCurrentItem, the item is looked up in the new list instead; a miss gives
                    // -1, which isValidIndex rejects, leaving the new list's index unchanged.
                    if (index == -1 || AudioItem.tracksMatch(servicePlaylist.getItem(index), audioService.getCurrentItem()) == false) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list also takes over the service's playback state.
                playlist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist at all, so a bound service always
            // receives the list in that case.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * -1 means derive the primary colour from the toolbar theme; if no toolbar theme is set,
     * primaryColor keeps its previous value. The secondary colour is then derived from the primary
     * through the theme, with primary used for play, pause, previous, next, title and both times,
     * and secondary for the shuffle and repeat indicators.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, style));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, style), primaryColor);
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }
    //endregion

    //region PlaylistAdapter.OnTrackClickListener Implementation
    @Override
    public final void onTrackClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }
    //endregion

    //region PlaylistAdapter.ContextMenuListener Implementation
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
        // track info) and the item id carries the track position; onContextItemSelected decodes
        // both.
        if (playlist != null && playlist.isValidIndex(position) == true) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is only offered when the row has an item; without one the header
                // falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setTrackAsSound.
            if (ringtoneEnabled == true && hasTelephony() == true) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled == true) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled == true) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled == true) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region AndromoActivity Overrides
    @Override
    protected String getActivityTypeForAnalytics() {
        return TITLE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592614_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // -1 means no swatch was found; the controls background then keeps its layout colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Apply color
        applyThemeColors(titleTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    //endregion

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen: if the grant is now in place the
        // pending request continues to the storage permission check, otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings() == true) {
                // Both values must still be set; a dialog cancel may already have cleared them.
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            // Play hands this screen's playlist to the service and starts it at the local current
            // index, so the service switches to this list even if it was playing another one.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int startIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.bridetix.apps.extra.TRACK_INDEX", startIndex);
                    intent.putExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list it moves tracks; otherwise only the local
                // current index moves and the rows are redrawn, without starting playback.
                if (isPlayingThisPlaylist() == true) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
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
                if (isPlayingThisPlaylist() == true) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                // Toggles between the two modes; any other value falls into the SHUFFLE case and
                // turns shuffle off.
                switch (getCurrentShuffleMode()) {
                    case SEQUENTIAL: {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    default:
                    case SHUFFLE: {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                    }
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
                switch (getCurrentRepeatMode()) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    //region Playlist Functions
    void updateTrackList() {
        // If we have no list adapter, create one; if we do have one, update the data source
        if (recyclerView == null) {
            // Without the list view there is nothing to fill, and autoplay is left pending for
            // onServiceConnected.
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap the playlist so scroll state and listeners survive.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio592614));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the list position
        restoreListPosition();

        // If we have an autoplay track, here's a good place to get it started
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingOldPlaylist = playlist.isSameAs(audioService.getPlaylist()) == false;
                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on another playlist, the same test written with parentheses below.
                if (audioService.isStopped() == true || audioService.isPaused() == true && playingOldPlaylist == true) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is consumed whether or not it played, and the code then
                // falls through to clear autoPlayPending as well.
                autoPlayTrack = -1;
            } else if (autoPlayPending == true) {
                boolean playingOldPlaylist = playlist.isSameAs(audioService.getPlaylist()) == false;
                // No specific track to start with, but if we're stopped or paused on
                // another playlist, then we should start this one
                if (audioService.isStopped() == true || (audioService.isPaused() == true && playingOldPlaylist == true)) {
                    playTrackAt(0);
                }
            } else {
                // With no autoplay request there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds an empty playlist with the storage key and current modes, puts it in the manager's
     * static slot and sends the resource array ids so the manager can fill it; the manager saves
     * after expanding and answers with PLAYLIST_EXPANDED or ERROR, both of which stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bridetix.apps.Audio592614.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio592614_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio592614/playlist_1";
        builder.createMode = Playlist.CreateMode.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio592614_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592614_track_files);
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592614_track_titles);
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592614_track_descriptions);
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592614_track_types);
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.FILENAME", "Audio592614_playlist.json");
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, so
     * setLoadedPlaylist must run before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bridetix.apps.Audio592614.PlaylistManager.action.SAVE", null, this, Audio592614_PlaylistManager.class);
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.FILENAME", "Audio592614_playlist.json");
        Audio592614_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Moves the local current index, then asks the service to play that track. The item comes from
     * the adapter, so nothing happens before updateTrackList has created it or while the service
     * is unbound.
     */
    private void playTrackAt(int index) {
        // Update the playlist track index
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bridetix.apps.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // Bind to the service if we aren't bound yet
                if (serviceBound == false) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }
    //endregion

    //region Activity Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Create the activity
        super.onCreate(savedInstanceState);

        // Set up the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the container title
        setToolbarTitle(R.string.Audio592614_activity_title);

        // The controls live in a ViewStub; NO_ID keeps the id declared by the inflated layout's
        // root instead of the stub's.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                // Just hide the widget if it couldn't be inflated
                viewStub.setVisibility(View.GONE);
            }
        }

        // Get the buttons and handle clicks on them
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the main list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler: several handlers call recyclerView.getAdapter()
        // without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultAppThemeColor == -1) {
            defaultAppThemeColor = AppSettings.getDefaultAppThemeColor(this);
        }

        // True when the track info dialog was showing or its fetch was running before the restart;
        // it forces a fresh load below.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // The saved keys match those written in onSaveInstanceState; renaming one on either
            // side loses that value across restarts.
            lastBadStreamUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                // Restores the title from the saved text before the service connects.
                setTrackTitle(statusText);
            }

            // Preserve state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Set the autoplay flag if we are launching normally
        autoPlayPending = (savedInstanceState == null && fromNotification == false);

        // When the manager is already loading, another request is not sent; the result arrives
        // through the receiver registered in onStart and this branch only restores the flags and
        // spinner.
        if (Audio592614_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio592614_track_types, R.array.Audio592614_track_files) == true;
            if (playlistExpandable == true) {
                // # ms in 24 hours:
                final long maxAge = (showingTrackInfo == false && trackInfoPending == false) ? 24 * 60 * 60 * 1000L : 0L;
                needRefreshAction = true;
                loadPlaylist(maxAge);
            } else {
                // Create the list adapter -- this assigns it to the list
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio592614/playlist_1";
                builder = builder.fromResources(this, R.array.Audio592614_track_files, R.array.Audio592614_track_titles, R.array.Audio592614_track_descriptions, R.array.Audio592614_track_types);
                builder.createMode = Playlist.CreateMode.AUTOMATIC;
                builder.shuffleMode = getCurrentShuffleMode();
                builder.repeatMode = getCurrentRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio592614_track_types, R.array.Audio592614_track_files) == true;
                needRefreshAction = playlistExpandable == true;
            }

            if (Audio592614_PlaylistManager.isExpanding(this) == true) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the ad if we have one
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Gives the controls theme-derived colours before the toolbar swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * The framework builds each dialog once per id and calls onPrepareDialog before every show;
     * PROGRESS_DIALOG is removed after each fetch, so every info request creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                LayoutInflater factory = LayoutInflater.from(this);

                // Kept in a field so onPrepareDialog can fill its children and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the running fetch and forgets the item, so
                // no info dialog follows.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        // Cancelling the fetch stops its callbacks from posting dialogs onto a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        // Only the reference is dropped; unbinding is done in onStop.
        audioService = null;
        // Else the blink keeps ticking on the main thread and holds the destroyed activity.
        if (blinker != null) {
            blinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is shown as an action with the share icon;
        // otherwise it is removed from the menu.
        if (shareMenuEnabled == true) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable lists; once found, a spinner requested
        // before the menu existed is started now.
        if (needRefreshAction == true) {
            refreshItem = menu.findItem(R.id.refresh);

            // Start any delayed progress indicator now that the action is available
            if (startProgressWhenReady == true) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The shuffle items leave handled false, so the return value comes from the superclass
        // call.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves the scroll position first so updateTrackList can restore it after the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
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
            case R.id.share: {
                String sharedText = "";

                // With a track in the service the shared text is the listening_to template around
                // the now-playing text, plus the item's URI when it has a link; otherwise the
                // local current track is formatted.
                if (audioService != null && audioService.hasTrack() == true) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && text.equals(getString(R.string.no_track)) == false) {
                        sharedText = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasLink() == true) {
                        if (sharedText.length() > 0) {
                            sharedText += " ";
                        }
                        sharedText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = formatNowPlaying(playlist.getCurrentItem());
                }

                // If nothing could be built, fall back to the name found through defaultAppThemeColor.
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, AppSettings.getNameForIndex(this, defaultAppThemeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the list position on pause lets updateTrackList return to the same rows later.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the list position
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * For the info dialog this fills the title and shows or hides each of the artist, album, year,
     * stream and description sections by whether its text is empty. For the progress dialog it
     * starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View separator;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo == true && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the scroll position once the view has been laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case PROGRESS_DIALOG: {
                // Without a pending item, for example after a restore that found the fetch
                // finished, the progress dialog is removed on the next main-thread turn.
                if (pendingItem != null) {
                    if (pendingItem.source.isLiveStream() == true) {
                        final AudioItem item = pendingItem;
                        // A live stream whose URL matches lastBadStreamUri skips the metadata fetch,
                        // and the dialog shows the title and description only.
                        if (isDifferentFromLastBad(item.uri) == true) {
                            pendingItem = item;
                            MetadataFetchTask.AudioLoadCallback listener = new MetadataFetchTask.AudioLoadCallback() {
                                @Override
                                public void onError(Exception e, String url) {
                                    showTrackInfo(item, null);
                                }

                                @Override
                                public void onLoaded(AudioResult result) {
                                    showTrackInfo(item, result);
                                }

                                @Override
                                public void onSourceUpdate(String source, int statusCode) {
                                    // A bad or missing status page marks a bad stream, which isDifferentFromLastBad then skips.
                                    if (statusCode == MetadataFetchTask.BAD_STATUS_PAGE || statusCode == MetadataFetchTask.NO_STATUS_PAGE) {
                                        lastBadStreamUri = source;
                                    }
                                }
                            };
                            // The task's callback ends in showTrackInfo, which closes the progress
                            // dialog and opens the info dialog.
                            MetadataFetchTask task = new MetadataFetchTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, AudioResult.empty());
                        }
                    } else {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        DialogCallback listener = new DialogCallback() {
                            @Override
                            public void onError(Exception e, String param) {
                                showTrackInfo(item, null);
                            }

                            @Override
                            public void onTrackInfo(TrackInfo result) {
                                // The track info result is not used. Non-live tracks show the title
                                // and description only.
                                showTrackInfo(item, AudioResult.empty());
                            }
                        };

                        // Asset items are read through an AssetFileDescriptor; all other non-live
                        // items go to the remote info task with their URI.
                        if (item.isAsset() == true) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String path = item.uri;
                                // A dialog restored on rotation comes back before the playlist
                                // reloads; its folder is this screen's storage key.
                                String folder = playlist != null ? playlist.folder : "Audio592614/playlist_1";
                                // For example a folder of "Audio592614/playlist_1" and a URI of
                                // "a.mp3" give the asset path "Audio592614/playlist_1/a.mp3"; an
                                // empty folder leaves the URI as it is.
                                if (folder != null && "".equals(folder) == false) {
                                    path = folder + "/" + path;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(PROGRESS_DIALOG);
                                            showTrackInfo(item, AudioResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(PROGRESS_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens the radio item matching the current shuffle and repeat modes is
        // checked, so the menu agrees with the toolbar indicators.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                item = sub.findItem((getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // The item id is the track position set by onCreateTrackContextMenu; -1 has no track and
        // goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneEnabled == false) {
                    break;
                }
                // Ringtone, notification and alarm share one flow: the write-settings grant comes
                // first, then the storage permission, then SetRingtoneService.
                if (canWriteSettings() == true) {
                    setSoundWithPermission(1, trackIndex);
                } else {
                    requestWriteSettings(1, trackIndex);
                }
                break;
            }

            case 2: {
                if (notificationEnabled == false) {
                    break;
                }
                if (canWriteSettings() == true) {
                    setSoundWithPermission(2, trackIndex);
                } else {
                    requestWriteSettings(2, trackIndex);
                }
                break;
            }

            case 3: {
                if (alarmEnabled == false) {
                    break;
                }
                if (canWriteSettings() == true) {
                    setSoundWithPermission(3, trackIndex);
                } else {
                    requestWriteSettings(3, trackIndex);
                }
                break;
            }

            case 4: {
                if (shareEnabled == false) {
                    break;
                }
                intent = null;
                // Shares the formatted track text; an empty result falls back to the name found
                // through AppSettings.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String sharedText = formatNowPlaying(audioItem);
                        if (sharedText.length() == 0) {
                            sharedText = getString(R.string.listening_to, AppSettings.getNameForIndex(this, defaultAppThemeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Only records the item and shows the progress dialog; the fetch itself
                        // starts in onPrepareDialog.
                        pendingItem = audioItem;
                        showDialog(PROGRESS_DIALOG);
                    }
                }
                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Download-and-play only applies to cacheable items that are not live streams.
                    if (audioItem != null && audioItem.isCacheable() == true && audioItem.source.isLiveStream() == false) {
                        // A fresh request code per PendingIntent keeps them distinct, since
                        // intents differing only in extras would otherwise resolve to the same
                        // PendingIntent.
                        int id = IdGenerator.next();

                        // Download the track, then play it once it is cached
                        String title = audioItem.title;
                        // The play request carries the track index, playlist id, manager prefix,
                        // optional title and a pending load intent for the saved playlist, and is
                        // fired once the download completes.
                        Intent svcIntent = new Intent("com.bridetix.apps.audio.action.PLAY", null, this, AudioService.class);
                        svcIntent.putExtra("com.bridetix.apps.extra.TRACK_INDEX", trackIndex);
                        svcIntent.putExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            svcIntent.putExtra("com.bridetix.apps.extra.PLAYLIST_ID", playlist.id);
                        }
                        svcIntent.putExtra("com.bridetix.apps.extra.PLAYLIST_MANAGER_PREFIX", Audio592614_PlaylistManager.getPrefix());
                        if (title != null && title.isEmpty() == false) {
                            svcIntent.putExtra("com.bridetix.apps.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio592614_PlaylistManager.createLoadIntent(this, "Audio592614_playlist.json");
                        svcIntent.putExtra("com.bridetix.apps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, id, svcIntent, 0);

                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                // A bound cache service takes the download directly; otherwise the
                                // service is started with a DOWNLOAD action and the same autoplay
                                // intent.
                                cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // The cache service isn't bound, so start it with a download request
                                Intent serviceIntent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    // Plain download without playing, using the same bound-or-start choice as
                    // above.
                    if (audioItem != null && audioItem.isCacheable() == true && audioItem.source.isLiveStream() == false) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            // The cache service isn't bound, so start it with a download request
                            intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.example.player.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling a download needs a bound cache service; without one the request is
                // dropped.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                // Both groups play the chosen track and refresh the UI through playTrackAt.
                playTrackAt(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: {
                if (audioService != null && playlist != null) {
                    boolean playingOldPlaylist = playlist.isSameAs(audioService.getPlaylist()) == false;
                    // Pause and stop only act on the track that is current in the list the service
                    // is playing; any other row is ignored.
                    boolean isCurrent = (playingOldPlaylist == false && playlist.isCurrentIndex(trackIndex) == true);

                    if (isCurrent == true) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean playingOldPlaylist = playlist.isSameAs(audioService.getPlaylist()) == false;
                    boolean isCurrent = (playingOldPlaylist == false && playlist.isCurrentIndex(trackIndex) == true);

                    if (isCurrent == true) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18: {
                boolean update = false;

                if (audioService != null && playlist != null) {
                    // For the current track the service seeks to 0 and the cache service's value
                    // for the item key is set to 0; for any other track only that value is reset,
                    // and then only when the cache service is bound.
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist()) == true && playlist.isCurrentIndex(trackIndex) == true;
                    if (isCurrent == true) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemValue(playlist.getItemKey(trackIndex), 0);
                        }
                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setItemValue(playlist.getItemKey(trackIndex), 0);
                        update = true;
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletes the cached file, directly when bound or through a DELETE request
                        // that starts the cache service.
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteItemFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, including those that did nothing because their feature
        // was disabled.
        return true;
    }

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, appends the URI
     * when the item has a link, falls back to the bare URI when there is no title, and wraps the
     * result in the listening_to template. For example title "Song", artist "A" and year "1999"
     * give "Song (A, 1999)".
     */
    private String formatNowPlaying(AudioItem item) {
        String s = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist == true || hasAlbum == true || hasYear == true) {
                    title += " (";
                    if (hasArtist == true) {
                        title += artist;
                        if (hasAlbum == true) {
                            title += ", " + album;
                        }
                        if (hasYear == true) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum == true) {
                        title += album;
                        if (hasYear == true) {
                            title += ", " + year;
                        }
                    } else if (hasYear == true) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasLink() == true) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                s = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                s = item.uri;
            }
        }
        // The text is wrapped in the listening_to template. Empty stays empty, so the callers fall
        // back to the name found through defaultAppThemeColor.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * The request code is the sound type from setSoundWithPermission; a grant sets the pending
     * track as that sound, and the pending values are cleared in every case, including codes
     * passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Returning to an expandable list refreshes it from the manager: an EXPANDED status expands
     * again and a SAVED status reloads the file with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Load the playlist
        if (playlistExpandable == true) {
            AdManager.resume();

            // If we have an expandable list, see if we have an expanded file
            PlaylistStatus status = Audio592614_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the track info state under the keys read back in onCreate, so a dialog or a fetch
        // in progress survives a restart.
        super.onSaveInstanceState(savedInstanceState);

        // If we are getting track info about a specific stream, save it for later reference
        AudioItem item = pendingItem;

        if (item != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", item);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog view so the restored dialog reopens at
        // the same place.
        if (showingTrackInfo == true && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Remember the progress animation
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Preserve the status text
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read on every start so a change made elsewhere takes
        // effect on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            Intent intent = new Intent("com.bridetix.apps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and clears
        // it, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bridetix.apps.broadcast.STATE_CHANGED");
            filter.addAction("com.bridetix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bridetix.apps.broadcast.POSITION_CHANGED");
            filter.addAction("com.bridetix.apps.broadcast.TRACK_CHANGED");
            filter.addAction("com.bridetix.apps.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bridetix.apps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bridetix.apps.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bridetix.apps.Audio592614.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bridetix.apps.Audio592614.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bridetix.apps.Audio592614.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bridetix.apps.Audio592614.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bridetix.apps.Audio592614.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Shows the state of whatever service reference is held; the connection callback refreshes
        // again once binding completes.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving it.
        if (playlistExpandable == true && Audio592614_PlaylistManager.isSaving(this) == false) {
            savePlaylist();
        }

        // Stops the cache reconciliation so it does not run on after the screen is gone.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding is undone whether it connected, is still pending or lost its service.
        if (serviceBound == true || serviceBinding == true) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the cached views makes the lazy lookups find fresh ones after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * serviceBinding means a bind request was sent; serviceBound means the connection arrived.
     * onServiceDisconnected clears only serviceBound, so onStop still unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Receives the AudioService through the LocalBinder's reference, refreshes the UI and the
     * blink, reconciles playlists and then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() == true &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, gets this screen's list
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Take the playlist from the service
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // On connect, autoplay takes the stopped or paused test used in updateTrackList.
                // The track index from the launch intent wins over the plain autoplay of track 0.
                boolean mayStart = audioService.isStopped() == true
                        || (audioService.isPaused() == true && playlist.isSameAs(audioService.getPlaylist()) == false);
                if (autoPlayTrack >= 0) {
                    if (mayStart == true) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending == true) {
                    if (mayStart == true) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file first and then merges this screen's own cache file into it;
     * the merge assumes the selection has already happened.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeCacheFile("Audio592614_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The cache service reference itself is kept; only the bound flag and cacheManager are
            // cleared.
            cacheManager = null;
        }
    };

    /**
     * Runs once a second on the seek bar's message queue and reposts itself only while the service
     * is playing, so it stops on pause, on stop, when the service reference is gone or when onStop
     * clears the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    // An unknown position of -1 is passed to the bar, which clamps it to its
                    // minimum, and the time shows "0:00".
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                // Keep updating while the track is playing
                if (audioService.isPlaying() == true) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    //endregion

    private void stopTimeBlink() {
        // Also forces the time back to visible, since the blink may have left it hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
