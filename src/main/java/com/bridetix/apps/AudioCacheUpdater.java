/*
 * Started service that records a finished download in a cache file on a single worker thread, kept
 * in the foreground with the shared saving notification. It prefers the map registered with
 * AudioCacheService, so the change also reaches that in-memory map, and otherwise builds a fresh
 * map from the file. Any read or write failure turns the reply into ERROR.
 */
package com.bridetix.apps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Marks a finished download (KEY, PATH) as downloaded in a cache file that is not the current one
 * (AUDIO_CACHE_FILENAME) and saves that file, in the foreground. It uses the map registered for
 * the file, or else reads the file. It then broadcasts SAVED or ERROR with the request's extras
 * (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra("com.example.player.extra.AUDIO_CACHE_FILENAME");
                String key = intent.getStringExtra("com.example.player.extra.KEY");
                String result = "SAVED";
                try {
                    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                    if (map == null) {
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                        // A missing file is caught here and leaves the new map empty; other read
                        // errors reach the outer catch and give ERROR.
                        try (InputStream in = openFileInput(filename)) {
                            map.readFrom(in);
                        } catch (FileNotFoundException e) {
                            // A file not saved yet starts empty.
                        }
                    }
                    // The order is path, then pinned flag, then DOWNLOADED status. The first call
                    // creates the item if it is missing, and the flag and status changes each tell
                    // the map's statusListener.
                    map.setItemPath(key, intent.getStringExtra("com.example.player.extra.PATH"));
                    map.setItemFlag(key, true);
                    map.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
                    // The file is rewritten in full from the map, so it holds every item the map
                    // has, not just this one.
                    AudioCacheSaver.save(AudioCacheUpdater.this, filename, map);
                } catch (IOException e) {
                    result = "ERROR";
                }
                Intent reply = new Intent("com.example.player.AudioCacheUpdater.broadcast." + result).putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheUpdater.this).sendBroadcast(reply);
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
