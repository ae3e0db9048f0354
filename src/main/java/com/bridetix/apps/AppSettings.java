/*
 * Static helpers for the app-wide look: the default theme colour comes from
 * ThemeUtils.getPrimaryColor, and every theme index is named with the application's label.
 */
package com.bridetix.apps;

import android.content.Context;

/** The app-wide look: its theme colour and the name shown for it. */
public final class AppSettings {

    private AppSettings() {
    }

    public static int getDefaultAppThemeColor(Context context) {
        return ThemeUtils.getPrimaryColor(context);
    }

    /** The app has one theme, so every index gives the app's name. */
    public static String getNameForIndex(Context context, int index) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
