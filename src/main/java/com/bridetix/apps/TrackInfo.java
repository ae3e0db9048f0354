/*
 * Holds three tags copied once from a MediaMetadataRetriever. The fields are final, so each
 * instance is fixed after construction, and a caller must set the retriever's source first.
 */
package com.bridetix.apps;

import android.media.MediaMetadataRetriever;

/** A track's tags: artist, album and year (each null when the file has no such tag). */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    /** Reads the tags from a retriever whose data source is set. */
    TrackInfo(MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
