/*
 * Passes MetadataFetchTask results back to Audio592632: a finished result goes to showTrackInfo
 * with the item it was fetched for, and the URI of a bad source is recorded.
 */
package com.bridetix.apps;

import com.bridetix.apps.MetadataFetchTask.AudioLoadCallback;

final class TrackInfoLoadCallback implements AudioLoadCallback {
    final Audio592632 audio;
    final AudioItem item;

    TrackInfoLoadCallback(Audio592632 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(AudioResult r) {
        audio.showTrackInfo(this.item, r);
    }

    @Override
    public final void onSourceUpdate(String uri,
               int statusCode) {
        // Other status codes are ignored, so mACLastBadStreamUri keeps its previous value.
        if(MetadataFetchTask.BAD_STATUS_PAGE==statusCode ||
                MetadataFetchTask.NO_STATUS_PAGE==statusCode) {
            audio.mACLastBadStreamUri=uri;
        }
    }
}
