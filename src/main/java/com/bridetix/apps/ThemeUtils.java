/*
 * Thin wrappers over Theme.resolveAttribute with references resolved, plus a helper that fades a
 * colour.
 */
package com.bridetix.apps;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/** Reads colours and styles from the current theme. */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute names, or 0 when it names none. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            // The 0 here is also transparent black, so an unresolved attribute cannot be told
            // apart from a transparent colour.
            return 0;
        }
        // A reference, such as one to a colour state list, gives its default colour. A literal
        // colour is held in data.
        if (value.resourceId != 0) {
            return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
        }
        return value.data;
    }

    /** The resource (e.g. a style) a theme attribute names; 0 = none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resourceId is 0 when the attribute holds a literal value rather than a reference.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryColor(Context context) {
        return resolveColor(context, R.attr.colorPrimary);
    }

    /** The primary colour at 40% opacity, for controls that are switched off. */
    public static int getSecondaryColor(Context context, int primary) {
        // Keeps the RGB bits and sets alpha to 0x66 (102/255, about 40%). For example, 0xFF3F51B5
        // becomes 0x663F51B5.
        return (primary & 0x00ffffff) | 0x66000000;
    }
}
