/*
 * Any implementation also serves wherever a TrackInfoTask.Callback is expected.
 */
package com.bridetix.apps;

/** Receives the tags of an asset or remote file; null when they could not be read. */
public interface DialogCallback extends TrackInfoTask.Callback {
    void onTrackInfo(TrackInfo info);
}
