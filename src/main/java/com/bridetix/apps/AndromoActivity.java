/*
 * Gives every screen a shared lifecycle. onCreate lays out the content through the subclass's
 * setContentView() hook, then turns on Up only when the toolbar is enabled and a parent is
 * reachable. onPostCreate later reports the theme's toolbar and title colours.
 * ParentChecker.findParent walks getParentClassNamesArray() and asks the PackageManager which name
 * is a declared activity, and Up navigation in onOptionsItemSelected uses that same lookup.
 */
package com.bridetix.apps;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate sets the screen's content view through the no-arg
 * {@link #setContentView()} hook and sets up the action bar; once the screen's own onCreate has
 * run, {@link #onToolbarSwatchReady} hands it the theme's toolbar colour and title colour.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent, the first class of getParentClassNamesArray() other than the
     * screen itself, is an activity of this app.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /** The theme name only picks the Up arrow's look; the platform arrow serves every theme. */
        boolean isReachable(Activity activity, String theme) {
            // The theme argument is ignored, so a screen is reachable exactly when findParent
            // finds a parent.
            return findParent(activity) != null;
        }

        /**
         * Returns the first listed name that is not the screen's own class and that resolves to an
         * activity of this app. For names {"A", "Self", "B"} where A is not declared, B is
         * returned. A screen that is not an AndromoActivity, or a null array, gives null.
         */
        static ComponentName findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            for (String name : names != null ? names : new String[0]) {
                // Skipping the screen's own class keeps a screen from naming itself as its parent.
                if (name.equals(activity.getClass().getName())) {
                    continue;
                }
                ComponentName parent = new ComponentName(activity, name);
                try {
                    // Used only as an existence check: getActivityInfo throws
                    // NameNotFoundException for a class that is not a declared activity of this
                    // package, and the loop moves on to the next name.
                    activity.getPackageManager().getActivityInfo(parent, 0);
                    return parent;
                } catch (PackageManager.NameNotFoundException e) {
                    // not an activity of this app
                }
            }
            return null;
        }
    }

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    /** The toolbar colour and the colour of text on it, once the screen's views exist. */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int titleColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // The Up arrow and home button are set together, and only when both the toolbar flag holds
        // and an action bar exists; a missing action bar skips the set-up instead of failing.
        if (isToolbarEnabled() && actionBar != null) {
            boolean up = isParentReachable();
            actionBar.setDisplayHomeAsUpEnabled(up);
            actionBar.setHomeButtonEnabled(up);
        }
    }

    /** Runs after the screen's onCreate (and onStart), so its controls are inflated by now. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        // Resolving against the action bar's themed context makes the title colour follow the
        // bar's own theme; without an action bar the screen's theme is used.
        int titleColor = ThemeUtils.resolveColor(actionBar != null ? actionBar.getThemedContext() : this,
                android.R.attr.textColorPrimary);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), titleColor);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** The base screen adds no items of its own, whatever addBaseItems says. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up goes to the parent screen when it is reachable. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when the screen reports its parent reachable; other items, and
        // an Up whose parent cannot be found, go to the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            ComponentName parent = ParentChecker.findParent(this);
            if (parent != null) {
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing parent instance forward and clears
                // the screens above it instead of stacking a new copy; finish() then closes this
                // screen.
                startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called by the ad service when a delayed ad may load; the screens load theirs here. */
    public void onDelayedAdLoad() {
    }
}
