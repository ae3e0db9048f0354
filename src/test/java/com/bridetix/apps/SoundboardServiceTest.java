/*
 * Drives a SoundboardService through its start-command actions and checks the player state after
 * each one. Setup gives the shadow MediaPlayer each test URL, builds the service, and reads the
 * service back through its binder. Each send() is followed by an idle of the main looper. play()
 * advances the looper clock, which moves the shadow player's position.
 */
package com.bridetix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * An action is this prefix plus a name, for example the prefix followed by PLAY; the
     * track-index extra uses a different prefix.
     */
    private static final String SD = "com.sampledev.apps.soundboard.action.";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<SoundboardService> controller;
    private SoundboardService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String url : AudioServiceTest.URLS) {
            // Each URL gets a 60000 ms duration and no preparation delay, so prepare finishes on
            // the next idle and positions like 5000 ms fall inside the track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        controller = Robolectric.buildService(SoundboardService.class).create();
        service = (SoundboardService) ((LocalBinder) controller.get().onBind(new Intent())).serviceRef.get();
        playlist = AudioServiceTest.playlist("sounds", AudioServiceTest.URLS);
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // The running service is static in AudioService; it must not reach the next test.
        controller.destroy();
    }

    private void send(String action, int index, String url) {
        Intent intent = new Intent(SD + action, url != null ? Uri.parse(url) : null, app, SoundboardService.class);
        // A negative index leaves out the track extra, and a null url leaves the intent without
        // data.
        if (index >= 0) {
            intent.putExtra("com.bridetix.apps.extra.TRACK_INDEX", index);
        }
        service.onStartCommand(intent, 0, 1);
        AudioServiceTest.idle();
    }

    private void play(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void playRestartsSkipRewindAndStop() {
        send("PLAY", 0, null);
        assertTrue(service.isPlaying());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Track 0 (playing)", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // After 5 s of playback, PLAY on the same index 0 restarts the track at position 0 instead
        // of carrying on.
        play(Duration.ofMillis(5000));
        send("PLAY", 0, null);
        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());

        send("SKIP", -1, null);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // Two seconds into track 1, REWIND returns to 0 and the current item stays track 1.
        play(Duration.ofMillis(2000));
        send("REWIND", -1, null);
        assertEquals(0, service.getPosition());

        send("STOP", -1, null);
        assertTrue(service.isStopped());
    }

    @Test
    public void pauseStopsAndPlayIfPausedPlaysAgain() {
        send("PLAY", 0, null);
        // isStopped reports true after a pause, as well as after STOP.
        send("PAUSE_IF_PLAYING", -1, null);
        assertTrue(service.isStopped());

        // PLAY_IF_PAUSED with index 2 switches to that item while resuming.
        send("PLAY_IF_PAUSED", 2, null);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());
        send("PAUSE", -1, null);
        assertTrue(service.isStopped());

        // The URL action plays the URI from the intent data, and the now-playing text is that URI
        // itself.
        send("URL", -1, AudioServiceTest.URLS[1]);
        assertTrue(service.isPlaying());
        assertEquals(AudioServiceTest.URLS[1], service.getNowPlayingText());
    }

    @Test
    public void noisyAudioPausesIt() {
        send("PLAY", 0, null);
        // The noisy broadcast is only delivered once the looper is idled.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        AudioServiceTest.idle();
        assertTrue(service.isStopped());
    }
}
