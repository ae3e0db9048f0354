/*
 * Runs downloads one at a time on a single worker thread, in the order their commands arrive.
 * onStartCommand records each uri in pending and queues its download. A cancel marks a queued uri
 * in cancelled, which the worker checks before starting and between reads. The main thread and the
 * worker share both sets, so they are read and changed only under the pending lock. Each queued
 * task calls stopSelf with its own start id when done.
 */
package com.bridetix.apps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL (FROM_URI) to a file (TO_PATH), one request after another, and reports by local
 * broadcast: DOWNLOADING, PROGRESS (long byte counts), DOWNLOADED, CANCELLED (after a CANCEL
 * request) or ERROR (also for a MIME type listed in UNACCEPTABLE_MIME_TYPES). Every reply carries
 * all extras of its request. The file is written to TO_PATH + ".part" and renamed when complete.
 */
public class FileDownloader extends Service {
    static final String ACTION_CANCEL = "com.example.player.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.example.player.FileDownloader.broadcast.";
    private static final String EXTRA = "com.example.player.extra.";

    /**
     * A single thread keeps downloads in order, so only one file is written at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Uris queued or downloading, and those of them asked to cancel; guarded by pending. */
    private final Set<String> pending = new HashSet<>();
    private final Set<String> cancelled = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        final String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            boolean queued;
            synchronized (pending) {
                // Only a uri that is still queued or downloading can be cancelled.
                queued = pending.contains(uri);
                if (queued) {
                    cancelled.add(uri);
                }
            }
            if (!queued) {
                // Nothing to stop, but the cache still waits for the answer.
                reply("CANCELLED", intent, null);
            }
            // Stops once the downloads queued before it are over (a download it cancels too);
            // a stop for an earlier request id does nothing while a later request is to be done.
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    stopSelf(startId);
                }
            });
        }
        else {
            synchronized (pending) {
                // Recorded before queueing, so a cancel sent right after finds it.
                pending.add(uri);
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // Both marks are cleared when the download ends, so a later request for the
                    // same uri starts clean.
                    synchronized (pending) {
                        pending.remove(uri);
                        cancelled.remove(uri);
                    }
                    stopSelf(startId);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdown lets tasks already queued run to their end but accepts no new ones.
        worker.shutdown();
        super.onDestroy();
    }

    private boolean isCancelled(String uri) {
        synchronized (pending) {
            return cancelled.contains(uri);
        }
    }

    private void download(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Bytes go to a .part file next to the target (e.g. song.mp3.part), so the target never
        // holds a partial file.
        File part = new File(target.getPath() + ".part");
        // A cancel that arrived while the request waited ends it before any connection is made.
        if (isCancelled(uri)) {
            reply("CANCELLED", request, null);
            return;
        }
        reply("DOWNLOADING", request, null);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an ERROR reply that carries the code in its
            // message.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String type = connection.getContentType();
            List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the part before ";" is compared, trimmed and lower-cased: "Audio/MPEG;
            // charset=x" compares as "audio/mpeg". The listed types must therefore be lower-case.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type + " for " + uri);
            }
            // This is -1 when the server gives no length, and it goes out unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                // The cancel check runs before every read, so a cancel stops the copy within one
                // 16 KiB buffer.
                for (int n; !isCancelled(uri) && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most every 500 ms. The first chunk always reports,
                    // since lastReport starts at 0.
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        Intent progress = new Intent().putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total);
                        reply("PROGRESS", request, progress);
                    }
                }
            }
            // Checked again after the streams close, because a cancel ends the loop just as end of
            // input does.
            if (isCancelled(uri)) {
                part.delete();
                reply("CANCELLED", request, null);
            }
            else if (part.renameTo(target)) {
                reply("DOWNLOADED", request, null);
            }
            else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // Every error removes the partial file and sends the exception's message as
            // ERROR_MESSAGE.
            part.delete();
            reply("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Broadcasts FileDownloader.broadcast.<name> with the request's extras and any added ones. */
    private void reply(String name, Intent request, Intent added) {
        // The request's extras go in first, so an added extra with the same key replaces the
        // request's value.
        Intent intent = new Intent(BROADCAST + name).putExtras(request);
        if (added != null) {
            intent.putExtras(added);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
