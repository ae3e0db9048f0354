/*
 * Exercises AudioService under Robolectric the way the screens drive it: each test binds a freshly
 * created service, hands it a Playlist, then sends play, pause, stop, next and previous intents
 * straight to onStartCommand and idles the main looper so posted work runs. ShadowMediaPlayer is
 * told in setUp that every URL in URLS lasts 60000 ms and prepares at once, so moving the looper
 * clock plays a track to completion. A LocalBroadcastManager receiver records every status
 * broadcast the service sends, and the assertions read the state trail and the last broadcast of
 * each kind from that record. setUp and tearDown bracket every test so neither receiver nor
 * service leaks into the next.
 */
package com.bridetix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names; tests build names such as
     * P + "broadcast.ERROR" from it, so it must follow any change to those names.
     */
    static final String P = "com.bridetix.apps.";
    /**
     * Three remote tracks that setUp registers as 60000 ms long with no preparation delay;
     * playToEnd's 61000 ms depends on that length.
     */
    static final String[] URLS = {
            "http://media.example.com/a.mp3", "http://media.example.com/b.mp3", "http://media.example.com/c.mp3"};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every intent the recorder receives, in arrival order; states() and last() scan it, and tests
     * clear it to assert only on what a later step sends.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    /**
     * Kept only so tearDown can destroy the service it built.
     */
    private ServiceController<AudioService> controller;
    /**
     * The instance taken from the binder, which is the one the screens call.
     */
    private AudioService service;

    /** A playlist of remote tracks "Track 0".. with the given id, owned by screen 614. */
    static Playlist playlist(String id, String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "remote";
        }
        // The titles array is passed twice, so each description equals its title.
        Playlist p = new Playlist.PlaylistExpander(id, id).addTracks(uris, titles, titles, types).build();
        // Set after build; the notification test expects this class name as the component the
        // notification's content intent opens.
        p.ownerClassName = "com.bridetix.apps.Audio592614";
        return p;
    }

    static void idle() {
        // Runs every task already queued on the main looper without moving its clock, so
        // zero-delay prepares and broadcasts go through but timed completions do not.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        for (String url : URLS) {
            // MediaInfo(60000, 0): a duration of 60000 ms and a preparation delay of 0 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        IntentFilter filter = new IntentFilter();
        // Only these five broadcast actions are recorded; anything else the service sends is
        // ignored.
        for (String a : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + a);
        }
        // An IntentFilter rejects an intent that carries a category the filter does not list, so
        // this lets broadcasts sent with CATEGORY_DEFAULT reach the recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Bound as the screens bind: START, then the service from the LocalBinder.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        // create() runs only onCreate; START is not delivered as a command, and every later
        // command is sent directly through command() or playIndex().
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The service is taken from the LocalBinder's serviceRef rather than from the controller,
        // so the test calls the same object a bound screen would.
        service = (AudioService) ((LocalBinder) controller.get().onBind(start)).serviceRef.get();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager and the running service outlive the test; neither may reach the next.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    private void command(String action) {
        // Calls onStartCommand on the test thread with flags 0 and startId 1 each time, then idles
        // so whatever the command posted is delivered before the assertions.
        service.onStartCommand(new Intent(action, null, app, AudioService.class), 0, 1);
        idle();
    }

    private void playIndex(int index) {
        // The play action comes from the service itself rather than being built from P, so it
        // always matches what the service routes as PLAY.
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        // Picks the playlist row to play; sending the current row again after a pause resumes it
        // instead of restarting it, as the pause test shows with position 3000.
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Collects extra.STATE from each STATE_CHANGED broadcast in order, for example ["Preparing",
     * "Playing"] for a first play.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts) {
            if (i.getAction().equals(P + "broadcast.STATE_CHANGED")) {
                states.add(i.getStringExtra(P + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the most recent broadcast of the given kind, or null when none was recorded.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent i : broadcasts) {
            if (i.getAction().equals(P + "broadcast." + broadcast)) {
                found = i;
            }
        }
        return found;
    }

    private void playToEnd() {
        // Moves the looper clock 61000 ms, 1000 ms past a 60000 ms track, so a track that started
        // at 0 completes and whatever the repeat mode picks next has just begun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61000));
    }

    @Test
    public void playWithTrackIndexPlaysThatTrackAndTellsTheScreens() {
        Playlist p = playlist("Audio592614/playlist_1", URLS);
        service.setPlaylist(p);
        // startIndex 0 and autoplay off, so the intent's TRACK_INDEX of 1 is what the assertions
        // below expect to be playing.
        service.startIndex = 0;
        service.setAutoPlay(false);
        playIndex(1);

        // Even with a 0 ms preparation delay the service reports Preparing before Playing.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertNotNull(last("TRACK_CHANGED"));
        assertEquals("Track 1", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertSame(p, service.getPlaylist());
        assertSame(p.getItem(1), service.getCurrentItem());
        assertEquals(1, p.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(AudioService.PlaybackState.Playing, p.playbackState);
        // isStreaming is true here because every track was built with the "remote" type.
        assertTrue(service.isPlaying() && service.hasTrack() && service.isStreaming());
        assertEquals("Track 1", service.getNowPlayingText());
        assertEquals(60000, service.getDuration());
        // Position is 0 because idle() does not advance the clock.
        assertEquals(0, service.getPosition());
    }

    @Test
    public void assetTrackIsOpenedFromTheAssetsUnderThePlaylistFolder() {
        // Any source would play; an asset that the folder lacks cannot be opened.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(50, 0));
        // Both rows are assets with null titles and descriptions; the first must open and play
        // without streaming, the second must fail.
        service.setPlaylist(new Playlist.PlaylistExpander("Audio592611/playlist_0", "Assets")
                .addTracks(new String[] {"tone_a.wav", "missing.wav"}, null, null, new String[] {"asset", "asset"}).build());
        playIndex(0);
        assertTrue(service.isPlaying() && !service.isStreaming());
        playIndex(1);
        assertTrue(service.isStopped());
        // With no title the message falls back to the file name, "Unable to play missing.wav",
        // against "Unable to play Track 0" when a title exists.
        assertEquals("Unable to play missing.wav", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void pausePlayAndStopDriveThePlayerAndAudioFocus() {
        // The shadow AudioManager records the focus requests and abandonments the service makes.
        ShadowAudioManager audio = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        service.setPlaylist(playlist("list", URLS));
        playIndex(0);
        // Starting playback requests audio focus with an AudioFocusRequest.
        assertNotNull(audio.getLastAudioFocusRequest().audioFocusRequest);

        // Plays 3000 ms of the track, so the pause below reports a seek position of 3000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        command(service.getPauseAction());
        assertTrue(service.isPaused() && !service.isPlaying());
        assertEquals(3000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));

        broadcasts.clear();
        // Playing the same row after a pause resumes from 3000 ms: only Playing is broadcast, with
        // no Preparing in between.
        playIndex(0);
        assertEquals(List.of("Playing"), states());
        assertEquals(3000, service.getPosition());
        // While playing, the foreground notification text gains a " (playing)" suffix; paused, it
        // is the bare title, as the next test checks.
        assertEquals("Track 0 (playing)", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        command(service.getStopAction());
        assertTrue(service.isStopped() && !service.hasTrack());
        // After stop no track is loaded, and the position reads -1.
        assertEquals(-1, service.getPosition());
        // Stop abandons the very focus request that play obtained.
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void pauseWhileTheTrackLoadsKeepsItPausedUntilPlay() {
        String slow = "http://media.example.com/slow.mp3";
        // MediaInfo(60000, 3000): a preparation delay of 3000 ms, so the pause below arrives while
        // the track is still loading.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(slow), new ShadowMediaPlayer.MediaInfo(60000, 3000));
        service.setPlaylist(playlist("list", slow));
        playIndex(0);
        command(service.getPauseAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // The pause is held and applied once preparation ends, so the trail goes from Preparing
        // straight to Paused without Playing.
        assertEquals(List.of("Preparing", "Paused"), states());
        assertTrue(service.isPaused() && !service.isPlaying());
        assertEquals("Track 0", shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        playIndex(0);
        assertTrue(service.isPlaying());

        // Play while it still loads: it plays once prepared.
        command(service.getStopAction());
        broadcasts.clear();
        // Play, pause and play again, all within the 3000 ms load; the second play starts a fresh
        // Preparing and ends in Playing.
        playIndex(0);
        command(service.getPauseAction());
        playIndex(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(List.of("Preparing", "Paused", "Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
    }

    @Test
    public void playingIsForegroundWithANotificationThatOpensTheOwnerScreen() {
        service.setPlaylist(playlist("list", URLS));
        // Only the start of the text is checked, because the suffix after "Track 2 (" depends on
        // the playback state.
        playIndex(2);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Track 2 ("));
        // getSavedIntent is the intent wrapped by the notification's PendingIntent.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // The component is the playlist's ownerClassName, set in playlist().
        assertEquals("com.bridetix.apps.Audio592614", open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        assertTrue(shadowOf(n.contentIntent).isActivity());
        // The content intent must open an activity and be created with FLAG_IMMUTABLE.
        assertTrue((shadowOf(n.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
    }

    @Test
    public void seekToMovesThePositionAndBroadcastsIt() {
        service.setPlaylist(playlist("list", URLS));
        playIndex(0);
        service.seekTo(20000);
        // The seek completes through the looper, so both the position and the POSITION_CHANGED
        // broadcast show 20000 only after idling.
        idle();
        assertEquals(20000, service.getPosition());
        assertEquals(20000, last("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = playlist("list", URLS);
        service.setPlaylist(p);
        playIndex(2);
        // With the playlist's default repeat mode, NEXT on the last row (2) leaves the current
        // item on row 2.
        command(service.getNextAction());
        assertSame(p.getItem(2), service.getCurrentItem());

        // With ALL_TRACKS, NEXT from row 2 wraps to row 0, then PREVIOUS wraps from 0 back to 2
        // and steps on to 1.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        command(service.getNextAction());
        assertSame(p.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
        command(service.getPrevAction());
        assertSame(p.getItem(2), service.getCurrentItem());
        command(service.getPrevAction());
        assertSame(p.getItem(1), service.getCurrentItem());
    }

    @Test
    public void completionFollowsTheRepeatMode() {
        Playlist p = playlist("list", URLS);
        service.setPlaylist(p);
        // The mode is set on the playlist directly; ONE_TRACK makes completion replay row 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playIndex(1);
        playToEnd();
        assertSame(p.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        p.repeatMode = Playlist.RepeatMode.OFF;
        // OFF: completion moves row 1 on to row 2, and completion of the last row then stops the
        // service.
        playToEnd();
        assertSame(p.getItem(2), service.getCurrentItem());
        assertTrue(service.isPlaying());

        playToEnd();
        assertTrue(service.isStopped());

        // ALL_TRACKS: completion on the last row wraps to row 0 and keeps playing.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playIndex(2);
        playToEnd();
        assertSame(p.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void focusLossPausesAndRegainedFocusResumes() {
        service.setPlaylist(playlist("list", URLS));
        playIndex(0);
        // Calling the service's focus listener directly stands in for the system's focus
        // callbacks.
        AudioManager.OnAudioFocusChangeListener listener = service.focusHelper;

        // A transient loss pauses and remembers the pause, so a later GAIN resumes playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // A permanent loss pauses and drops focus to NoFocus, so the following GAIN leaves the
        // track paused.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(service.isPaused());
        assertEquals(AudioService.AudioFocus.NoFocus, service.audioFocus);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void errorWhilePlayingBroadcastsErrorAndStops() {
        // addException makes the player throw IOException for this URL, so the play fails straight
        // away.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example.com/bad.mp3"), new IOException("gone"));
        service.setPlaylist(playlist("list", "http://media.example.com/bad.mp3"));
        playIndex(0);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Track 0", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    /**
     * Builds the PLAY intent a screen sends while the service has no playlist yet: the playlist
     * id, the manager's prefix, a title for error messages, and an immutable PendingIntent that
     * starts Audio592614_PlaylistManager with action "load".
     */
    private Intent autoplayIntent(String id, int index) {
        Intent load = new Intent("load", null, app, Audio592614_PlaylistManager.class);
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", index);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", id);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio592614_PlaylistManager.getPrefix());
        play.putExtra(P + "extra.TITLE", "Track " + index);
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        return play;
    }

    @Test
    public void autoplayLoadsThePlaylistThroughItsManagerThenPlays() {
        service.onStartCommand(autoplayIntent("Audio592614/playlist_1", 1), 0, 1);
        idle();
        // Lacking the playlist, the service fires the load PendingIntent and stays stopped; the
        // shadow application records the started service.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist loaded = playlist("Audio592614/playlist_1", URLS);
        // onPlaylistLoaded is static; a list whose id matches the pending request is taken and its
        // row 1 played.
        AudioService.onPlaylistLoaded(loaded);
        idle();
        assertSame(loaded, service.getPlaylist());
        assertSame(loaded.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void autoplayIsDroppedWhenTheManagerCannotLoad() {
        service.onStartCommand(autoplayIntent("Audio592614/playlist_1", 1), 0, 1);
        // The manager's PLAYLIST_NOT_LOADED, under the manager's prefix, cancels the pending
        // autoplay, and the error uses the TITLE extra.
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(Audio592614_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED"));
        idle();
        assertEquals("Unable to play Track 1", last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // Once the request is dropped, a later load of the same id is ignored: the service keeps
        // no playlist.
        AudioService.onPlaylistLoaded(playlist("Audio592614/playlist_1", URLS));
        idle();
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());
    }

    @Test
    public void aReloadedCopyOfThePlayingListReplacesItAndKeepsTheTrack() {
        Playlist p = playlist("list", URLS);
        // Shuffle on the playing list must carry over to the copy that replaces it.
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(p);
        playIndex(1);

        // A loaded list with another id does not replace the playing one.
        AudioService.onPlaylistLoaded(playlist("other", URLS));
        // Same id with the rows reversed, so the current track URLS[1] is still on row 1.
        Playlist copy = playlist("list", URLS[2], URLS[1], URLS[0]);
        AudioService.onPlaylistExpanded(copy);
        idle();
        assertSame(copy, service.getPlaylist());
        // The copy takes over the current row, the shuffle mode and the playback state of the list
        // it replaces.
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
        assertEquals(AudioService.PlaybackState.Playing, copy.playbackState);

        // Now sequential, NEXT goes to the row below 1 in the copy's order, which holds URLS[0]
        // rather than URLS[2].
        copy.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        command(service.getNextAction());
        assertEquals("the copy's row below", URLS[0], service.getCurrentItem().uri);
    }

    @Test
    public void aCopyWithoutTheCurrentTrackLeavesTheListEvenWhenStopped() {
        Playlist p = playlist("list", URLS);
        service.setPlaylist(p);
        playIndex(1);
        command(service.getStopAction());
        // A copy of the list that holds no tracks, so not the current one.
        AudioService.onPlaylistExpanded(playlist("list"));
        // A copy that lacks the current track does not replace the list, even though nothing is
        // playing.
        idle();
        assertSame(p, service.getPlaylist());
    }
}
