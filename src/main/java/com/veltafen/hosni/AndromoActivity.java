/*
 * Gives every screen the same start-up. onCreate first lets the subclass build its layout through
 * setContentView(). It then reads the action bar and either shows the up arrow when
 * isParentReachable() allows it or hides the bar when the toolbar is disabled. After creation the
 * theme's primary colour is passed to onToolbarSwatchReady. Subclasses answer the abstract
 * queries, and ParentChecker reads getParentClassNamesArray() to decide whether a parent can be
 * reached.
 */
package com.veltafen.hosni;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate lays out the screen through the setContentView() hook and
 * sets up the action bar from the hooks below.
 */
public abstract class AndromoActivity extends FragmentActivity {

    /**
     * Tells whether a screen has a parent to go up to: another screen of the app listed in its
     * parent class names. The navigation style is not used.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                // Each listed name is relative to the app package, so the package name is prefixed
                // before it is compared with the screen's full class name.
                String className = activity.getClass().getName();
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    // Returns true at the first listed name that does not resolve to this screen
                    // itself; an empty list, or a screen not of this type, gives false.
                    if (!className.equals(activity.getPackageName() + "." + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Called with the toolbar colour and its text colour, -1 where there is none.
     */
    protected void onToolbarSwatchReady(int color, int textSwatchColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        // getActionBar() is null when the theme has no action bar, and then both branches are
        // skipped.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate and any state restore, so subclasses receive the theme colour, with
        // -1 meaning no text colour is chosen.
        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getActionBar();
        // With the toolbar disabled the title is left untouched, to match the bar hidden in
        // onCreate.
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Completes a screen's options menu; true shows it.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return true;
    }
}
