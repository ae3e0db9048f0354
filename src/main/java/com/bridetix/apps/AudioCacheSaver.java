/*
 * Started service that saves a registered cache map to its file on a single worker thread, kept in
 * the foreground with the shared saving notification. save() and the notification are shared with
 * AudioCacheUpdater, so both write the same file format through AudioCacheMap.writeTo. Unlike the
 * loader's reply, this reply carries only FILENAME.
 */
package com.bridetix.apps;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Writes the cache map registered with AudioCacheService under FILENAME to that file in the app's
 * files directory, in the foreground, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** The foreground notification of the services that save cache files, on AudioCacheService's channel. */
    static Notification savingNotification(Context context) {
        // Ongoing, so the user cannot dismiss it while the save runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }

    /** Writes the map to the file in the app's files directory. */
    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier contents, and try-with-resources closes the stream
        // even when writeTo fails.
        try (OutputStream out = context.openFileOutput(filename, MODE_PRIVATE)) {
            map.writeTo(out);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // Called at once on the main thread, before the work is queued, so the service is already
        // in the foreground when the save begins.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                String result = "ERROR";
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // A filename with no registered map is reported as ERROR without touching the
                // file.
                if (map != null) {
                    try {
                        save(AudioCacheSaver.this, filename, map);
                        result = "SAVED";
                    } catch (IOException e) {
                        // Reported as ERROR.
                    }
                }
                Intent reply = new Intent("com.example.player.AudioCacheSaver.broadcast." + result)
                        .putExtra("com.example.player.extra.FILENAME", filename);
                LocalBroadcastManager.getInstance(AudioCacheSaver.this).sendBroadcast(reply);
                // Stops only once the latest started request has finished, so queued saves still
                // run.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }
}
