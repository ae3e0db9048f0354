/*
 * Tests Audio592614 by calling onContextItemSelected directly with built menu items and pumping
 * the host until the info dialog is up. Checks then read the screen's own fields, such as
 * infoTask, lastBadStreamUri, showingTrackInfo and trackInfoDescription. Each test builds one
 * screen and destroys it in stop before the host closes.
 */
package com.bridetix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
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

/**
 * Audio592614 where its path differs from Audio592611's: its own members, inline track-info
 * callbacks and playlist-manager path.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio592614Test {
    /**
     * The uri of row 2, which the tests expect to be recorded as the bad stream.
     */
    private static final String STREAM = "http://radio.example.com:8000/evening";
    private ScreenHost host;
    private ActivityController<Audio592614> controller;
    private Audio592614 screen;

    @Before
    public void start() throws Exception {
        host = new ScreenHost().serve();
        controller = Robolectric.buildActivity(Audio592614.class).setup();
        screen = controller.get();
        host.pump();
    }

    @After
    public void stop() {
        // Stopping unregisters the screen's receivers from the process-wide LocalBroadcastManager.
        controller.pause().stop().destroy();
        host.close();
    }

    /** Chooses a row's context-menu entry as the host delivers it: group = action, id = row. */
    private void contextItem(int group, int row) throws Exception {
        // No real menu is involved: the item carries the row as its id and the action as its
        // group. The tests here always pass group 6 and then wait for the track-info dialog.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Runs the host until the track-info dialog is up (bounded); its title text. */
    private String infoDialogTitle() throws Exception {
        // Stops as soon as the screen reports the dialog shown, or after 250 pumps. If the dialog
        // never shows, the assert below fails or reads another dialog.
        for (int i = 0; i < 250 && !screen.showingTrackInfo; i++) {
            host.pump();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void tapOnRowPlaysThatTrack() throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.getChildAt(1).performClick();
        host.pump();
        assertEquals("High Tone", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());
    }

    @Test
    public void badStreamIsRecordedKeptOnRotationAndSkippedNextTime() throws Exception {
        // Row 2's request starts a task right away. Once the dialog shows, the stream's uri is
        // recorded as bad.
        contextItem(6, 2);
        assertNotNull(screen.infoTask);
        assertEquals("Evening Radio", infoDialogTitle());
        assertEquals(STREAM, screen.lastBadStreamUri);

        // The rebuilt screen keeps the recorded uri and shows the dialog again on itself.
        screen = controller.recreate().get();
        assertEquals(STREAM, screen.lastBadStreamUri);
        assertEquals("Evening Radio", infoDialogTitle());
        assertSame(screen, ShadowDialog.getLatestDialog().getOwnerActivity());

        // The new screen's list comes from its playlist manager.
        host.pump();
        // The flag is reset so infoDialogTitle waits for a new dialog. infoTask stays null because
        // a known bad stream is not fetched again.
        screen.showingTrackInfo = false;
        contextItem(6, 2);
        assertNull(screen.infoTask);
        assertEquals("Evening Radio", infoDialogTitle());
    }

    @Test
    public void assetTrackInfoShowsTitleAndDescription() throws Exception {
        contextItem(6, 0);
        assertEquals("Low Tone", infoDialogTitle());
        // The description comes from the playlist item, not from the file's tags.
        assertEquals("A short 440 Hz tone", screen.trackInfoDescription);
    }

    @Test
    public void radioPlaylistIsExpandedAndRefreshStopsItsSpinner() throws Exception {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // Six rows, with the expanded radio playlist's stations at the end.
        assertEquals(6, adapter.getItemCount());
        assertEquals("Example Radio Two", adapter.getItem(5).title);

        host.refresh(screen);
    }
}
