/*
 * Plays soundboard sounds on top of AudioService by mapping action-string intents in
 * onStartCommand onto the inherited play, pause, skip, stop, rewind and URL methods. It supplies
 * the action names and play/pause codes the base class uses. It gains and gives up transient,
 * duck-pausing audio focus through focusHelper, using an AudioFocusRequest on Android O and later
 * and the stream call before that, and records the result in audioFocus. A receiver registered in
 * onCreate and removed in onDestroy turns an audio-becoming-noisy broadcast into a pause command.
 */
package com.bridetix.apps;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    private static final int     PLAYSOUND = CODE_PLAY;
    private static final int     STOPSOUND = CODE_STOP;
    protected            AudioFocusRequest focusRequest = null;
    // pauses playback when the audio output becomes noisy (e.g. headphones unplugged)
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive( Context context, Intent intent ) {
            if ( intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY) ) {
                // The intent is never sent through the system; it goes straight into this
                // instance's onStartCommand, which routes on the action alone and so calls
                // pause(true).
                Intent i = new Intent( "com.sampledev.apps.soundboard.action.PAUSE", null, context, AudioService.class );
                i.putExtra( "com.sampledev.apps.extra.IGNORE_PAUSE_IF_STOPPED", true );
                onStartCommand(i, 0, 0);
            }
        }
    };

    @Override
    protected final void setSource( String source ) {
    }

    @Override
    final void play( Intent intent ) {
        // restart from the beginning when already playing
        if ( playbackState == PlaybackState.Playing && player != null && player.supportsAction(PlaybackActions.Action.SEEK_TO)  )
            player.seekTo( 0 );
        // After the optional rewind, the inherited play does the rest.
        super.play( intent );
    }

    @Override
    protected final void onSourceChanged( String source, long duration ) {
    }

    @Override
    final int getPlayCode() {
        return PLAYSOUND;
    }

    @Override
    final int getPauseCode() {
        // The pause code handed to the base class is the stop code.
        return STOPSOUND;
    }

    @Override
    public final String getPlayAction() {
        return "com.sampledev.apps.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.sampledev.apps.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.sampledev.apps.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.sampledev.apps.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.sampledev.apps.soundboard.action.REWIND";
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    final AudioFocusRequest getFocusRequest() {
        // The request is built once and cached, so abandoning focus passes the same object that
        // was granted; Android matches the two. With transient-may-duck gain, other apps may lower
        // their volume. Delayed gain is accepted. Because of willPauseWhenDucked, the listener is
        // told of ducking instead of the system lowering this app's volume.
        if ( focusRequest == null )
            focusRequest = new AudioFocusRequest.Builder( AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK )
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusHelper)
                    .build();
        return focusRequest;
    }

    @Override
    final void releaseFocus() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // State moves to NoFocus only when the abandon succeeds, so after a failure it stays
            // Focused and a later call tries again.
            if ( audioFocus == AudioFocus.Focused && focusHelper != null && focusHelper.abandonFocusWith(getFocusRequest()) )
                audioFocus = AudioFocus.NoFocus;
        }
        else {
            if ( audioFocus == AudioFocus.Focused && focusHelper != null && focusHelper.abandonFocus() )
                audioFocus = AudioFocus.NoFocus;
        }
    }

    @Override
    final void requestFocus() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Skipped when focus is already held or there is no helper; on a refused request
            // audioFocus stays as it was.
            if ( audioFocus != AudioFocus.Focused && focusHelper != null && focusHelper.requestFocusWith(getFocusRequest()) ) {
                audioFocus = AudioFocus.Focused;
           }
        }
        else {
            if ( audioFocus != AudioFocus.Focused && focusHelper != null && focusHelper.requestStreamFocus(AudioManager.STREAM_MUSIC) )
                audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    public IBinder onBind( Intent intent ) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<SoundboardService>( this );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context. Any exception is absorbed so that onCreate
            // still completes.
            getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY) );
        }
        //noinspection CatchMayIgnoreException
        catch (Exception e) {

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // for example after a failed registration; the catch absorbs it.
            getApplicationContext().unregisterReceiver( noisyReceiver );
        }
        //noinspection CatchMayIgnoreException
        catch (Exception e) {

        }
    }

    @Override
    public void onPrepared( MediaPlayer player ) {
        setPlaybackState(PlaybackState.Playing);
        // The notification reads as the now-playing text followed by the localized playing word in
        // parentheses, and it is set before the player starts.
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    protected final void onStopped() {
        //not used
    }

    @Override
    protected final void onPaused() {
        //not used
    }

    @Override
    protected final void onCompleted() {
        //not used
    }

    @Override
    protected final void onReset() {
        //not used
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        // A null intent matches no action and is ignored.
        if (intent != null) {
            String action = intent.getAction();
            // The literal comes first, so a null action matches nothing; unknown actions fall
            // through with no effect.
            if ("com.sampledev.apps.soundboard.action.PLAY".equals(action)) {
                play(intent);
            }
            else if ("com.sampledev.apps.soundboard.action.PAUSE".equals(action)) {
                pause( true );
            }
            else if ("com.sampledev.apps.soundboard.action.SKIP".equals(action)) {
                skip();
            }
            else if ("com.sampledev.apps.soundboard.action.STOP".equals(action)) {
                stop();
            }
            else if ("com.sampledev.apps.soundboard.action.REWIND".equals(action)) {
                rewind();
            }
            else if ("com.sampledev.apps.soundboard.action.URL".equals(action)) {
                playUrl( intent );
            }
            else if ( "com.sampledev.apps.soundboard.action.PAUSE_IF_PLAYING".equals(action) ) {
                pauseIfPlaying();
            }
            else if ( "com.sampledev.apps.soundboard.action.PLAY_IF_PAUSED".equals(action) ) {
                playIfPaused( intent );
            }
        }
        // If the process is killed, the service is not recreated until a new start command
        // arrives.
        return Service.START_NOT_STICKY;
    }
}
