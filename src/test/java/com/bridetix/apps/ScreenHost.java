/*
 * Replaces the host's binding and service delivery for screen tests. The constructor must run
 * before a screen binds: it creates the AudioService and registers its binder, so the screen and
 * the test share one service. Robolectric only records started services, so pump() drains that
 * record, building each service class on its first start, reusing it afterwards, and giving every
 * delivery a higher startId. refresh() taps the menu item and then pumps. close() destroys every
 * service that was created.
 */
package com.bridetix.apps;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the host's part for a screen under Robolectric: AudioService is created and handed to
 * bindService, every started service gets its intent, and media of any source plays for 5 s.
 * serve() answers the app's HTTP requests (to any host) from a loopback server through the
 * http.proxyHost setting; pages maps a path to the body returned with 200 (others get 404).
 */
public class ScreenHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audioService;
    /**
     * One instance per service class, including the AudioService; close() destroys them all.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * Raised once per delivered intent, so each onStartCommand gets a new startId.
     */
    private int startId;
    public final Map<String, String> pages = new HashMap<>();
    /** The paths requested from the loopback server, in order. */
    public final List<String> requested = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    public ScreenHost() {
        // Replaces any per-URL media info for the rest of the test.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        services.put(AudioService.class, audioService);
        // A bindService call for AudioService receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    /** Serves pages, by default the radio.example.com station list. */
    public ScreenHost serve() throws IOException {
        // The default station list: two entries, File1 and File2.
        pages.put("/stations.pls", "[playlist]\nFile1=http://radio.example.com:8000/one\nTitle1=Example Radio One\n"
                + "File2=http://radio.example.com:8000/two\nTitle2=Example Radio Two\nNumberOfEntries=2\n");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            String body = pages.get(exchange.getRequestURI().getPath());
            byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // A length of -1 tells HttpServer there is no body, which is what a missing page gets.
            exchange.sendResponseHeaders(body != null ? 200 : 404, bytes.length > 0 ? bytes.length : -1);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    /** Ends the services and the loopback server, so nothing reaches the next test. */
    public void close() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        if (server != null) {
            server.stop(0);
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Taps the screen's Refresh item: its spinner runs until the manager's answer reaches the screen. */
    public void refresh(Activity screen) throws Exception {
        // Looked up before the click so its action view state can be checked afterwards.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The spinner shows as the item's expanded action view while the request runs.
        assertTrue(refresh.isActionViewExpanded());
        pump();
        assertFalse("EXPANDED reached the screen", refresh.isActionViewExpanded());
    }

    /** Delivers started services' intents and runs the main looper until both are quiet (max ~5 s). */
    public void pump() throws Exception {
        // The whole pump stops after 5000 ms even if work keeps arriving.
        long end = System.currentTimeMillis() + 5000;
        // Counts consecutive rounds with nothing to deliver; 25 rounds with a 20 ms sleep each
        // means about 500 ms of quiet ends the loop.
        int quiet = 0;
        while (quiet < 25 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                quiet++;
                Thread.sleep(20);
                continue;
            }
            // Any delivery restarts the quiet count.
            quiet = 0;
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Service service = services.get(cls);
            if (service == null) {
                // A first start builds the service with that intent and runs onCreate before its
                // command.
                service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
                services.put(cls, service);
            }
            // startId rises with every delivery across all services.
            service.onStartCommand(intent, 0, ++startId);
        }
    }
}
