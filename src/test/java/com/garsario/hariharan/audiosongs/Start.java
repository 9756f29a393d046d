/*
 * Uses the package's launch intent to find the launcher activity and brings it fully up. It then
 * idles the main looper so the dashboard's RecyclerView has laid out its children before they are
 * listed, drawn and optionally clicked.
 */
package com.garsario.hariharan.audiosongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app with Robolectric as its host: `mvn -B -ntp test -Dtest=Start [-Dtap=POSITION]`.
 * It prints the dashboard's items, writes target/dashboard.png and, with -Dtap, taps the item at
 * that position and prints what it started. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        // The class comes from the launch intent's component, so it follows whichever activity the
        // manifest marks as the launcher.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start, resume and visible, so its views are
        // measured before they are read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + launcher.getSimpleName() + ": " + activity.getTitle());

        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // getChildCount counts only the children laid out on screen, so items below the 640dp
        // height are neither listed nor tappable.
        for (int i = 0; i < grid.getChildCount(); i++) {
            System.out.println("  item " + i + ": " + title(grid.getChildAt(i)));
        }
        View screen = activity.getWindow().getDecorView();
        // The decor view is sized from the qualifiers: 360 by 640 dp at xhdpi's 2x density gives
        // 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist.
        try (FileOutputStream out = new FileOutputStream("target/dashboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/dashboard.png");

        String tap = System.getProperty("tap");
        if (tap != null && !tap.isEmpty()) {
            // A non-numeric -Dtap throws NumberFormatException; an index past the laid-out
            // children gives null, which the next line reports.
            View item = grid.getChildAt(Integer.parseInt(tap));
            System.out.println("Tapping " + (item == null ? "nothing: no item at " + tap : title(item)));
            if (item != null) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("Started: " + (started == null ? "nothing" : started + " " + started.getData()));
            // A toast is the other visible outcome a tap can have besides starting an activity.
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }
    }

    private static CharSequence title(View item) {
        // Every item layout must hold a TextView with id item_title, or this throws.
        return ((TextView) item.findViewById(R.id.item_title)).getText();
    }
}
