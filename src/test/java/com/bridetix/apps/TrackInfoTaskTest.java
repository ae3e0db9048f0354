/*
 * Exercises the MetadataFetchTask, AssetInfoTask and RemoteInfoTask classes end to end under
 * Robolectric. Each test records every callback, in call order, into the shared calls list. A
 * local HttpServer is set as the JVM's HTTP proxy, so requests to example.com host names reach it,
 * and it picks its answer by the Host header. MediaMetadataRetriever failures come from exceptions
 * registered on the shadow for a given data source. run() waits for each task to finish before the
 * next step, so the calls of two tasks never interleave.
 */
package com.bridetix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Every Recorder writes here, so calls from several tasks in one test appear in the order the
     * tasks ran.
     */
    private final List<Object> calls = new ArrayList<>();

    /** Records every callback call, in order. */
    private final class Recorder implements MetadataFetchTask.AudioLoadCallback, DialogCallback {
        @Override public void onLoaded(AudioResult r) { calls.add(r); }
        @Override public void onSourceUpdate(String source, int code) { calls.add(source + " " + code); }
        @Override public void onTrackInfo(TrackInfo info) { calls.add(info); }
    }

    @Before
    public void startServer() throws Exception {
        // Answers for /7.html by host name: a status page, a non-status page, or 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Through a proxy the request line holds the full URL, but the context still matches on
        // the path /7.html; the Host header keeps the original name, port included, such as
        // radio.example.com:8000.
        server.createContext("/7.html", ex -> {
            String host = ex.getRequestHeaders().getFirst("Host");
            String body = host.startsWith("radio.") ? "12,1,30,100,9,128,Artist - Song, Live"
                    : host.startsWith("web.") ? "Welcome" : null;
            byte[] page = body == null ? new byte[0]
                    : ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
            // A 404 is sent with length -1, meaning no body, so writing the empty page adds
            // nothing.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : page.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(page); }
        });
        server.start();
        // Setting these properties routes plain http connections in this JVM through the local
        // server, whatever host name they use.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // The properties are cleared so that later tests in the same JVM do not connect through a
        // server that has stopped.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @SafeVarargs
    private static <P> void run(TrackInfoTask<P, ?> task, P... params) throws Exception {
        task.execute(params);
        // Up to 1000 rounds of 10 ms, about 10 s; idling the main looper delivers onPostExecute,
        // which is what moves the task to FINISHED.
        for (int i = 0; i < 1000 && task.getStatus() != AsyncTask.Status.FINISHED; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void statusPageFieldsAreReadInOrderAndTitleKeepsCommas() throws Exception {
        // The six numbers are read in order as current 12, online 1, peak 30, max 100, unique 9
        // and bitrate 128, and everything after the sixth comma becomes the title, commas
        // included.
        run(new MetadataFetchTask(new Recorder()), "http://radio.example.com:8000/;stream.mp3");
        assertEquals(1, calls.size());
        AudioResult r = (AudioResult) calls.get(0);
        assertEquals(12, r.currentListeners);
        assertEquals(1, r.online);
        assertEquals(30, r.peakListeners);
        assertEquals(100, r.maxListeners);
        assertEquals(9, r.uniqueListeners);
        assertEquals(128, r.bitrate);
        assertEquals("Artist - Song, Live", r.getSongTitle());
    }

    @Test
    public void missingPageReportsMinusOneAndForeignPageMinusThree() throws Exception {
        run(new MetadataFetchTask(new Recorder()), "http://none.example.com:8000/");
        run(new MetadataFetchTask(new Recorder()), "http://web.example.com/live");
        // Each task reports its source and code first, then loads the shared empty result: -1 for
        // the 404 and -3 for a page that is not a status page.
        assertEquals("http://none.example.com:8000/ -1", calls.get(0));
        assertSame(AudioResult.empty(), calls.get(1));
        assertEquals("http://web.example.com/live -3", calls.get(2));
        assertSame(AudioResult.empty(), calls.get(3));
    }

    @Test
    public void unreadableAssetGivesNullInfo() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 4);
        // The exception is keyed to the same descriptor with offset 0 and length 4, so it fires
        // only when the task opens exactly this source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(fd.getFileDescriptor(), 0, 4),
                new IllegalArgumentException("not audio"));
        run(new AssetInfoTask(new Recorder()), fd);
        assertEquals(1, calls.size());
        assertNull(calls.get(0));
    }

    @Test
    public void unreadableRemoteFileGivesNullInfo() throws Exception {
        String url = "http://files.example.com/a.mp3";
        // The key is the URL with an empty header map, so the task must pass the same URL with no
        // headers for the exception to fire.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<>()),
                new IllegalArgumentException("no such file"));
        run(new RemoteInfoTask(new Recorder()), url);
        assertEquals(1, calls.size());
        // A failed read still produces exactly one callback, with null info.
        assertNull(calls.get(0));
    }
}
