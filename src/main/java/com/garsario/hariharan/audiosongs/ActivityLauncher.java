/*
 * Opens a screen by class name: an Activity subclass is started with an explicit Intent, and any
 * other class is built by reflection and handed the Activity as its Context.
 */
package com.garsario.hariharan.audiosongs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class ActivityLauncher {
    /**
     * Starts an Activity class; any other class is created and its runIntent(Context) called.
     */
    public static void launch(Activity activity, String className) {
        Class<?> cls = ScreenUtils.getActivityClass(activity, className);
        if (Activity.class.isAssignableFrom(cls)) {
            activity.startActivity(new Intent(activity, cls));
        } else {
            try {
                // The class needs a public no-argument constructor and a public
                // runIntent(Context); an exception thrown inside runIntent also arrives here,
                // wrapped as InvocationTargetException.
                cls.getMethod("runIntent", Context.class).invoke(cls.getConstructor().newInstance(), activity);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(className, e);
            }
        }
    }
}
