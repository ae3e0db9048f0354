/*
 * Background task that reads an asset's tags with MediaMetadataRetriever and hands the TrackInfo,
 * or null on any read failure, to the DialogCallback; only the first descriptor is used.
 */
package com.bridetix.apps;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/** Reads an asset's tags; the callback gets null when they cannot be read. Closes the descriptor. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final DialogCallback callback;

    public AssetInfoTask(DialogCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor fd = fds[0]) {
            // Offset and length are passed because an asset can sit inside the larger packaged
            // file, so reading the bare descriptor from its start would read the wrong bytes.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return new TrackInfo(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                // release() declares IOException on newer platform levels, hence the empty catch.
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
