/*
 * Started service that loads a saved cache map on its single worker thread, so requests run one at
 * a time in arrival order. Each request reads the named file, registers the parsed map with
 * AudioCacheService, and replies through LocalBroadcastManager, so only this app's receivers hear
 * the outcome.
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
 * Reads the cache map file FILENAME from the app's files directory into a new AudioCacheMap,
 * registers it with AudioCacheService under that name, then broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends Service {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                String filename = intent.getStringExtra("com.example.player.extra.FILENAME");
                String result;
                // FileNotFoundException is caught before the general IOException, so a missing
                // file is told apart from one that fails to read or parse.
                try (InputStream in = openFileInput(filename)) {
                    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    map.readFrom(in);
                    AudioCacheService.registerCacheMap(filename, map);
                    result = "LOADED";
                } catch (FileNotFoundException e) {
                    result = "FILE_NOT_FOUND";
                } catch (IOException e) {
                    result = "ERROR";
                }
                // putExtras copies every extra of the request, so receivers see MERGE_AND_DELETE
                // and anything else the caller sent.
                Intent reply = new Intent("com.example.player.AudioCacheLoader.broadcast." + result).putExtras(intent);
                LocalBroadcastManager.getInstance(AudioCacheLoader.this).sendBroadcast(reply);
                // stopSelf(startId) stops the service only when no later request has been started,
                // so queued requests still run.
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
