/*
 * Tests for AudioCacheService against a local HTTP server that acts as the proxy for every
 * plain-http request, so the example URLs are answered locally. setUp registers a receiver that
 * records the suffix of each cache broadcast, then creates the service and binds to it.
 * Robolectric only records the services that get started, so runNextHelper builds each helper
 * class once and passes it every request. await() runs the main looper until a condition holds.
 * Paths under /slow wait on a latch, which lets tests change the selected cache or cancel while a
 * download is still in progress. tearDown undoes every piece of process-wide state: receiver,
 * system properties, helper services and the static cache-map registry.
 */
package com.bridetix.apps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name used below.
     */
    private static final String EP = "com.example.player.";
    private static final String TRACK = "http://audio.example.com/a.mp3";
    /**
     * Served for every path, and compared byte for byte against the stored file.
     */
    private static final byte[] AUDIO = "ID3 not really an mp3".getBytes();

    /**
     * Released once, either by a test or in tearDown; until then, /slow responses wait up to five
     * seconds.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * Broadcast suffixes in arrival order, duplicates kept; the last test counts how many
     * DOWNLOADED arrive.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * One controller per helper class name, so a later start of the same class reuses its
     * instance, as it would with a running service.
     */
    private final Map<String, ServiceController<? extends Service>> helpers = new HashMap<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stores only the suffix: EP + "AudioCache.broadcast.SAVED" is recorded as "SAVED".
            broadcasts.add(intent.getAction().substring((EP + "AudioCache.broadcast.").length()));
        }
    };
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Incremented before each startCommand, so every request gets its own start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/slow")) {
                try {
                    // The wait is capped at five seconds, so a test that never releases the latch
                    // still gets a response.
                    releaseSlow.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // Paths ending in .html are served as text/html, which lets the refusal tests deliver
            // a page instead of audio.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths starting with /missing get 404 and all others get 200; both send AUDIO as the
            // body with its length.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        // With http.proxyHost and http.proxyPort set, HttpURLConnection sends plain-http requests
        // to this server; the handler looks only at the path, so the host name in a URL does not
        // matter.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The filter takes the seven broadcasts the tests wait for.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(EP + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = bind(controller);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test; its receivers must not.
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Releases any handler still waiting on a /slow path before the server stops.
        releaseSlow.countDown();
        for (ServiceController<? extends Service> helper : helpers.values()) {
            helper.destroy();
        }
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // registerCacheMap is static, so resetting every name the tests use keeps one test's maps
        // out of the next.
        for (String name : new String[] {"audio_cache.dat", "a.dat", "b.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bind(ServiceController<AudioCacheService> controller) {
        // onBind returns a LocalBinder, and its serviceRef yields the service instance; the cast
        // is unchecked.
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private void sendAutoplayDownload(String uri) {
        // An immutable PendingIntent for the action test.PLAY; finding that action among the
        // started services is how the tests detect autoplay.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent("test.PLAY").setPackage(app.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
        controller.withIntent(new Intent(EP + "AudioCache.action.DOWNLOAD").putExtra(EP + "extra.FROM_URI", uri)
                .putExtra(EP + "extra.AUTOPLAY", true).putExtra(EP + "extra.AUTOPLAY_INTENT", play)).startCommand(0, ++startId);
    }

    private void send(String action, String uri) {
        controller.withIntent(new Intent(EP + "AudioCache.action." + action).putExtra(EP + "extra.FROM_URI", uri))
                .startCommand(0, ++startId);
    }

    /**
     * Runs the next service that was started (a helper of AudioCacheService) as the system would:
     * one instance per class, each request through onStartCommand.
     */
    private void runNextHelper() throws Exception {
        // Waits until some service start is queued, then consumes it.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        String name = started.getComponent().getClassName();
        if (!helpers.containsKey(name)) {
            // Created only on the first request for this class; later requests go through
            // onStartCommand on the same instance.
            helpers.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        }
        helpers.get(name).withIntent(started).startCommand(0, ++startId);
    }

    /** Runs the main looper until done holds, for at most five seconds. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds; the looper is idled before each check,
        // so posted callbacks run first.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private void download(String uri) throws Exception {
        send("DOWNLOAD", uri);
        runNextHelper();
        // Returns on either outcome, so the failure tests can use the same helper.
        await(() -> broadcasts.contains("DOWNLOADED") || broadcasts.contains("ERROR"));
    }

    @Test
    public void downloadStoresTrackEndsNotificationAndAutoplays() throws Exception {
        sendAutoplayDownload(TRACK);
        runNextHelper();
        await(() -> broadcasts.contains("DOWNLOADED"));

        assertTrue(broadcasts.contains("DOWNLOADING"));
        CacheItem item = cache.getCacheItem(TRACK);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The download leaves the item in the DOWNLOADED state and pinned.
        assertTrue(item.pinned);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(TRACK)).toPath()));
        // The foreground notification has ended, and the autoplay intent has been started.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals("test.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void downloadOfCachedTrackAnswersAlreadyInCacheAndAutoplaysWithoutNotification() throws Exception {
        download(TRACK);
        // No helper is run for this request; the service answers it from the cache it already has.
        sendAutoplayDownload(TRACK);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
        assertEquals("test.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadWithoutUriStartsNoNotification() {
        // Without a URI, neither a foreground notification nor a helper is started.
        send("DOWNLOAD", null);

        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void failingUrlEndsInError() throws Exception {
        String uri = "http://audio.example.com/missing.mp3";
        download(uri);

        assertTrue(broadcasts.contains("ERROR"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        // A failed download leaves no file behind.
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlInsteadOfAudioIsRefused() throws Exception {
        // The server answers 200 with a text/html body, and the service still marks the item as
        // ERROR.
        String uri = "http://audio.example.com/page.html";
        download(uri);

        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cancelDownloadEndsInCancelled() throws Exception {
        String uri = "http://audio.example.com/slow.mp3";
        send("DOWNLOAD", uri);
        runNextHelper();
        // Cancelling only after DOWNLOADING means the helper is already waiting on the slow
        // response; the cancel queues another helper start, which runs before the latch is
        // released.
        await(() -> broadcasts.contains("DOWNLOADING"));
        cache.cancelDownload(uri);
        runNextHelper();
        releaseSlow.countDown();
        await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(broadcasts.contains("DOWNLOADED"));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception {
        download(TRACK);
        File file = new File(cache.getFilePath(TRACK));
        send("DELETE", TRACK);
        await(() -> broadcasts.contains("DELETED"));

        assertFalse(file.exists());
        // Deleting also unpins the item.
        assertFalse(cache.getCacheItem(TRACK).pinned);
    }

    @Test
    public void saveCacheThenSelectCacheLoadsItBack() throws Exception {
        // No file exists for this cache yet, so the load ends with an ERROR broadcast, which is
        // awaited before items are changed.
        cache.selectCache("audio_cache.dat");
        runNextHelper();
        await(() -> broadcasts.contains("ERROR"));
        // Value, flag and state are set, so the reload can check all three.
        cache.setItemValue(TRACK, 1234);
        cache.setItemFlag(TRACK, true);
        cache.setItemStatus(TRACK, CacheItem.CacheState.PAUSED);
        controller.withIntent(new Intent(EP + "AudioCache.action.SAVE_CACHE")).startCommand(0, ++startId);
        runNextHelper();
        await(() -> broadcasts.contains("SAVED"));
        // The service is destroyed and the registered map cleared, so the new service must read
        // the file back.
        controller.destroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = bind(controller);
        cache.selectCache("audio_cache.dat");
        // Right after selectCache the item is absent, because loading waits until the helper runs.
        assertFalse(cache.hasItem(TRACK));
        runNextHelper();
        await(() -> broadcasts.contains("LOADED"));

        CacheItem item = cache.getCacheItem(TRACK);
        assertEquals(1234, item.value);
        assertTrue(item.pinned);
        assertEquals(CacheItem.CacheState.PAUSED, item.state);
    }

    @Test
    public void positionChangeIsSavedBySaveOnlyIfChanged() throws Exception {
        cache.selectCache("audio_cache.dat");
        runNextHelper();
        await(() -> broadcasts.contains("ERROR"));
        cache.setItemValue(TRACK, 5000);
        // With ONLY_IF_CHANGED set, the new value still counts as a change, so the file is
        // written.
        controller.withIntent(new Intent(EP + "AudioCache.action.SAVE_CACHE").putExtra(EP + "extra.ONLY_IF_CHANGED", true))
                .startCommand(0, ++startId);
        runNextHelper();
        await(() -> broadcasts.contains("SAVED"));

        AudioCacheMap saved = new AudioCacheMap(16, null);
        saved.readFrom(app.openFileInput("audio_cache.dat"));
        assertEquals(5000, saved.getCacheItem(TRACK).value);
    }

    @Test
    public void mergeCacheFileAddsItsItemsAndDeletesIt() throws Exception {
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setItemValue(TRACK, 500);
        // The file to merge is written with AudioCacheMap's own writeTo, under the name
        // Audio592611_cache.dat.
        try (OutputStream out = app.openFileOutput("Audio592611_cache.dat", Context.MODE_PRIVATE)) {
            old.writeTo(out);
        }
        cache.selectCache("audio_cache.dat");
        runNextHelper();
        cache.mergeCacheFile("Audio592611_cache.dat");
        runNextHelper();
        // Waits both for LOADED and for the merged file to be deleted.
        await(() -> broadcasts.contains("LOADED") && !app.getFileStreamPath("Audio592611_cache.dat").exists());

        assertEquals(500, cache.getCacheItem(TRACK).value);
    }

    @Test
    public void downloadForCacheNoLongerCurrentIsSavedByUpdater() throws Exception {
        String uri = "http://audio.example.com/slow.mp3";
        // A slow download starts while a.dat is selected; the switch to b.dat runs two helper
        // starts before the latch is released, and the next helper is run after it.
        cache.selectCache("a.dat");
        runNextHelper();
        send("DOWNLOAD", uri);
        runNextHelper();
        cache.selectCache("b.dat");
        runNextHelper();
        runNextHelper();
        releaseSlow.countDown();
        runNextHelper();
        await(() -> broadcasts.contains("DOWNLOADED"));

        // The download ended up in a.dat, in memory and in its file, while the now-current b.dat
        // never gained the item.
        assertFalse(cache.hasItem(uri));
        assertTrue(AudioCacheService.getCacheMap("a.dat").isDownloaded(uri));
        AudioCacheMap saved = new AudioCacheMap(16, null);
        saved.readFrom(app.openFileInput("a.dat"));
        assertTrue(saved.isDownloaded(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadStartedBeforeFirstSelectCacheIsKept() throws Exception {
        String uri = "http://audio.example.com/slow.mp3";
        // Download starts before any cache is selected; once a.dat is selected, the finished
        // download is kept in the current cache.
        send("DOWNLOAD", uri);
        runNextHelper();
        cache.selectCache("a.dat");
        runNextHelper();
        releaseSlow.countDown();
        await(() -> broadcasts.contains("DOWNLOADED"));

        assertTrue(cache.isDownloaded(uri));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void failedDownloadForCacheNoLongerCurrentEndsNotification() throws Exception {
        cache.selectCache("a.dat");
        runNextHelper();
        // The slow .html path fails only after the switch to b.dat, and the notification must
        // still end.
        send("DOWNLOAD", "http://audio.example.com/slow.html");
        runNextHelper();
        cache.selectCache("b.dat");
        runNextHelper();
        runNextHelper();
        releaseSlow.countDown();
        await(() -> shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadForOtherCacheOfTrackKnownToCurrentIsDeliveredOnce() throws Exception {
        String uri = "http://audio.example.com/slow.mp3";
        cache.selectCache("a.dat");
        runNextHelper();
        sendAutoplayDownload(uri);
        runNextHelper();
        cache.selectCache("b.dat");
        runNextHelper();
        runNextHelper();
        // Gives the current cache b.dat an entry for the same URI while a.dat's download is still
        // in progress.
        cache.setItemValue(uri, 1000);
        releaseSlow.countDown();
        await(() -> broadcasts.contains("DOWNLOADED"));
        List<String> started = new ArrayList<>();
        Intent next;
        // Consumes started services up to the AudioCacheUpdater start and records the actions of
        // the others; test.PLAY is started with a package but no component.
        while ((next = shadowOf(app).getNextStartedService()).getComponent() == null
                || !next.getComponent().getClassName().equals(AudioCacheUpdater.class.getName())) {
            started.add(next.getAction());
        }
        // The updater is run by hand; the loop below collects anything started after it stops
        // itself.
        AudioCacheUpdater updater = Robolectric.buildService(AudioCacheUpdater.class).create().withIntent(next).startCommand(0, 1).get();
        await(() -> shadowOf(updater).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            started.add(next.getAction());
        }

        assertTrue(AudioCacheService.getCacheMap("a.dat").isDownloaded(uri));
        // Across both collections, autoplay started exactly once and DOWNLOADED was broadcast
        // exactly once.
        assertEquals(1, Collections.frequency(started, "test.PLAY"));
        assertEquals(1, Collections.frequency(broadcasts, "DOWNLOADED"));
    }
}
