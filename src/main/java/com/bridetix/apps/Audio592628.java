/*
 * Runs an audio playlist screen: it builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and drives playback by binding to AudioService and sending it intents for play,
 * pause, stop, previous and next. The playlist comes either straight from resource arrays or, when
 * Playlist.isExpandable says so, from a playlist manager service that loads, expands and saves a
 * JSON file and reports back through local broadcasts handled by PlaylistManagerReceiver. Service
 * state reaches the UI through updatePlaybackUi, a one-second progress runnable and
 * AudioServiceReceiver, which ignores broadcasts unless the service's playlist isSameAs this
 * screen's. A per-track context menu sets sounds after write-settings and storage permission
 * steps, shares, opens track info dialogs fed by background fetches, and drives cache downloads.
 * Binding and receiver registration happen in onStart and are undone in onStop, while shuffle and
 * repeat modes persist in shared preferences.
 */
package com.bridetix.apps;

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

public class Audio592628 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onCreate; saveListPosition and restoreListPosition read and set the first fully
     * visible row through it, and saveListPosition writes nothing while it is null.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Assigned in onCreate from R.layout.audio_main and used without null checks in onClick,
     * playTrack, updatePlaybackUi and the receivers, so those paths need onCreate to have run
     * first.
     */
    protected RecyclerView recyclerView;

    /**
     * State of the track info dialog (id 2). showTrackInfoDialog fills these fields,
     * onPrepareDialog copies them into the views, and onSaveInstanceState and onCreate carry them
     * across recreation so an open dialog returns with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The item whose details are being fetched while progress dialog 3 is up. It is saved under
     * "GettingTrackInfo", and its presence on restore tells onCreate a fetch was in flight;
     * showTrackInfoDialog, the progress dialog's cancel and onDestroy clear it.
     */
    AudioItem pendingItem;
    /**
     * The running fetch started by onPrepareDialog for dialog 3; it is cancelled with interruption
     * when that dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream uri that onPrepareDialog will not query again. volatile makes a write from any
     * thread visible to the main thread, which reads it in isDifferentFromLastBad; it is kept in
     * the saved state under "LastBad7Html".
     */
    volatile String lastBadStreamUri;
    /**
     * -1 means not yet read; onCreate loads it once from AppSettings, and both share paths pass it
     * to AppSettings.getNameForIndex for their fallback text.
     */
    int defaultAppThemeColor = -1;

    private ImageButton pauseButton;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private SeekBar seekBar;
    /**
     * serviceBound turns true only in onServiceConnected, bindRequested as soon as bindService is
     * called; onStop unbinds when either is set and clears both, so each bind is paired with one
     * unbind.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * autoPlayPending asks for track 0 to start once the playlist and the service are both ready;
     * autoPlayTrack, when 0 or more, asks for that track instead and wins over autoPlayPending.
     * refreshList or onServiceConnected, whichever runs with both ready, consumes and resets them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and playlist index of a sound-setting
     * request waiting on a permission step; -1 in either means nothing is pending. They outlive
     * the permission dialog and the settings screen, and the ending paths reset both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTargetId = -1;
    private Playlist playlist;
    private String statusText;
    /**
     * These starting values are overwritten by applyThemeColors, called at the end of onCreate and
     * again from onToolbarSwatchReady; secondaryColor is derived from primaryColor there.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu checks it and starts the animation then. It is saved and restored across
     * recreation.
     */
    private boolean progressRunning;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * needRefreshAction decides whether the options menu keeps the refresh item;
     * playlistExpandable records whether the playlist comes from the playlist manager service
     * rather than straight from resource arrays. Both are saved in the instance state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private PlaylistCacheTask playlistLoadTask;
    /**
     * The view inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Switches for the context menu: each gates both adding its entry in onCreateTrackContextMenu
     * and acting on it in onContextItemSelected.
     */
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of showing it as an action.
     */
    private boolean shareActionEnabled = true;
    private int toolbarColor;
    private boolean blinkVisible = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private CacheManager cacheManager;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Created with the no-argument constructor during construction, so it posts to the looper of
     * the thread that builds the activity; showTrackInfoDialog and onPrepareDialog use it to run
     * dialog work on that thread later.
     */
    private final Handler handler = new Handler();

    public Audio592628() {
    }

    /**
     * Lower-cases "Audio" and appends "_event", so the result is always "audio_event".
     */
    private static String getEventName() {
        return ("Audio").toLowerCase() + "_event";
    }

    /**
     * Connection to AudioService. On connect it adopts or hands over playlists, runs any pending
     * auto-play and refreshes the playback UI; on disconnect it only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            LocalBinder binder = (LocalBinder) service;
            // serviceRef is read through get(), so audioService can come out null here; each later
            // step checks it before use.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Refreshes seek bar, times, title and buttons at once, before the playlist hand-over
            // below.
            updatePlaybackUi();

            // After a rebind to a service that is paused on this screen's playlist, the elapsed
            // time starts blinking again, the same cue the Paused broadcast gives.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // Three cases: the service has no playlist or an empty one and gets ours; it holds an
            // equivalent playlist and ours is swapped for its instance, so both share one current
            // index and state; or it holds an unrelated playlist and keeps it.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(p)) {
                    playlist = p;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // Auto-play is consumed here as well as in refreshList. The playlist can be built
                // before the binding completes, while audioService is still null, and refreshList
                // then skips the request. Its stopped or paused test applies here too.
                boolean mayStart = audioService.isStopped()
                        || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist());
                // Both requests are cleared whether or not playback was allowed to start, so each
                // request is tried at most once.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // getShuffleMode and getRepeatMode can fall back to the service's modes, which only
            // become reachable now.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps pointing at the old instance and
            // bindRequested stays set.
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the service, selects "audio_cache.dat" and then merges
     * "Audio592628_cache.dat" into it. While audioCacheService is null, the context menu cache
     * actions fall back to starting AudioCacheService with intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio592628_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheManager is dropped with the connection; audioCacheService keeps its last value.
            cacheManager = null;
        }
    };

    /**
     * Each tick flips currentTimeView between visible and invisible, so the elapsed time blinks
     * while playback is paused; resetTitleBlink stops it and leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after use, so ticks alternate: with blinkVisible false the first tick
                // hides the view and the next one shows it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second to move the seek bar and the elapsed time. It reposts itself
     * only while the service reports playing, so pausing or stopping ends the loop until
     * updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int value = audioService.getPosition();
                    // -1 means no position is known; the bar receives -1 and the text reads 0:00.
                    if (value != -1) {
                        seekBar.setProgress(value);
                        setCurrentTimeText(TimeFormatter.format(value));
                    } else {
                        seekBar.setProgress(value);
                        setCurrentTimeText("0:00");
                    }

                    // Posted on the seek bar view; once onStop nulls seekBar, the next tick does
                    // nothing and the loop ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title with artist, album and year in parentheses when
     * present, plus the uri for linked items, wrapped in the listening_to string. For example
     * title T, artist A, no album and year Y give "T (A, Y)", and a linked item with uri u and
     * only a title gives "T u".
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            // A missing title means no parenthetical and no link suffix, only the bare uri when
            // there is one; with neither, the text stays empty.
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Present parts are joined by ", " in the order artist, album, year; for example
                // album B and year Y with no artist give "T (B, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = title;
                }

                // Linked items get their uri after one space, for example "T (A) u".
                if (item.hasLink()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
        }

        // Empty stays empty, so the callers fall back to the app name.
        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio592628_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the key "material".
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
     * Runs or starts a sound-setting request. Code and index are stored first because a permission
     * round trip may end in onRequestPermissionsResult or a dialog callback instead of here. With
     * storage write already granted it maps code 1, 2 or 3 to ringtone, notification or alarm and
     * clears the request; otherwise it shows a rationale dialog when the platform advises one, or
     * asks for the permission directly.
     */
    private void handleStorageSave(int requestCode, int id) {
        permissionRequestCode = requestCode;
        permissionTargetId = id;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any answer but OK abandons the request, so a later permission result
                        // finds nothing pending.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio592628.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // cancel current operation.
                                permissionRequestCode = -1;
                                permissionTargetId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismissing the dialog abandons the request the same way.
                        permissionRequestCode = -1;
                        permissionTargetId = -1;
                    }

                });
            } else {
                // The same code comes back in onRequestPermissionsResult, which picks the sound
                // type from it.
                ActivityCompat.requestPermissions(this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {

            // Codes outside 1 to 3 do nothing here but still clear the request below.
            switch (requestCode) {
                case 1:
                    setAsSound(id, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(id, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            permissionTargetId = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Audio592628_playlist.json"; maxAge is in
     * milliseconds. onCreate passes 0 while track info is open or being fetched and 86,400,000 (24
     * × 60 × 60 × 1000, one day) otherwise, and onRestart passes one day. The outcome arrives as a
     * broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.bridetix.apps.Audio592628.PlaylistManager.action.LOAD", null, this, Audio592628_PlaylistManager.class);
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.FILENAME", "Audio592628_playlist.json");
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. Its result
     * code is not used; canWriteSettings is checked again, and when it passes, the stored request
     * resumes through handleStorageSave, which may still ask for storage permission. Otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:

                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionTargetId != -1) {
                        handleStorageSave(permissionRequestCode, permissionTargetId);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTargetId = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the transport and indicator buttons. Play, pause and stop need a known service and do
     * nothing without one; previous and next go to the service only when it holds this playlist,
     * and otherwise move this playlist's cursor without playing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist and asks it to play from the playlist's current
            // index, or from 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        // getCurrentIndex can give -1, as the share code checks; that value is
                        // sent on unchanged.
                        currentIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.bridetix.apps.extra.TRACK_INDEX", currentIndex);
                    // Player type 0 is sent, the same value onStart and the cache-and-play action
                    // use.
                    intent.putExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String eventName = Audio592628.getEventName();
                    String eventLabel = getActivityTitleForAnalytics();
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
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Plays the tapped row; a negative index, for example RecyclerView.NO_POSITION (-1), is
     * ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        String eventName = Audio592628.getEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }

    /**
     * Builds the screen: inflates the controls, wires buttons and the list, restores saved state,
     * works out auto-play, then gets the playlist either from resource arrays at once or through
     * the playlist manager service. Binding and receivers wait for onStart, so audioService is
     * still null during this method and auto-play is left for a later refreshList or
     * onServiceConnected.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed before onStart, which registers every receiver through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio592628_activity_title);

        // Controls are inflated from a ViewStub; when inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id the music_controls layout gives it
            // instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached by updatePlayPauseButtons; each is looked up only when
        // missing and wired only when found.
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
        ImageButton button;
        if ((button = ((ImageButton) findViewById(R.id.prev))) != null) {
            button.setOnClickListener(this);
        }
        if ((button = ((ImageButton) findViewById(R.id.next))) != null) {
            button.setOnClickListener(this);
        }
        if ((button = ((ImageButton) findViewById(R.id.indicator_shuffle))) != null) {
            button.setOnClickListener(this);
        }
        if ((button = ((ImageButton) findViewById(R.id.indicator_repeat))) != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Loaded only while still -1, so an earlier value is kept.
        if (defaultAppThemeColor == -1) {
            defaultAppThemeColor = AppSettings.getDefaultAppThemeColor(this);
        }
        boolean gettingTrackInfo = false;
        // Restore mirrors the keys written in onSaveInstanceState.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadStreamUri = bundle.getString("LastBad7Html");
            if ((pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo")) != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // A refresh animation wanted before recreation restarts once onCreateOptionsMenu
            // builds the menu.
            progressRunning = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        boolean restoredFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack names a track to start; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            restoredFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Plain first launches auto-play; recreation (bundle present) and launches from the
        // notification do not. For example after a rotation autoPlayPending is false, so playback
        // is left as it is.
        autoPlayPending = bundle == null && !restoredFromNotification;

        // When the manager is idle this screen starts the playlist work; when it is already
        // loading or expanding, the screen waits for its broadcast.
        if (!Audio592628_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio592628_track_types, R.array.Audio592628_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 when track info is open or being fetched, else one day (24 × 60 × 60 × 1000 =
                // 86,400,000 ms).
                long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : 24L * 60L * 60L * 1000L;
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same storage key is used by expandPlaylist and as the asset folder fallback
                // in onPrepareDialog; they have to agree.
                builder.storageKey = "Audio592628/playlist_2";
                builder = builder.fromResources(this, R.array.Audio592628_track_files, R.array.Audio592628_track_titles, R.array.Audio592628_track_descriptions, R.array.Audio592628_track_types);
                builder.createMode = Playlist.CreateMode.AUTOMATIC;
                // Modes come from preferences, so a newly built playlist starts with the last
                // modes chosen.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                // Sets the adapter; with no service yet, no auto-play happens here.
                refreshList();
            }
        } else {
            // On a fresh start with the manager busy, expandability is recomputed; after
            // recreation the restored flags stay.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio592628_track_types, R.array.Audio592628_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the refresh animation for an expansion already running.
            if (Audio592628_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the primary colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info from the trackInfo fields, 3 is an indeterminate
     * progress dialog while info is fetched. The fetch itself starts in onPrepareDialog, which
     * runs each time dialog 3 is shown or restored.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or by cancel clears showingTrackInfo, so the
                                // dialog is not brought back on recreation and onCreate uses the
                                // one-day max age again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes dialog 3, so the next
                        // showDialog(3) builds and prepares a new one, which starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Shows share as an action when enabled and keeps refresh only when needRefreshAction is set;
     * refreshMenuItem is cached for the refresh animation and nulled when the item is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            if ((item = menu.findItem(R.id.share)) != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Runs an animation that startRefreshAnimation deferred because the menu did not exist
            // yet.
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the track index; onContextItemSelected decodes both. Nothing is added
     * for an invalid index, and info is offered only when an item exists.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only when hasPhoneService reports a phone.
            if (contextRingtoneEnabled && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (contextAlarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (contextShareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reloads the content ad after the base class's delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch, drops the pending item and the service reference, and stops the
     * blinker before the base teardown.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        // Else the blink keeps ticking on the main thread and holds the destroyed activity.
        if (titleBlinker != null) {
            titleBlinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Share builds its text from the service when it holds a track, else from this playlist's
     * current item, else from the app name. Shuffle items leave result false, so the base class
     * also sees them. Refresh saves the list position first, so refreshList can return there after
     * the expansion.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, name);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.hasLink()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item1.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a service track, the local current item is described by
                    // buildNowPlayingText.
                    AudioItem item1 = playlist.getCurrentItem();
                    nowPlayingText = buildNowPlayingText(item1);
                }

                // With nothing playing and no current item, the text falls back to the app
                // name.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppSettings.getNameForIndex(this, defaultAppThemeColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                result = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = Audio592628.getEventName();
                String eventLabel = getActivityTitleForAnalytics();
                result = true;
                break;
            // Only a toast is shown for this item.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * List position and playback summary are written on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields and, for dialog 3, starts the fetch whose callback
     * reaches showTrackInfoDialog. Sections with empty text hide their heading, line and text
     * views; the title always shows, with a placeholder when empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled when the flag is off or the view was never inflated.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                if ((textView = (TextView) trackInfoView.findViewById(R.id.title_text)) != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied in a posted runnable, after the new
                        // text has been laid out.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Three fetch paths: live streams query metadata by uri, asset items hand an asset
            // file descriptor to the task, other items fetch remotely by uri. Each keeps its task
            // in trackInfoTask so a cancel can stop it.
            if (pendingItem != null) {
                if (pendingItem.source.isLiveStream()) {
                    // A live stream whose uri equals lastBadStreamUri is not queried again; an empty
                    // result is shown at once. A null uri also takes this path.
                    if (isDifferentFromLastBad(pendingItem.uri)) {
                        AudioItem item = pendingItem;
                        MetadataFetchTask.AudioLoadCallback callback = new Audio592628LoadCallback(Audio592628.this, item);
                        MetadataFetchTask infoTask = new MetadataFetchTask(callback);
                        trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                    } else {
                        showTrackInfoDialog(pendingItem, AudioResult.empty());
                    }
                } else {
                    AudioItem item = pendingItem;
                    DialogCallback callback = new Audio592628DialogCallback(Audio592628.this, item);
                    // Assets are opened from the app's asset store and the descriptor is handed to
                    // the task.
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        trackInfoTask = infoTask;
                        try {
                            String uri = item.uri;
                            // Asset tracks live under the playlist's folder when it has one. For
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            // A dialog restored on rotation comes back before the playlist
                            // reloads; its folder is this screen's storage key.
                            String folder = playlist != null ? playlist.folder : "Audio592628/playlist_2";
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            infoTask.execute(afd);
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch is abandoned and a
                            // runnable built from the item is posted to the handler.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio592628ShowInfoRunnable(Audio592628.this, item));
                            }
                        }
                    } else {
                        // Remote items pass their uri to the task.
                        RemoteInfoTask infoTask = new RemoteInfoTask(callback);
                        trackInfoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // With no pending item, for example after the fetch state was lost, the error
                // runnable is posted instead of starting a fetch.
                handler.post(new Audio592628ErrorRunnable(Audio592628.this));
            }
        }
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks shuffle_mode_on.
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request from handleStorageSave. The code picks the sound type
     * and permissionTargetId the track; an empty grant array, as from an interrupted request, sets
     * nothing. The stored request is cleared in every case, other codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTargetId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTargetId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionTargetId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTargetId = -1;

    }

    /**
     * Returning to a stopped screen with a manager-built playlist: an EXPANDED status expands
     * again, a SAVED status reloads with a one-day max age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio592628_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24L * 60L * 60L * 1000L;
                startPlaylistLoad(maxAge);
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

    /**
     * Marks that the activity is being recreated with retained state.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Decodes context menu choices: the item id is the track index and the group id the action.
     * Groups 1 to 3 need write-settings first and storage after; 4 shares; 6 opens track info; 11
     * downloads then plays, 12 downloads, 13 cancels a download; 14 and 15 play; 16 and 17 pause
     * or stop the current track; 18 resets its position; 19 deletes its cached file.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean result = false;
        // An id of -1 is left to the base class.
        if (index != -1) {
            Intent intent = null;

            switch (item.getGroupId()) {
                case 1: {
                    result = true;
                    if (contextRingtoneEnabled) {
                        // Write-settings comes first; without it the settings screen is offered
                        // and the request resumes in onActivityResult.
                        if (canWriteSettings()) {
                            handleStorageSave(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: {
                    result = true;
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            handleStorageSave(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: {
                    result = true;
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            handleStorageSave(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                case 4: {
                    result = true;
                    if (contextShareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                // An item that yields no text falls back to the app name.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppSettings.getNameForIndex(this, defaultAppThemeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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
                }
                // pendingItem must be set before showDialog(3), because onPrepareDialog reads it
                // to start the fetch.
                case 6: {
                    result = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    result = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items can be downloaded and played.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent distinct; the platform
                            // treats pending intents with the same request code and equal intents
                            // (extras ignored) as one, so without it a second track could reuse
                            // the first track's extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.bridetix.apps.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.bridetix.apps.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.bridetix.apps.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            String prefix = Audio592628_PlaylistManager.getActionPrefix();
                            playIntent.putExtra("com.bridetix.apps.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.bridetix.apps.extra.TITLE", title);
                            }
                            // The load request for this screen's playlist file travels inside the
                            // play intent as a PendingIntent extra.
                            Intent loadIntent = Audio592628_PlaylistManager.createLoadIntent(this, "Audio592628_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                            playIntent.putExtra("com.bridetix.apps.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service gets the call directly; otherwise the
                                // download action goes to AudioCacheService through the
                                // application context with autoplay set and the play intent
                                // attached.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.example.player.extra.AUTOPLAY", true);
                                    intent.putExtra("com.example.player.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                String eventName = Audio592628.getEventName();
                                String eventLabel = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Same download as group 11 but with autoplay off and no play intent.
                case 12: {
                    result = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                            } else {
                                intent = new Intent("com.example.player.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.example.player.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13: {
                    result = true;
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    result = true;
                    playTrack(index);
                    String eventName = Audio592628.getEventName();
                    String eventLabel = getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when this index is the service's current track on this
                // playlist; other rows do nothing.
                case 16: {
                    result = true;
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    result = true;
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                // Resets a track's stored value to 0. For the track the service is on, playback
                // also seeks to 0; for other tracks only the cache value changes, and only when
                // the cache service is bound. Rows are redrawn only when something changed.
                case 18: {
                    result = true;
                    if (audioService != null && playlist != null) {

                        boolean changed = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getItemKey(index), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemValue(playlist.getItemKey(index), 0);
                                changed = true;
                            }

                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    result = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItemFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.example.player.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.player.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Writes the keys onCreate reads back. pendingItem is stored only when set, since its presence
     * means a fetch was in flight; the dialog's scroll offset is read from its view only while it
     * is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStreamUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Kept under "StartProgressWhenActionReady".
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService with auto-create, registers the three local
     * receivers when not yet registered, and refreshes the playback UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindRequested guards against a second bind while the first is still connecting.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.bridetix.apps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bridetix.apps.broadcast.STATE_CHANGED");
            filter.addAction("com.bridetix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.bridetix.apps.broadcast.POSITION_CHANGED");
            filter.addAction("com.bridetix.apps.broadcast.TRACK_CHANGED");
            filter.addAction("com.bridetix.apps.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.audioReceiver = new AudioServiceReceiver()) != null) {
                broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bridetix.apps.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.bridetix.apps.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.ringtoneReceiver = new SetRingtoneReceiver()) != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bridetix.apps.Audio592628.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.bridetix.apps.Audio592628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.bridetix.apps.Audio592628.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.bridetix.apps.Audio592628.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.bridetix.apps.Audio592628.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            if ((this.playlistReceiver = new PlaylistManagerReceiver()) != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves a manager-built playlist unless the manager is already saving or expanding, cancels
     * the cache task, unbinds, unregisters the receivers and stops the refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio592628_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistLoadTask != null) {
            playlistLoadTask.cancel(true);
            playlistLoadTask = null;
        }
        // A pending bind, or one whose service disconnected, is undone too, so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again; with seekBar null, a pending
        // progress tick does nothing and the loop ends.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 means no swatch colour; a foreground of -1 makes applyThemeColors use the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Shared by every instance of this screen; holds REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.bridetix.apps.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Preference first; the playlist, then the service, then OFF are used only when loadRepeatMode
     * gives null, which happens only when getPrefs does.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same fallback chain as getRepeatMode, ending in SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A missing key reads as OFF; a stored string that is not a RepeatMode name makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return mode;
    }

    /**
     * Same as loadRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return mode;
    }

    /**
     * Makes index this playlist's current track and, when the adapter has an item there and a
     * service is known, gives the service this playlist and sends a play intent for that index. If
     * the service is known but not bound, the same intent also binds it; otherwise the UI
     * refreshes at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter; no adapter or no item means nothing is played, though
        // the current index has already moved.
        AudioItem item = adapter != null ? ((PlaylistAdapter) adapter).getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.bridetix.apps.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the request, then offers the system screen that grants write-settings to this
     * package. OK opens it with request code 50, handled in onActivityResult; Cancel or dismissing
     * drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int id) {
        permissionRequestCode = requestCode;
        permissionTargetId = id;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // display system settings page.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.bridetix.apps"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // cancel current operation.
                        permissionRequestCode = -1;
                        permissionTargetId = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTargetId = -1;
            }
        });
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A new playlist with this screen's storage key and current modes is set as the
     * manager's current playlist before the service starts; the result arrives as
     * PLAYLIST_EXPANDED or an error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.bridetix.apps.Audio592628.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio592628_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio592628/playlist_2";
        builder.createMode = Playlist.CreateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio592628_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio592628_track_files);
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio592628_track_titles);
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio592628_track_descriptions);
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio592628_track_types);
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.FILENAME", "Audio592628_playlist.json");
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until stopRefreshAnimation, called on PLAYLIST_EXPANDED, on
        // ERROR_EXPANDING or in onStop.
        startRefreshAnimation();
    }

    /**
     * Colours the controls: play, pause, previous, next and the time and title texts take
     * primaryColor, the shuffle and repeat indicators secondaryColor. With -1 the primary colour
     * comes from the toolbar theme; if that theme attribute is absent, primaryColor keeps its
     * value. secondaryColor is derived from primaryColor through the theme, or equals it.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeStyleId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, themeStyleId);
                color = ThemeUtils.getPrimaryColor(themedContext);
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int themeStyleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeStyleId != 0) {
            Context themeStyle = ThemeUtils.getThemedContext(this, themeStyleId);
            secondaryColor = ThemeUtils.getSecondaryColor(themeStyle, primaryColor);
        }
        ImageView imageView;
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // These tints can be changed again by updateShuffleIndicator and updateRepeatIndicator
        // when the modes change.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * With the menu item present the action view expands now and the flag clears; without it the
     * flag stays set so onCreateOptionsMenu runs the animation later.
     */
    private void startRefreshAnimation() {
        progressRunning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
    }

    /**
     * Reads listIndex from this activity's private preferences, 0 when absent, and scrolls there.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none, plus the playlist's playback state and
     * current index, in this activity's private preferences. Nothing is written while
     * layoutManager is null.
     */
    private void saveListPosition() {
        int index = 0;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches or updates the adapter with the current playlist, restores the scroll position and,
     * with both playlist and service present, consumes any auto-play request. Playback starts only
     * when the service is stopped, or paused on a different playlist; for example with
     * autoPlayTrack 2 and a stopped service, track 2 plays and both requests reset.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter, passing this activity for three parameters; it
        // implements both PlaylistAdapter listener interfaces.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this,
                    this,
                    playlist, R.layout.audio_list_row_audio592628));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAs) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so nothing is cleared.
                return;
            }

            // Reached after either branch, so a consumed autoPlayTrack also clears
            // autoPlayPending.
            autoPlayPending = false;
        }
    }

    /**
     * Publishes the playlist to the manager's static slot before asking it to save
     * "Audio592628_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.bridetix.apps.Audio592628.PlaylistManager.action.SAVE", null, this, Audio592628_PlaylistManager.class);
        intent.putExtra("com.bridetix.apps.PlaylistManager.extra.FILENAME", "Audio592628_playlist.json");
        Audio592628_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track position.
    private void syncServicePlaylist(Playlist loaded) {
        // Nothing happens without a service or a loaded playlist.
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.beginMerge();
                // When the service's playlist isEqualTo this screen's, the index search is
                // skipped; otherwise it must at least be isSameAs the loaded one, or the service
                // keeps its own playlist and the method returns.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // The service playlist's own index is trusted only when the item there matches
                    // the service's current item. Otherwise the loaded list is searched for that
                    // item, then for its uri; for example a track that moved from position 3 to 5
                    // in the loaded list is found at 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.tracksMatch(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded playlist's current index
                    // alone.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state.
                loaded.playbackState = audioService.getState();
            }
            // Also reached when the service had no playlist; startIndex is reset to 0 as
            // elsewhere.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ends any blink and leaves the time visible, since a stopped blink can have left it
     * invisible.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play and pause are shown opposite each other: pause only when playing is true and the
     * service holds this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingCurrentPlaylist = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is set even when the view is missing, because it is saved and restored across
     * recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True when the service holds a playlist isSameAs this screen's, whatever its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * SEQUENTIAL shows the plain shuffle icon in secondaryColor; SHUFFLE keeps the current icon
     * and uses primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Looked up on first use and cached; onStop does not clear this one.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. With the
     * service on this playlist and holding a track, the bar's maximum is the duration, the
     * position fills the bar and elapsed text, and the progress loop starts when playing.
     * Otherwise everything resets to 0:00 with the no_track title, and the list is redrawn.
     */
    private void updatePlaybackUi() {
        // Looked up on each call, since onStop clears it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // status is set or the placeholder is showing, so a status such as an error
                    // message stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int value = audioService.getPosition();

                    String timeText;
                    // Position -1 means unknown and shows as 0 and 0:00; a duration of -1 also
                    // shows 0:00.
                    if (value != -1) {
                        seekBar.setProgress(value);
                        timeText = TimeFormatter.format(value);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    value = audioService.getDuration();
                    if (value != -1) {
                        timeText = TimeFormatter.format(value);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTimeText(timeText);

                    // Starts the one-second progress loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener on each call; user drags seek the service only when it holds this
                // playlist, while the elapsed text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the pending fetch at once and posts the dialog swap to the handler's looper: dialog 3
     * is removed and dialog 2 shown. A result other than AudioResult.empty() adds the song title
     * after a blank line plus the status lines; for example item title R and song S give R, two
     * line separators, then S.
     */
    void showTrackInfoDialog(final AudioItem item, final AudioResult result) {
        pendingItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Compared by identity with AudioResult.empty(), so only that exact object
                    // counts as no data.
                    if (result != null && result != AudioResult.empty()) {
                        String separator = System.getProperty("line.separator");
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + separator + separator + result.getSongTitle() : item.title;
                        // Online or offline status, listeners, peak, maximum and bitrate, one per
                        // line, go into the trackInfoShoutcast field.
                        trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    // A new dialog opens at the top; showingTrackInfo lets it return after
                    // recreation.
                    showingTrackInfo = true;

                    showDialog(2);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * False for a null uri, so a live stream without a uri is never fetched.
     */
    private boolean isDifferentFromLastBad(String uri) {
        return uri != null && !uri.equals(lastBadStreamUri);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and for ringtones a phone; each failure shows a toast. Then SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int id, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(id)) {
                audioItem = playlist.getItem(id);
            }

            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.bridetix.apps.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.bridetix.apps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.bridetix.apps.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callers pass only TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so the answer is
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Also clears progressRunning, so an animation still waiting for the menu is dropped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Empty or null text shows nothing; one Toast is reused and its text replaced on each call.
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
     * Applies the mode to the service and the playlist, updates the indicator and stores it under
     * REPEAT_MODE; menu choices pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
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
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor,
     * ALL_TRACKS the repeat icon in primaryColor; the final tint is applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        int color = secondaryColor;
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles this playlist when turning shuffle on, then shuffles the service's playlist only
     * when hasSameOrder reports it differs from this one, so a list already in this playlist's
     * order is not shuffled again. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioList = audioService != null ? audioService.getPlaylist() : null;
        if (audioList != null) {
            audioList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioList.hasSameOrder(playlist))) {
                audioList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Its onReceive does nothing with the intents it gets.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the playback UI from AudioService broadcasts; every broadcast is ignored unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.bridetix.apps.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent.getStringExtra("com.bridetix.apps.extra.STATE");
                intent.getIntExtra("com.bridetix.apps.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // A stopped player clears a real title to empty but leaves the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused shows the play button and starts the elapsed-time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    // Preparing shows the coming track's text, the pause button and a zeroed
                    // position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // Rows are redrawn after every state broadcast so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.bridetix.apps.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions move the bar only while a seek bar is cached; the extra defaults to 0.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.bridetix.apps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.bridetix.apps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.bridetix.apps.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; while the service is stopped, a real title is
                // cleared to empty.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.bridetix.apps.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.bridetix.apps.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and statusText keeps it until the next
                // update.
                String error = intent.getStringExtra("com.bridetix.apps.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background reconciliation of cache entries for this playlist with the files on disk and the
     * service's playback. owner must be set before execute, since every step reads it. It returns
     * whether any entry changed, and onPostExecute then redraws the rows.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio592628 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Needs both a playlist and a bound cache service; otherwise nothing changes and false
            // is returned.
            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                // With a service, entries also follow playback; without one, only the file checks
                // run.
                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is on another playlist, each item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked before each item, so the cancel in onStop stops the
                    // loop between items.
                    for (int i = 0, n = owner.playlist.size(); i < n && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameTrack(currentItem);
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                // A pinned entry whose file is gone loses its flag.
                                if (cacheItem.pinned) {
                                    // A file counts as present only when caching is enabled, the
                                    // entry has a non-empty file name and that path exists on
                                    // disk.
                                    boolean fileExists = cacheEnabled && owner.audioCacheService != null && !(cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded entry is flagged when its file is there and
                                    // reset to NONE when not.
                                    boolean fileExists = cacheEnabled && owner.audioCacheService != null && !(cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when auto-download is on and
                                // the item is cacheable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        owner.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // Entries still marked playing or streaming that are not the
                                    // service's current track are set to STOPPED.
                                    if (!isCurrentPlaylist || !current) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }

                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if (isCurrentPlaylist && current) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }

                        }
                    }
                } else {
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = cacheEnabled && owner.audioCacheService != null && !(cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                    } else {
                                        // A pinned entry with its file present needs no change, so
                                        // changed is left alone.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && owner.audioCacheService != null && !(cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(owner.audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (fileExists) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Entries neither pinned nor downloaded are left alone.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object arg) {
            Boolean changed = (Boolean) arg;
            if (!isCancelled()) {
                if (changed) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, sync it to the service and refresh the list; LOADED also
     * saves it back, EXPANDED also stops the refresh animation. NOT_LOADED starts an expansion,
     * and an ERROR with status ERROR_EXPANDING stops the animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist p;
            Playlist audioList;

            String action = intent.getAction();
            if ("com.bridetix.apps.Audio592628.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // firstTime is computed against the old playlist before it is replaced below; it
                // can be true only with a service present, which the later setPlaylist call relies
                // on.
                boolean firstTime = false;
                if (audioService != null) {
                    audioList = audioService.getPlaylist();
                    firstTime = audioList == null || audioList.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                p = Audio592628_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync keeps the service's track position; the firstTime branch below sets
                    // the playlist again when the service had none or held the old one.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (firstTime) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.bridetix.apps.Audio592628.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A file that could not be loaded is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.bridetix.apps.Audio592628.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean firstTime = false;
                if (audioService != null) {
                    audioList = audioService.getPlaylist();
                    firstTime = audioList == null || audioList.isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                p = Audio592628_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (firstTime) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stops the animation even when the manager had no playlist.
                stopRefreshAnimation();
            } else if ("com.bridetix.apps.Audio592628.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.bridetix.apps.Audio592628.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extra = intent.getStringExtra("com.bridetix.apps.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    // Only ERROR_EXPANDING is handled; valueOf throws for a status name that is
                    // not a PlaylistStatus.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }

            }
        }
    }

    /**
     * Both ringtone outcomes are matched and no further action is taken for either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bridetix.apps.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.bridetix.apps.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

}
