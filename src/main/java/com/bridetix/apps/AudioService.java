package com.bridetix.apps;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Playback service. This first form holds only what the playlist managers use; the playback
 * work is added to it later.
 */
public class AudioService extends Service {

    /** Playback state of the service and of a playlist; the names are sent as broadcast extras. */
    public enum PlaybackState { Preparing, Stopped, Paused, Playing }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called by a playlist manager's worker thread after it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** Called by a playlist manager's worker thread after it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
    }
}
