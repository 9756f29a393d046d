/*
 * Static helpers for activity lookup, theme attributes and screen width. getActivityClass loads a
 * class by name and also records the application context that getAttributeResourceId reads, so
 * getAttributeResourceId must only be called after at least one getActivityClass call. The two
 * width helpers test against, or convert, the 600 dp reference.
 */
package com.garsario.hariharan.audiosongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

public class ScreenUtils {
    // Screens at least this wide get more columns, so that a column keeps the width it has here.
    private static final int REFERENCE_WIDTH_DP = 600;

    // getAttributeResourceId has no Context: it uses the one of the last getActivityClass call.
    private static Context appContext;

    public static Class getActivityClass(Context context, String className) {
        appContext = context.getApplicationContext();
        try {
            // Loads through the caller's class loader; an unknown name becomes an
            // IllegalArgumentException whose message is that name.
            return context.getClassLoader().loadClass(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(className, e);
        }
    }

    /**
     * The resource id that the theme of the activity gives the attribute, 0 if none or if the
     * class is not an activity of this app.
     */
    public static int getAttributeResourceId(Class activityClass, int attr) {
        try {
            Resources.Theme theme = appContext.getResources().newTheme();
            // Starts from a new theme and applies the activity's manifest theme, so the lookup
            // does not depend on whatever theme the application context carries.
            theme.applyStyle(appContext.getPackageManager()
                    .getActivityInfo(new ComponentName(appContext, activityClass), 0).getThemeResource(), true);
            TypedValue value = new TypedValue();
            // With resolveRefs true, references are followed to the final value; that value's
            // resourceId is returned, which is 0 when it is not a resource.
            return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static boolean isWideScreen(Context context) {
        return context.getResources().getConfiguration().screenWidthDp >= REFERENCE_WIDTH_DP;
    }

    public static int getReferenceWidth(Context context) {
        // Converts 600 dp to pixels for this display, rounding: density 2.0 gives 1200, density
        // 1.5 gives 900.
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
