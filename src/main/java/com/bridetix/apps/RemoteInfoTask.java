/*
 * Runs MediaMetadataRetriever against a URL off the main thread, then hands the tags, or null, to
 * the callback on the main thread.
 */
package com.bridetix.apps;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/** Reads a remote audio file's tags from its URL; the callback gets null when they cannot be read. */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final DialogCallback callback;

    public RemoteInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map is empty. A bad or unreachable source throws a RuntimeException,
            // which makes the task return null.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Released in finally, so the retriever is freed on success and on failure alike.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
