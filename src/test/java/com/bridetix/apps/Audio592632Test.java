/*
 * Robolectric tests for Audio592632, where one test launches the screen twice over the same
 * ScreenHost. launch() builds and sets up a new activity, keeps its controller, and returns the
 * activity. closeHost destroys every launched screen before closing the host. rows() pumps the
 * host until the list reaches an expected size, because the list can be missing or partly filled
 * right after launch.
 */
package com.bridetix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Audio592632 where its path differs from Audio592611's: its radio playlist goes through its
 * own manager (com.examplestudio.audio prefix, the manager's statics) and its track-info helper
 * records a stream whose status page fails.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio592632Test {
    private ScreenHost host;
    /**
     * Controllers are kept in launch order; all of them are torn down in closeHost.
     */
    private final List<ActivityController<Audio592632>> screens = new ArrayList<>();

    @Before
    public void openHost() throws Exception {
        host = new ScreenHost().serve();
    }

    @After
    public void closeHost() {
        for (ActivityController<Audio592632> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.close();
    }

    private Audio592632 launch() {
        screens.add(Robolectric.buildActivity(Audio592632.class).setup());
        // Returns the activity of the controller just added.
        return screens.get(screens.size() - 1).get();
    }

    /** Pumps the host until the screen's list has n rows (or about 20 rounds pass). */
    private PlaylistAdapter rows(Audio592632 screen, int n) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The loop stops early once the adapter has n rows. After 20 rounds it returns whatever
        // adapter is there, possibly null or of another size, and the caller's asserts then fail.
        for (int i = 0; i < 20 && (list.getAdapter() == null || list.getAdapter().getItemCount() != n); i++) {
            host.pump();
        }
        return (PlaylistAdapter) list.getAdapter();
    }

    @Test
    public void radioPlaylistIsExpandedSavedReloadedAndRefreshed() throws Exception {
        // First launch: five rows, with row 3 the live stream titled "Example Radio Two".
        PlaylistAdapter adapter = rows(launch(), 5);
        assertEquals(5, adapter.getItemCount());
        assertEquals("Example Radio Two", adapter.getItem(3).title);
        assertTrue(adapter.getItem(3).source.isLiveStream());

        // A second launch loads the saved list; the station list is not fetched again.
        host.pages.clear();
        Audio592632 again = launch();
        // The pages were cleared before this launch, so these five rows come from the saved list.
        assertEquals(5, rows(again, 5).getItemCount());

        // Refresh expands the station list again.
        host.pages.put("/stations.pls", "[playlist]\nFile1=http://radio.example.com:8000/one\n");
        // clickMenuItem delivers the refresh item to the activity's options-menu handling.
        shadowOf(again).clickMenuItem(R.id.refresh);
        assertEquals(4, rows(again, 4).getItemCount());
    }

    @Test
    public void streamWhoseStatusPageFailsIsNotFetchedAgain() throws Exception {
        Audio592632 screen = launch();
        rows(screen, 5);
        // Group 6 with id 2 requests track info for row 2.
        RoboMenuItem trackInfo = new RoboMenuItem(2);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        // Pumps until the dialog flag is set, at most 20 times.
        for (int i = 0; i < 20 && !screen.showingTrackInfo; i++) {
            host.pump();
        }
        assertEquals("http://radio.example.com:8000/one", screen.mACLastBadStreamUri);

        // The second request starts no fetch and shows the dialog.
        screen.showingTrackInfo = false;
        screen.onContextItemSelected(trackInfo);
        // The task field stays null right after the call, so no fetch was started for the recorded
        // URI.
        assertNull(screen.mACTrackInfoTask);
        host.pump();
        // A single pump is enough for the dialog to show when no fetch is involved.
        assertTrue(screen.showingTrackInfo);
    }
}
