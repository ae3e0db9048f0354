/*
 * Commands arrive in onStartCommand and go to play, pause, stop, skip, previous or rewind. play
 * picks a playlist track, and playTrack and open reset the one MediaPlayer and prepare it in the
 * background. The prepared listener sets Player.prepared, then onPrepared starts playback unless a
 * pause came in meanwhile. Completion calls onCompleted, which may open the next track. Every
 * state change goes through setPlaybackState, which mirrors it into the playlist and broadcasts
 * it. Playlists that managers reload reach the service through static methods posted to the main
 * thread and the static running reference.
 */
package com.bridetix.apps;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: assets from the app's assets under the playlist's folder,
 * remote files and live streams by URL. Screens bind to it (START gives a LocalBinder) and drive
 * it with intents (PLAY with TRACK_INDEX, PAUSE, STOP, NEXT, PREVIOUS). It tells them what happens
 * by local broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED,
 * ERROR), stays in the foreground while a track plays and holds audio focus while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    /**
     * These states go out by name in STATE_CHANGED. Preparing lasts from prepareAsync to the
     * prepared callback, and Paused can be entered from it.
     */
    public enum PlaybackState {
        Preparing, Stopped, Paused, Playing
    }

    /**
     * Records whether a focus request was granted, so requestFocus asks only once and releaseFocus
     * abandons only what is held.
     */
    public enum AudioFocus {
        Focused, NoFocus
    }

    /** The MediaPlayer of the current track and the actions it supports now. */
    static class Player {
        /**
         * One MediaPlayer serves every track for the service's life: open resets it rather than
         * making a new one, and onDestroy releases it.
         */
        final MediaPlayer mediaPlayer = new MediaPlayer();
        /**
         * False from each reset until the prepared callback. Position, duration, playing and seek
         * checks all test it before querying the MediaPlayer.
         */
        boolean prepared;
        /**
         * Set by open from the item. A live stream reports no duration and cannot seek.
         */
        boolean live;

        /**
         * SEEK_TO is the only action ever reported as supported, and only for a prepared track
         * that is not live.
         */
        boolean supportsAction(PlaybackActions.Action action) {
            return action == PlaybackActions.Action.SEEK_TO && prepared && !live;
        }

        void seekTo(int msec) {
            if (supportsAction(PlaybackActions.Action.SEEK_TO)) {
                mediaPlayer.seekTo(msec);
            }
        }
    }

    static final String PREFIX = "com.bridetix.apps.";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /** What play and pause commands do; a subclass whose pause code is CODE_STOP stops instead. */
    static final int CODE_PLAY = 1;
    static final int CODE_STOP = 2;
    static final int CODE_PAUSE = 3;

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /** The service that is running, told of reloaded and expanded playlists. */
    private static AudioService running;

    /**
     * Change this only through setPlaybackState, so the playlist and the screens stay in step.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    Player player;
    AudioFocusHelper focusHelper;
    /**
     * Changes only when the helper reports success, so a failed abandon leaves it Focused and the
     * next releaseFocus tries again.
     */
    AudioFocus audioFocus = AudioFocus.NoFocus;
    /** The track PLAY starts with when its intent names no track of the playlist. */
    int startIndex;

    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private AudioItem currentItem;
    /**
     * The uri of the track last opened. It stays set after stop, which is why hasTrack also checks
     * the state.
     */
    private String source;
    /**
     * Built on first use by getFocusRequest and then reused.
     */
    private AudioFocusRequest gainRequest;
    private LocalBroadcastManager broadcastManager;
    /** An autoplay PLAY waiting for its playlist to be loaded. */
    private Intent pendingPlay;
    /**
     * Registered while an autoplay PLAY waits and unregistered by clearPendingPlay, so at most one
     * is registered at a time.
     */
    private BroadcastReceiver restoreReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else so that playlists posted by managers can reach this instance.
        // onDestroy clears it only if it still points here.
        running = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusHelper = new AudioFocusHelper(this);
        player = new Player();
        // Audio attributes have to be set before a data source, and open is where the data source
        // is first set.
        player.mediaPlayer.setAudioAttributes(getAudioAttributes());
        // Keeps the CPU awake while playing with the screen off; this needs the WAKE_LOCK
        // permission.
        player.mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set here, since a subclass may replace onPrepared.
                player.prepared = true;
                AudioService.this.onPrepared(mp);
            }
        });
        player.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // onCompleted may already have opened the next track, which leaves the state
                // Preparing. The state is still Playing only when nothing was opened.
                onCompleted();
                // Nothing follows the track: the player is done with it.
                if (playbackState == PlaybackState.Playing && !mp.isPlaying()) {
                    stop();
                }
            }
        });
        player.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail(getString(R.string.audio_error_playing, getNowPlayingText()));
                // Any player error stops playback and reports the track's text. Returning true
                // keeps MediaPlayer from also calling the completion listener.
                return true;
            }
        });
        player.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // A finished seek broadcasts the position it reached, so screens follow rewind and
                // every seekTo.
                broadcastPosition(mp.getCurrentPosition());
            }
        });
        // Notification channels exist from Android O on; low importance keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // stop resets the player and drops focus and the foreground before release, since a
        // released MediaPlayer can no longer be reset.
        stop();
        // Unregisters any waiting restore receiver so it does not outlive the service.
        clearPendingPlay();
        player.mediaPlayer.release();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder around this instance, and screens call its public methods
        // directly.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action) || getSkipAction().equals(action)) {
            // NEXT and SKIP behave the same.
            skip();
        } else if (getPrevAction().equals(action)) {
            previous();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    //
    // actions
    //

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPrevAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    /**
     * Subclasses override these codes; pause checks getPauseCode for CODE_STOP before anything
     * else.
     */
    int getPlayCode() {
        return CODE_PLAY;
    }

    int getPauseCode() {
        return CODE_PAUSE;
    }

    //
    // playlist and state
    //

    public void setPlaylist(Playlist playlist) {
        // Only stores the reference: neither the current state nor the field's repeat mode is
        // copied into it here.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** False drops an autoplay PLAY that still waits for its playlist. */
    public void setAutoPlay(boolean autoPlay) {
        // True has no effect here.
        if (!autoPlay) {
            clearPendingPlay();
        }
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        // Never null: without a track the shared empty item is returned.
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean hasTrack() {
        // source alone is not enough, because it is kept after stop.
        return source != null && playbackState != PlaybackState.Stopped;
    }

    /** The current track's title, else its address; empty without a track. */
    public String getNowPlayingText() {
        if (currentItem != null && currentItem.title != null && currentItem.title.length() > 0) {
            return currentItem.title;
        }
        // A URL played with playUrl has no item, so its address is shown.
        return source != null ? source : "";
    }

    /** The position in milliseconds, or -1 while no track is ready. */
    public int getPosition() {
        return player != null && player.prepared ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** The length in milliseconds, or -1 while no track is ready and for live streams. */
    public int getDuration() {
        return player != null && player.prepared && !player.live ? player.mediaPlayer.getDuration() : -1;
    }

    public boolean isPlaying() {
        return player != null && player.prepared && player.mediaPlayer.isPlaying();
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** True while the track comes over the network rather than from the app. */
    public boolean isStreaming() {
        // A track from playUrl has no item, so it counts as streaming.
        return hasTrack() && (currentItem == null || !currentItem.isAsset());
    }

    public Playlist.RepeatMode getRepeatMode() {
        // The playlist's own mode wins; the field answers only while no playlist is held.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // The mode is kept in both places: the field serves while there is no playlist, the
        // playlist once there is one.
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist the mode reads as SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Mirrored so the playlist object carries the service's current state too.
            playlist.playbackState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    //
    // playback
    //

    /**
     * Plays the intent's TRACK_INDEX of the playlist (startIndex when it names none), resuming it
     * when it is the paused track. An autoplay PLAY for a playlist this service does not hold first
     * has the playlist loaded through its manager.
     */
    void play(Intent intent) {
        String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming a playlist other than the one held is parked by restorePlaylist and
        // replayed by takePlaylist when that playlist arrives.
        if (id != null && (playlist == null || !id.equals(playlist.id))) {
            restorePlaylist(intent);
            return;
        }
        // Without a playlist, a PLAY that names none does nothing.
        if (playlist == null) {
            return;
        }
        // A missing extra reads as -1. Any index that isValidIndex rejects falls back to
        // startIndex.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // The same track while Playing or Preparing matches neither branch, so a repeated PLAY
        // does not restart it. A paused one resumes where it stopped, and a stopped one is opened
        // again.
        boolean sameTrack = currentItem != null && item.isSameTrack(currentItem);
        if (sameTrack && playbackState == PlaybackState.Paused) {
            resume();
        } else if (!sameTrack || playbackState == PlaybackState.Stopped) {
            playTrack(index);
        }
    }

    /** Plays the URL in the intent's data on its own, outside any playlist. */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            // With no item, the now-playing text becomes the URL and the track counts as
            // streaming.
            currentItem = null;
            // Not live, so duration and seeking are available once it is prepared.
            open(url, null, false);
        }
    }

    /**
     * Acts only from Paused or Stopped; a track that is playing or loading is left alone.
     */
    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            resume();
        } else if (playbackState == PlaybackState.Stopped) {
            play(intent);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    /**
     * Pauses the playing track, or the loading one, which then stays paused once prepared;
     * releaseFocus false keeps audio focus, to resume when it returns.
     */
    void pause(boolean releaseFocus) {
        // A subclass whose pause code is CODE_STOP ends playback instead, and stop frees focus and
        // the foreground.
        if (getPauseCode() == CODE_STOP) {
            stop();
            return;
        }
        if (playbackState == PlaybackState.Playing) {
            player.mediaPlayer.pause();
            setPlaybackState(PlaybackState.Paused);
            onPaused();
        } else if (playbackState == PlaybackState.Preparing) {
            setPlaybackState(PlaybackState.Paused);
            // Shows the plain text, without the playing mark.
            updateNotification(getNowPlayingText());
        }
        // Focus is released whenever asked, even if nothing was playing.
        if (releaseFocus) {
            releaseFocus();
        }
    }

    /** Plays the paused track on; one paused while loading goes back to loading and onPrepared starts it. */
    void resume() {
        // Readiness decides the path. Before the callback, the state goes back to Preparing and
        // onPrepared starts playback. After it, playback starts now.
        if (playbackState == PlaybackState.Paused && !player.prepared) {
            setPlaybackState(PlaybackState.Preparing);
        } else if (playbackState == PlaybackState.Paused) {
            // startPlayer asks for focus but starts playback whether or not focus is granted.
            startPlayer();
            setPlaybackState(PlaybackState.Playing);
            notifyPlaying();
        }
    }

    void stop() {
        // Resets only when a track is loaded or loading, so stop on an idle player sends no
        // broadcasts.
        if (player.prepared || playbackState != PlaybackState.Stopped) {
            player.mediaPlayer.reset();
            player.prepared = false;
            setPlaybackState(PlaybackState.Stopped);
            onStopped();
        }
        // Focus and the foreground are dropped every time, even when nothing was playing.
        releaseFocus();
        // true also removes the notification.
        stopForeground(true);
    }

    /** The next track by the playlist's modes (Playlist.advance); at the end without ALL_TRACKS nothing moves. */
    void skip() {
        // advance moves the playlist's current index and reports whether a track follows; false
        // leaves the current track as it is.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** The track before (Playlist.previous); at the first without ALL_TRACKS it starts over. */
    void previous() {
        // When there is no earlier track, the current one goes back to 0 instead; rewind only
        // seeks a prepared track that is not live.
        if (playlist != null && playlist.previous()) {
            playTrack(playlist.getCurrentIndex());
        } else {
            rewind();
        }
    }

    void rewind() {
        seekTo(0);
    }

    /**
     * Ignored before the track is prepared and for live streams. The new position is broadcast
     * when the seek completes.
     */
    public void seekTo(int msec) {
        if (player != null) {
            player.seekTo(msec);
        }
    }

    void startPlayer() {
        // Focus is asked for first; the start does not depend on the answer.
        requestFocus();
        player.mediaPlayer.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Screens get position 0 before the state turns Playing.
        onSourceChanged(source, mp.getDuration());
        // A pause during loading wins here. prepared is already true, so a later resume starts
        // playback at once.
        if (playbackState == PlaybackState.Paused) {
            return;
        }
        // The state and the notification come before start, so startForeground runs as soon as the
        // track begins.
        setPlaybackState(PlaybackState.Playing);
        notifyPlaying();
        startPlayer();
    }

    /** Makes the playlist's track at index current and starts loading it. */
    private void playTrack(int index) {
        AudioItem item = playlist.getItem(index);
        // The playlist's current index moves first, so skip and previous count from this track.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Assets open as playlist.folder + "/" + item.uri, e.g. folder "tracks" and uri "a.mp3"
        // give "tracks/a.mp3". Other items open by their uri.
        open(item.uri, item.isAsset() ? playlist.folder + "/" + item.uri : null, item.isLiveStream());
    }

    /** Loads a source into the player: the asset path when given, else the URL. */
    private void open(String uri, String assetPath, boolean live) {
        MediaPlayer mp = player.mediaPlayer;
        // setDataSource works only on a reset player, so the previous track is dropped first.
        // prepared stays false until the new callback.
        mp.reset();
        player.prepared = false;
        player.live = live;
        // source changes before the data source is set, so any error message names the new track.
        source = uri;
        onReset();
        try {
            if (assetPath != null) {
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                // The descriptor may be closed once setDataSource returns; the finally closes it
                // even when that call throws.
                try {
                    mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    afd.close();
                }
            } else {
                mp.setDataSource(uri);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure to set the source stops playback and broadcasts the error; the state
            // never reaches Preparing.
            fail(getString(R.string.audio_error_playing, getNowPlayingText()));
            return;
        }
        // Screens hear of the new track before its state turns Preparing.
        setSource(uri);
        setPlaybackState(PlaybackState.Preparing);
        // Loading runs in the background, and the prepared or error listener takes over from here.
        mp.prepareAsync();
    }

    private void fail(String message) {
        // Stops first, so Stopped is broadcast before the error arrives.
        stop();
        broadcastError(message);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    //
    // hooks for subclasses; here they keep the screens up to date
    //

    /** A new track's source is set: its text and the track change go out. */
    protected void setSource(String source) {
        // TRACK_CHANGED goes out first, then the now-playing text.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(intent);
    }

    /** The source is ready to play, with its duration in milliseconds. */
    protected void onSourceChanged(String source, long duration) {
        // Only position 0 goes out; the duration is not broadcast here.
        broadcastPosition(0);
    }

    protected void onStopped() {
        broadcastPosition(0);
    }

    protected void onPaused() {
        // Read while the player is still prepared, so a paused track reports where it stopped.
        broadcastPosition(getPosition());
        updateNotification(getNowPlayingText());
    }

    /** The track has played to its end: ONE_TRACK plays it again, else the next one by the modes. */
    protected void onCompleted() {
        if (playlist == null || currentItem == null) {
            return;
        }
        // ONE_TRACK replays the same index only while it is still valid; otherwise advance is
        // tried.
        if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        } else if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    protected void onReset() {
        broadcastPosition(0);
    }

    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    //
    // notification
    //

    /** The notification of a playing track: its text marked as playing. */
    private void notifyPlaying() {
        // A track titled Intro, for example, shows as Intro followed by the playing word in
        // parentheses. Paused tracks show only the text.
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /** Shows the text in the foreground notification; a tap opens the playlist's screen. */
    void updateNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.audio_notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        // Without an owner class, tapping the notification does nothing.
        if (playlist != null && playlist.ownerClassName != null) {
            // SINGLE_TOP reuses that screen if it is already on top. The extra tells the screen
            // that the notification opened it.
            Intent intent = new Intent().setClassName(this, playlist.ownerClassName)
                    .putExtra("fromNotification", true)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with UPDATE_CURRENT means every call replaces the same pending intent
            // with the latest extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        Notification notification = builder.build();
        // Each call starts the foreground again, which also replaces the shown notification. From
        // Android Q on, the media-playback type is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
    }

    //
    // audio focus
    //

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest getFocusRequest() {
        // The same request object must be used to abandon focus.
        if (gainRequest == null) {
            gainRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        }
        return gainRequest;
    }

    void requestFocus() {
        // Asks only when focus is not already held.
        if (audioFocus != AudioFocus.Focused && focusHelper != null) {
            // From Android O, focus goes through the shared request object; before that, through
            // the music stream.
            boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusHelper.requestFocusWith(getFocusRequest())
                    : focusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC);
            if (granted) {
                audioFocus = AudioFocus.Focused;
            }
        }
    }

    void releaseFocus() {
        if (audioFocus == AudioFocus.Focused && focusHelper != null) {
            // Undoes whichever request requestFocus made on this Android version.
            boolean released = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? focusHelper.abandonFocusWith(getFocusRequest())
                    : focusHelper.abandonFocus();
            if (released) {
                audioFocus = AudioFocus.NoFocus;
            }
        }
    }

    //
    // playlists from the managers
    //

    /** A manager loaded a playlist (on its worker thread); a running service takes its copy. */
    public static void onPlaylistLoaded(Playlist playlist) {
        post(playlist, true);
    }

    /** A manager expanded a playlist (on its worker thread); a running service takes its copy. */
    public static void onPlaylistExpanded(Playlist playlist) {
        post(playlist, false);
    }

    /**
     * Managers call from worker threads. Posting to the main looper runs takePlaylist on the
     * service's thread, and running is read when the post runs, not when it is sent.
     */
    private static void post(final Playlist playlist, final boolean loaded) {
        // A null playlist is ignored.
        if (playlist != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    AudioService service = running;
                    if (service != null) {
                        service.takePlaylist(playlist, loaded);
                    }
                }
            });
        }
    }

    /**
     * Plays a waiting autoplay PLAY once its playlist is loaded. Otherwise a new copy of the playlist
     * being played replaces it, keeping the modes and the current track, if the copy holds that
     * track (or none is loaded).
     */
    private void takePlaylist(Playlist copy, boolean loaded) {
        // Only a loaded (not expanded) playlist whose id matches the parked PLAY satisfies it. The
        // PLAY then runs again and finds its playlist held.
        if (loaded && pendingPlay != null && copy.id != null
                && copy.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            Intent intent = pendingPlay;
            clearPendingPlay();
            setPlaylist(copy);
            play(intent);
            return;
        }
        // Ignored without a held playlist, for the very same object, and for any playlist that
        // isSameAs does not match.
        if (playlist == null || playlist == copy || !playlist.isSameAs(copy)) {
            return;
        }
        int index = -1;
        if (currentItem != null) {
            // The track is looked up first as the same item, then by uri. If neither finds it, the
            // held playlist is kept, so the playing track keeps its place.
            index = copy.indexOf(currentItem);
            if (index == -1) {
                index = copy.indexOfUri(currentItem.uri);
            }
            if (index == -1) {
                return;
            }
            // With no current item, the copy keeps its own current index.
            copy.setCurrentIndex(index);
        }
        // The held modes and state overwrite the copy's own values.
        copy.repeatMode = playlist.repeatMode;
        copy.shuffleMode = playlist.shuffleMode;
        copy.playbackState = playbackState;
        playlist = copy;
    }

    /**
     * Keeps an autoplay PLAY until its playlist arrives: sends the manager's load intent and
     * listens to the manager for a failed load.
     */
    private void restorePlaylist(Intent intent) {
        // A new PLAY replaces any parked one together with its receiver.
        clearPendingPlay();
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        final String title = intent.getStringExtra(EXTRA_TITLE);
        // Without a load intent the PLAY is dropped, since nothing could bring its playlist.
        if (load == null) {
            return;
        }
        pendingPlay = intent;
        // Without a manager prefix, no failure can be heard, and the PLAY waits until its playlist
        // arrives or it is cleared.
        if (managerPrefix != null) {
            restoreReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    clearPendingPlay();
                    // A failed load drops the PLAY and reports an error using the intent's title,
                    // or an empty one.
                    broadcastError(getString(R.string.audio_error_playing, title != null ? title : ""));
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            broadcastManager.registerReceiver(restoreReceiver, filter);
        }
        try {
            // A cancelled load intent drops the PLAY at once, with no error broadcast.
            load.send();
        } catch (PendingIntent.CanceledException e) {
            clearPendingPlay();
        }
    }

    private void clearPendingPlay() {
        pendingPlay = null;
        if (restoreReceiver != null) {
            broadcastManager.unregisterReceiver(restoreReceiver);
            restoreReceiver = null;
        }
    }
}
