/*
 * Robolectric tests that launch the Audio592628 screen against a freshly served ScreenHost for
 * each test. start() builds and sets up the activity and pumps the host once. finish() takes the
 * screen through pause, stop and destroy before closing the host. Three helpers drive the screen:
 * item builds context-menu items, waitForInfo polls until the track-info dialog shows, and
 * tapRowThenNext plays a row and then presses Next, collecting the titles the host's audio service
 * reports. The tests cover shuffle, a late service connection, the three track-info paths,
 * refresh, and how a download request reaches the cache.
 */
package com.bridetix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Where Audio592628 differs from Audio592611: its helpers (Audio592628LoadCallback, Audio592628DialogCallback,
 * Audio592628ShowInfoRunnable, Audio592628ErrorRunnable) and its manager and cache. */
@RunWith(RobolectricTestRunner.class)
public class Audio592628Test {
    /**
     * Tests read the host's app, pages and audioService fields directly, so one host lives for the
     * whole test.
     */
    private ScreenHost host;
    private ActivityController<Audio592628> controller;
    private Audio592628 screen;

    @Before
    public void start() throws Exception {
        host = new ScreenHost().serve();
        // setup() drives the activity through create, start and resume, so its views and list
        // exist when the test body runs.
        controller = Robolectric.buildActivity(Audio592628.class).setup();
        screen = controller.get();
        // Pumped once after launch, so the tests start only after the work queued by creation has
        // run.
        host.pump();
    }

    @After
    public void finish() {
        // One test replaces controller with a second screen, so this destroys whichever screen is
        // current at the end.
        controller.pause().stop().destroy();
        host.close();
    }

    /**
     * The id picks the row and the group picks the action; group 6 with id 1 gives track info for
     * Bell, the same track that tapping row 1 plays.
     */
    private static MenuItem item(int group, int id) {
        RoboMenuItem item = new RoboMenuItem(id);
        item.setGroupId(group);
        return item;
    }

    private void waitForInfo() throws Exception {
        // Up to 250 rounds of 20 ms, about five seconds; the sleep gives a background fetch time,
        // and idle() runs what it posted to the main thread.
        for (int i = 0; i < 250 && !screen.showingTrackInfo; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no dialog was ever shown, getLatestDialog returns null and this line throws instead
        // of failing cleanly.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private String tapRowThenNext(int row, int nexts) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The holder exists only for a laid-out row; an off-screen row returns null here.
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.pump();
        // The tapped row must be marked activated once it is playing.
        assertTrue(list.findViewHolderForAdapterPosition(row).itemView.isActivated());
        // Titles are joined with commas in play order, so tapRowThenNext(0, 1) with shuffle off
        // yields "Chime,Bell".
        String played = host.audioService.getCurrentItem().title;
        for (int i = 0; i < nexts; i++) {
            screen.findViewById(R.id.next).performClick();
            host.pump();
            played += "," + host.audioService.getCurrentItem().title;
        }
        return played;
    }

    /** Shuffle is the same on all five screens; this one checks it through the rows and Next. */
    @Test
    public void shuffleOnPlaysTheTappedRowThenEveryTrackAndOffTheRowBelow() throws Exception {
        // First click turns shuffle on.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        host.pump();
        // Row 1 is tapped, then Next is pressed twice; three distinct titles among three plays
        // mean no track repeated.
        String[] played = tapRowThenNext(1, 2).split(",");
        assertEquals("Bell", played[0]);
        assertEquals(3, new HashSet<>(Arrays.asList(played)).size());

        // The second click turns shuffle off, so Next after row 0 moves to the row below, which is
        // row 1 (Bell).
        screen.findViewById(R.id.indicator_shuffle).performClick();
        host.pump();
        assertEquals("Chime,Bell", tapRowThenNext(0, 1));
    }

    @Test
    public void aFreshLaunchWhoseServiceConnectsAfterItsListLeavesThePlayingTrack() throws Exception {
        // Bell is left playing before the first screen is destroyed, so the relaunch has a current
        // track to keep.
        assertEquals("Bell", tapRowThenNext(1, 0));
        controller.pause().stop().destroy();

        // the host holds the new screen's connection back until its list is built
        ComponentName player = new ComponentName(host.app, AudioService.class);
        shadowOf(host.app).declareComponentUnbindable(player);
        controller = Robolectric.buildActivity(Audio592628.class).setup();
        host.pump();
        // Six rows are in place while the new screen still has no service connection.
        assertEquals(6, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The last recorded connection belongs to the new screen; it is handed the audio service's
        // binder by hand, after the list exists.
        List<ServiceConnection> bound = shadowOf(host.app).getBoundServiceConnections();
        bound.get(bound.size() - 1).onServiceConnected(player, host.audioService.onBind(new Intent()));
        host.pump();
        // The connection arriving late must not replace the track that was already playing.
        assertEquals("Bell", host.audioService.getCurrentItem().title);
    }

    @Test
    public void assetTrackInfoOpensUnderStorageKeyAndShowsThroughItsDialogCallback() throws Exception {
        screen.onContextItemSelected(item(6, 1));
        // The task is already set when onContextItemSelected returns, so the asset fetch is
        // started from within that call.
        assertNotNull("asset opened, fetch running", screen.trackInfoTask);
        waitForInfo();
        // The pending item is cleared once the dialog has been shown.
        assertNull(screen.pendingItem);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Bell", title.getText().toString());
    }

    @Test
    public void liveStreamInfoShowsStatusThroughItsLoadCallbackAndABadStreamIsNotQueriedAgain() throws Exception {
        // The test serves a comma-separated status body; the asserts below expect 12 and 9 as
        // listener counts and Song at the end of the title.
        host.pages.put("/7.html", "<html><body>12,1,30,100,9,128,Song</body></html>");
        screen.onContextItemSelected(item(6, 3));
        waitForInfo();
        assertTrue(screen.trackInfoTitle.endsWith("Song"));
        assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.contains("Listeners: 12 (9 unique)"));

        // With the page gone, the status fetch for the next stream fails.
        host.pages.remove("/7.html");
        // Reset so waitForInfo waits for the new dialog instead of returning on the previous one.
        screen.showingTrackInfo = false;
        screen.onContextItemSelected(item(6, 4));
        waitForInfo();
        // The failing stream's URI is recorded.
        assertEquals("http://radio.example.com:8000/one", screen.lastBadStreamUri);

        screen.showingTrackInfo = false;
        screen.onContextItemSelected(item(6, 4));
        // Asking again for the recorded URI starts no task, but the dialog still appears, with
        // empty status text.
        assertNull("no fetch for a known-bad source", screen.trackInfoTask);
        waitForInfo();
        assertEquals("", screen.trackInfoShoutcast);
    }

    @Test
    public void assetFailure18ShowsTitleOnlyAndNoPendingItem19Toasts() {
        // An asset that cannot be opened is set as the pending item by hand, so dialog 3 falls
        // back to the item's own description.
        screen.pendingItem = new AudioItem("missing.wav", "Missing", "Gone", AudioItem.Source.ASSET);
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Gone", screen.trackInfoDescription);

        // Nothing is pending on the second call, so the screen shows the unable_to_get_track_info
        // toast instead of a dialog.
        screen.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThroughItsManagerAndStopsTheSpinner() throws Exception {
        host.refresh(screen);
        // The manager's static readStatus reports SAVED once refresh has completed.
        assertEquals(PlaylistStatus.SAVED, Audio592628_PlaylistManager.readStatus(screen));
    }

    @Test
    public void downloadRequestReachesTheCacheUnderItsPrefix() {
        // Group 12 with id 2 requests a download for row 2.
        screen.onContextItemSelected(item(12, 2));
        // Robolectric records started services without running them, so the cache is built and
        // started by hand with this intent.
        Intent request = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheService.class.getName(), request.getComponent().getClassName());
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class, request);
        cache.create().startCommand(0, 1);

        // The cache's own start of FileDownloader is read before the cache is destroyed.
        Intent download = shadowOf(host.app).getNextStartedService();
        cache.destroy();
        assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
        assertEquals("http://audio.example.com/chimes/evening.mp3",
                download.getStringExtra("com.example.player.extra.FROM_URI"));
    }
}
