package com.bridetix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Audio592632 where its path differs from Audio592611's: its radio playlist goes through its
 * own manager (com.examplestudio.audio prefix, the manager's statics) and its track-info helper
 * records a stream whose status page fails.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio592632Test {
    private HttpServer server;
    private volatile String pls = "[playlist]\nFile1=http://radio.example.com:8000/jazz\nTitle1=Jazz One\n";
    private final AtomicInteger statusPageHits = new AtomicInteger();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/jazz.pls", ex -> reply(ex, pls == null ? 404 : 200, pls));
        server.createContext("/7.html", ex -> {
            statusPageHits.incrementAndGet();
            reply(ex, 404, null);
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, body == null ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Pumps the host until the screen's list has n rows (or about 10 s pass); returns the list. */
    private static RecyclerView.Adapter<?> rows(ScreenHost host, Audio592632 screen, int n) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < 20 && (list.getAdapter() == null || list.getAdapter().getItemCount() != n); i++) {
            host.pump();
        }
        return list.getAdapter();
    }

    @Test
    public void radioPlaylistIsExpandedSavedReloadedAndRefreshed() throws Exception {
        ScreenHost host = new ScreenHost();
        Audio592632 screen = Robolectric.buildActivity(Audio592632.class).setup().get();
        PlaylistAdapter adapter = (PlaylistAdapter) rows(host, screen, 3);
        assertEquals(3, adapter.getItemCount());
        assertEquals("Jazz One", adapter.getItem(2).title);
        assertTrue(adapter.getItem(2).source.isLiveStream());

        // A second launch loads the saved list; the radio host is not asked again.
        pls = null;
        Audio592632 again = Robolectric.buildActivity(Audio592632.class).setup().get();
        assertEquals(3, rows(host, again, 3).getItemCount());

        // Refresh expands the radio playlist again.
        pls = "[playlist]\nFile1=http://radio.example.com:8000/jazz\nFile2=http://radio.example.com:8002/jazz\n";
        shadowOf(again).clickMenuItem(R.id.refresh);
        assertEquals(4, rows(host, again, 4).getItemCount());
    }

    @Test
    public void streamWhoseStatusPageFailsIsNotFetchedAgain() throws Exception {
        ScreenHost host = new ScreenHost();
        Audio592632 screen = Robolectric.buildActivity(Audio592632.class).setup().get();
        rows(host, screen, 3);
        RoboMenuItem trackInfo = new RoboMenuItem(2);
        trackInfo.setGroupId(6);
        for (int i = 0; i < 2; i++) {
            screen.showingTrackInfo = false;
            screen.onContextItemSelected(trackInfo);
            for (int j = 0; j < 20 && !screen.showingTrackInfo; j++) {
                host.pump();
            }
            assertTrue(screen.showingTrackInfo);
        }
        assertEquals(1, statusPageHits.get());
        assertEquals("http://radio.example.com:8000/jazz", screen.mACLastBadHtml);
    }
}
