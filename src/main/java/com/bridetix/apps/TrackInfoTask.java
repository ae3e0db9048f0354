/*
 * Fixes AsyncTask's progress type to Void and leaves the parameter and result types to subclasses.
 */
package com.bridetix.apps;

import android.os.AsyncTask;

/**
 * Base of the background tasks that fetch a track's details for the "Track info" dialog. Results
 * reach the callback on the main thread; a cancelled task calls nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /** Parent of the track-info callbacks. */
    public interface Callback {
        /**
         * Does nothing unless a callback overrides it.
         */
        default void onError(Exception e, String uri) {}
    }
}
