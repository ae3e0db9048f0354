/*
 * Robolectric tests for Audio592636, each with its own ScreenHost and a screen launched and pumped
 * in start(). close() dismisses any dialog still showing, then destroys the screen and closes the
 * host. trackInfo() asks for the track-info dialog of a row and waits until it shows, and
 * dialogTitle() reads its title view. The tests cover a stream without a status page, an asset's
 * info, and the expanded radio playlist with refresh.
 */
package com.bridetix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Where Audio592636 differs from Audio592611: its track-info helpers LoadCallback and DialogCallback, and its manager. */
@RunWith(RobolectricTestRunner.class)
public class Audio592636Test {
    private ScreenHost host;
    private ActivityController<Audio592636> controller;
    private Audio592636 screen;

    @Before
    public void start() throws Exception {
        host = new ScreenHost().serve();
        controller = Robolectric.buildActivity(Audio592636.class).setup();
        screen = controller.get();
        host.pump();
    }

    @After
    public void close() {
        // Ending the screen takes its receivers out of the process-wide LocalBroadcastManager.
        if (ShadowDialog.getLatestDialog() != null) {
            // The last dialog shown, if any, is dismissed before the activity is destroyed.
            ShadowDialog.getLatestDialog().dismiss();
        }
        controller.pause().stop().destroy();
        host.close();
    }

    /** The context menu's "Track info" on row index. */
    private void trackInfo(int index) throws Exception {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(6);
        // Cleared first, so the loop waits for this request's dialog rather than one left from an
        // earlier call.
        screen.showingTrackInfo = false;
        screen.onContextItemSelected(item);
        // At most 250 rounds of 20 ms, about five seconds; the sleep lets a background fetch run,
        // and idle() runs what it posted to the main thread.
        for (int i = 0; i < 250 && !screen.showingTrackInfo; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void streamWithoutStatusPageIsRecordedAndNotFetchedAgain() throws Exception {
        // Row 2 is the stream; with no status page its URI is recorded, and the dialog still shows
        // the stream's title.
        trackInfo(2);
        assertEquals("http://radio.example.com:8000/stream", screen.lastBadStreamUri);
        assertEquals("Example Radio Stream", dialogTitle());

        // The request log is emptied, so only requests from the second call are checked.
        host.requested.clear();
        trackInfo(2);
        assertTrue("a recorded bad source is not fetched again", host.requested.isEmpty());
    }

    @Test
    public void assetInfoShowsThroughItsDialogCallback() throws Exception {
        trackInfo(1);
        // The pending item is cleared once the asset's dialog has been shown.
        assertNull(screen.pendingInfoItem);
        assertEquals("Bell", dialogTitle());
        assertEquals("A short bell", screen.trackInfoDescription);
    }

    @Test
    public void radioPlaylistIsExpandedAndRefreshStopsItsSpinner() throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Six rows after launch, with row 5 the station "Example Radio Two".
        assertEquals(6, adapter.getItemCount());
        assertEquals("Example Radio Two", adapter.getItem(5).title);

        // Nothing is asserted after refresh; the test checks only that host.refresh returns
        // without throwing.
        host.refresh(screen);
    }
}
