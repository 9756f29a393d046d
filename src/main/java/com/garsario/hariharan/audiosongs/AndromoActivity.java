/*
 * Declares what each screen must report about itself (toolbar, share action, parent navigation,
 * analytics names), and holds the toolbar and transition flag that subclasses fill in during
 * onCreate.
 */
package com.garsario.hariharan.audiosongs;

import android.app.Activity;
import android.widget.Toolbar;

/**
 * Base of the app's screens: a framework Activity with an optional framework Toolbar.
 */
public abstract class AndromoActivity extends Activity {
    protected Toolbar toolbar;
    // True where the window supports activity transitions.
    protected boolean transitionsEnabled;

    protected void setToolbarTitle(int titleId) {
        // The toolbar is the action bar, so it shows the activity's title.
        setTitle(titleId);
    }

    /**
     * When false, DashboardActivity leaves toolbar null and sets no action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Read when the options menu is built, to decide whether a share item is added.
     */
    protected abstract boolean isShareActionEnabled();

    /**
     * Decides whether the action bar shows the up arrow.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isHiddenActivity();

    public static class NavigationHelper {
        /**
         * True when the manifest names a parent of the activity; the layout type does not change
         * that.
         */
        public boolean isParentAvailable(Activity activity, String layoutType) {
            return activity.getParentActivityIntent() != null;
        }
    }
}
