/*
 * Always reports the STREAM player type and never reads the context.
 */
package com.bridetix.apps;

import android.content.Context;

/** Player preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
