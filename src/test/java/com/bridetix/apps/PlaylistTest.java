/*
 * Checks Playlist on its own: where advance and previous go, that shuffle plays every track once,
 * and how "playlist"-type tracks expand. The m3u test answers every plain-http request from a
 * loopback HttpServer through the JVM's proxy properties, so the example.com URLs are served
 * locally with one fixed body, and any path containing "gone" gets 404.
 */
package com.bridetix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playlist rules: moving by repeat and shuffle mode, and expanding .m3u radio playlists. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    static Playlist.PlaylistExpander expander() {
        return new Playlist.PlaylistExpander("Audio592611/playlist_0", "Radio");
    }

    static Playlist threeTracks() {
        String[] files = {"a.wav", "b.wav", "c.wav"};
        return expander().addTracks(files, files, files, new String[]{"asset", "asset", "asset"})
                .build();
    }

    /** The wrap at either end by repeat mode is AudioServiceTest's (NEXT and PREVIOUS). */
    @Test
    public void advanceStartsAtTheFirstTrack() {
        Playlist p = threeTracks();
        // On a new playlist the first advance lands on row 0, and previous from row 0 returns
        // false.
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        assertFalse(p.previous());
    }

    /** Shuffle keeps the rows; from a tapped row Next plays every track once, off it is the row below. */
    @Test
    public void shuffleKeepsTheRowsAndPlaysEveryTrackFromTheTappedOne() {
        String[] files = new String[10];
        String[] types = new String[10];
        for (int i = 0; i < files.length; i++) {
            // Ten assets "0.wav" to "9.wav", so a row's uri names its original index.
            files[i] = i + ".wav";
            types[i] = "asset";
        }
        Playlist p = expander().addTracks(files, files, files, types).build();
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        // After shuffle, row 4 still holds "4.wav": the rows keep their order and only the advance
        // order changes.
        p.setCurrentIndex(4);
        assertEquals("4.wav", p.getCurrentItem().uri);
        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        // advance returns false once every track has played; a false add() would mean a repeat.
        while (p.advance(Playlist.AdvanceReason.MANUAL)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(10, played.size());

        p.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        p.setCurrentIndex(4);
        // Sequential from row 4 the next track is the row below, "5.wav".
        assertTrue(p.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals("5.wav", p.getCurrentItem().uri);
    }

    @Test
    public void expandsM3uIntoLiveStreamsAndKeepsOtherTracks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // An m3u with one live entry titled "Three".
            String body = "#EXTM3U\n#EXTINF:-1,Three\nhttp://s3.radio.example.com/live\n";
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            // Any path containing "gone" answers 404 with the same body.
            x.sendResponseHeaders(x.getRequestURI().getPath().contains("gone") ? 404 : 200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        // Plain-http connections now go through this server whatever host the URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Playlist.PlaylistExpander e = expander();
            e.author = "Example Radio";
            Playlist p = e.addTracks(
                    new String[]{"tone_a.wav", "http://radio.example.com/more.m3u"},
                    new String[]{"Tone A", "More"}, new String[]{"", "Radio"},
                    new String[]{"asset", "playlist"}).build();
            // The m3u row is replaced by its one entry, so the size stays 2.
            assertEquals(2, p.size());
            assertEquals(AudioItem.Source.ASSET, p.getItem(0).source);
            assertEquals("http://s3.radio.example.com/live", p.getItem(1).uri);
            assertEquals("Three", p.getItem(1).title);
            assertTrue(p.getItem(1).source.isLiveStream());
            // The entry's title comes from the EXTINF line, while the description "Radio" and the
            // author come from the expanding playlist.
            assertEquals("Radio", p.getItem(1).description);
            assertEquals("Example Radio", p.author);
            assertEquals("Audio592611/playlist_0", p.folder);

            // A fetch that gets 404 makes build return null.
            assertNull(expander().addTracks(new String[]{"http://radio.example.com/gone.m3u"},
                    null, null, new String[]{"playlist"}).build());
        } finally {
            // Cleared so later tests do not route through the stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}
