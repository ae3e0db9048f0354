/*
 * Runs each screen's playlist manager job in-process under Robolectric and checks what it
 * broadcasts and what it stores. run() creates the manager, optionally delivers a first intent
 * through startCommand (used for CANCEL), then calls the protected onHandleIntent by reflection on
 * the test thread, so the job has finished before the main looper is idled to deliver its local
 * broadcasts. Each M carries a manager's class, action and extra prefixes, SharedPreferences file,
 * and the static setter that seeds the playlist a SAVE or EXPAND works on. Outcomes are read from
 * the recorded broadcasts and from the STATUS key in the prefs file.
 */
package com.bridetix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The playlist managers' jobs, started with the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /** One manager: class, action prefix, extra prefix, prefs file, current-playlist setter. */
    static final class M {
        final Class<? extends IntentService> cls;
        final String action, extra, prefs;
        /**
         * A static setter on the manager class, passed as a method reference, that seeds the
         * playlist the manager's jobs start from.
         */
        final Consumer<Playlist> setPlaylist;

        M(Class<? extends IntentService> cls, String action, String extra, String prefs,
                Consumer<Playlist> setPlaylist) {
            this.cls = cls;
            this.action = action;
            this.extra = extra;
            this.prefs = prefs;
            this.setPlaylist = setPlaylist;
        }
    }

    /**
     * P11 is the one manager used for save and load; the others join only the checks that every
     * manager must meet.
     */
    static final M P11 = new M(Audio592611_PlaylistManager.class,
            "com.example.player.Audio592611.PlaylistManager.", "com.example.player.PlaylistManager.extra.",
            "com.example.player.Audio592611.PlaylistManager", Audio592611_PlaylistManager::setCurrentPlaylist);
    /**
     * Every manager, walked in turn by the tests that must hold for all of them.
     */
    static final M[] ALL = {P11,
        new M(Audio592614_PlaylistManager.class, "com.bridetix.apps.Audio592614.PlaylistManager.",
            "com.bridetix.apps.PlaylistManager.extra.", "com.bridetix.apps.Audio592614.PlaylistManager",
            Audio592614_PlaylistManager::setLoadedPlaylist),
        new M(Audio592628_PlaylistManager.class, "com.bridetix.apps.Audio592628.PlaylistManager.",
            "com.bridetix.apps.PlaylistManager.extra.", "com.example.audioapp.Audio592628.PlaylistManager",
            Audio592628_PlaylistManager::setCurrentPlaylist),
        new M(Audio592632_PlaylistManager.class, "com.examplestudio.audio.Audio592632.PlaylistManager.",
            "com.examplestudio.audio.PlaylistManager.extra.", "com.examplestudio.audio.Audio592632.PlaylistManager",
            Audio592632_PlaylistManager::setCurrentPlaylist),
        new M(Audio592636_PlaylistManager.class, "com.example.player.Audio592636.PlaylistManager.",
            "com.example.player.PlaylistManager.extra.", "com.bridetix.apps.Audio592636.PlaylistManager",
            Audio592636_PlaylistManager::setCurrentPlaylist)};

    /**
     * A name in the app's private files directory; SAVE writes it and LOAD reads it back, as
     * getFileStreamPath checks.
     */
    static final String FILE = "Audio592611_playlist.json";
    final Context app = RuntimeEnvironment.getApplication();

    static Playlist twoTracks() {
        // One asset and one remote track, with empty descriptions.
        return new Playlist.PlaylistExpander("Audio592611/playlist_0", "Tones")
                .addTracks(new String[]{"tone_a.wav", "http://audio.example.com/music/evening.mp3"},
                        new String[]{"Tone A", "Evening"}, new String[]{"", ""},
                        new String[]{"asset", "remote"}).build();
    }

    /**
     * Builds an intent with the action m.action + "action." + action and the manager's FILENAME
     * and MAX_AGE_MILLISECS extras.
     */
    static Intent job(M m, String action, String file, long maxAge) {
        Intent i = new Intent(m.action + "action." + action, null,
                RuntimeEnvironment.getApplication(), m.cls);
        i.putExtra(m.extra + "FILENAME", file);
        i.putExtra(m.extra + "MAX_AGE_MILLISECS", maxAge);
        return i;
    }

    /** Runs the job on a created manager as its worker thread would, returns the broadcasts. */
    List<Intent> run(M m, Intent job, Intent startFirst) throws Exception {
        List<Intent> got = new ArrayList<>();
        IntentFilter f = new IntentFilter();
        // The five broadcasts a manager can answer with; the tests count them, so any other
        // broadcast goes unseen.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            f.addAction(m.action + "broadcast." + b);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver r = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                got.add(i);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(r, f);
        ServiceController<? extends IntentService> c = Robolectric.buildService(m.cls).create();
        if (startFirst != null) {
            // Delivered through startCommand before the job runs, so the manager sees CANCEL ahead
            // of EXPAND.
            c.withIntent(startFirst).startCommand(0, 1);
        }
        // onHandleIntent is protected, so it is looked up as declared on the manager class and
        // made accessible before being invoked.
        Method handle = m.cls.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(c.get(), job);
        // Local broadcasts are delivered on the main looper, so idling here lets the receiver see
        // them before it is removed.
        shadowOf(Looper.getMainLooper()).idle();
        c.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
        return got;
    }

    String storedStatus(M m) {
        // The status the manager last wrote under STATUS, or null if it never wrote one.
        return app.getSharedPreferences(m.prefs, Context.MODE_PRIVATE).getString("STATUS", null);
    }

    List<Intent> save(Playlist p) throws Exception {
        // Seeds P11's playlist first, because SAVE writes whatever is current.
        Audio592611_PlaylistManager.setCurrentPlaylist(p);
        return run(P11, job(P11, "SAVE", FILE, 0), null);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        List<Intent> got = save(twoTracks());
        // Exactly one broadcast, so SAVE sends no other status along the way.
        assertEquals(1, got.size());
        assertEquals(P11.action + "broadcast.PLAYLIST_SAVED", got.get(0).getAction());
        assertEquals(FILE, got.get(0).getStringExtra(P11.extra + "FILENAME"));
        assertEquals("SAVED", storedStatus(P11));
        assertTrue(app.getFileStreamPath(FILE).length() > 0);
    }

    @Test
    public void loadOfAFreshFileMakesItCurrent() throws Exception {
        save(twoTracks());
        // Cleared so the checks below prove that LOAD set the current playlist; the max age of
        // 86400000 ms is 24 h, far older than the file just written, so it loads as FRESH.
        Audio592611_PlaylistManager.setCurrentPlaylist(null);
        List<Intent> got = run(P11, job(P11, "LOAD", FILE, 86400000L), null);
        assertEquals(P11.action + "broadcast.PLAYLIST_LOADED", got.get(0).getAction());
        assertEquals("Audio592611/playlist_0", got.get(0).getStringExtra(P11.extra + "PLAYLIST_ID"));
        Playlist loaded = Audio592611_PlaylistManager.getCurrentPlaylist();
        // Row order and the REMOTE source of the "remote" track survive the save and load round
        // trip.
        assertTrue(loaded.hasSameOrder(twoTracks()));
        assertEquals(AudioItem.Source.REMOTE, loaded.getItem(1).source);
        assertEquals("FRESH", storedStatus(P11));
    }

    @Test
    public void loadOfAMissingOrStaleFileIsNotLoaded() throws Exception {
        // absent.json is never written, so the load fails with NOT_FOUND.
        List<Intent> got = run(P11, job(P11, "LOAD", "absent.json", 86400000L), null);
        assertEquals(P11.action + "broadcast.PLAYLIST_NOT_LOADED", got.get(0).getAction());
        assertEquals("NOT_FOUND", got.get(0).getStringExtra(P11.extra + "STATUS"));

        save(twoTracks());
        Thread.sleep(20);
        // After a 20 ms sleep the file is at least 20 ms old, past the 5 ms max age, so it is
        // STALE both in the broadcast and in the prefs.
        got = run(P11, job(P11, "LOAD", FILE, 5), null);
        assertEquals(P11.action + "broadcast.PLAYLIST_NOT_LOADED", got.get(0).getAction());
        assertEquals("STALE", got.get(0).getStringExtra(P11.extra + "STATUS"));
        assertEquals("STALE", storedStatus(P11));
    }

    /** A file that is no playlist ends the load as ERROR_LOADING in every manager. */
    @Test
    public void unreadableFileEndsAsErrorLoadingInEveryManager() throws Exception {
        // Text that no manager can read as a playlist.
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        for (M m : ALL) {
            List<Intent> got = run(m, job(m, "LOAD", "broken.json", 0), null);
            // The manager's simple name is the assertion message, so a failure names the manager.
            assertEquals(m.cls.getSimpleName(), 1, got.size());
            assertEquals(m.action + "broadcast.PLAYLIST_NOT_LOADED", got.get(0).getAction());
            assertEquals("ERROR_LOADING", got.get(0).getStringExtra(m.extra + "STATUS"));
            assertEquals("ERROR_LOADING", storedStatus(m));
        }
    }

    /** After CANCEL, an EXPAND ends with one CANCELLED_EXPANDING error in every manager. */
    @Test
    public void cancelledExpandSendsOneCancelledError() throws Exception {
        for (M m : ALL) {
            // Each manager needs a current playlist for EXPAND to work on; CANCEL is delivered
            // first.
            m.setPlaylist.accept(twoTracks());
            Intent cancel = new Intent(m.action + "action.CANCEL", null, app, m.cls);
            List<Intent> got = run(m, job(m, "EXPAND", FILE, 0), cancel);
            assertEquals(m.cls.getSimpleName(), 1, got.size());
            assertEquals(m.action + "broadcast.ERROR", got.get(0).getAction());
            assertEquals("CANCELLED_EXPANDING", got.get(0).getStringExtra(m.extra + "STATUS"));
            assertEquals("CANCELLED_EXPANDING", storedStatus(m));
        }
    }

    /** The running AudioService is handed the expanded list, not the empty template, in every manager. */
    @Test
    public void expandHandsTheExpandedListToTheAudioService() throws Exception {
        // Gives every manager a bound AudioService and answers the stations.pls request over
        // loopback.
        ScreenHost host = new ScreenHost().serve();
        try {
            for (M m : ALL) {
                // The screen's prefix, for example "Audio592614" from
                // "Audio592614_PlaylistManager".
                String screen = m.cls.getSimpleName().replace("_PlaylistManager", "");
                // The service plays a list with id "list" and one track.
                host.audioService.setPlaylist(AudioServiceTest.playlist("list", "http://media.example.com/a.mp3"));
                // The manager's current list is an empty template with the same id.
                m.setPlaylist.accept(AudioServiceTest.playlist("list"));
                Intent expand = job(m, "EXPAND", FILE, 0);
                for (String a : new String[]{"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                    // For "TRACK_TYPES" the lowercased "track_types" loses "track_", so the array
                    // looked up is, for example, "Audio592614_track_types"; "FILES" gives
                    // "Audio592614_track_files".
                    expand.putExtra(m.extra + a + "_RES_ID", app.getResources().getIdentifier(
                            screen + "_track_" + a.toLowerCase().replace("track_", ""), "array", app.getPackageName()));
                }
                run(m, expand, null);
                // The station from stations.pls can only be in the service's list if the expanded
                // list, not the empty template, reached it.
                assertTrue(screen, host.audioService.getPlaylist().indexOfUri("http://radio.example.com:8000/one") >= 0);
            }
        } finally {
            // Always runs, so the proxy properties and the server never outlast a failed check.
            host.close();
        }
    }
}
