package com.bridetix.apps;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which cannot be had here: it loads and shows no ads. The screens'
 * ad slot (contentAdLayout) stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a content ad into the layout; the stand-in shows nothing. */
    public static void loadContentAd(Activity activity, LinearLayout layout) {
    }

    /** Would resume ad loading after the screen restarts; the stand-in does nothing. */
    public static void resume() {
    }
}
