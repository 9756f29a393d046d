/*
 * Robolectric tests of the Dashboard_000 activity: its toolbar and grid of items, taps that open
 * store links under the ClickState click lock, the share action, teardown, and the column count on
 * narrow and wide screens. The click lock is static and outlives each test, so start clears it
 * first. It then builds the activity through setup(), which runs it up to resume, and idles the
 * main looper so the grid has laid out its children before the tests read them.
 */
package com.garsario.hariharan.audiosongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {
    private ActivityController<Dashboard_000> controller;
    private Dashboard_000 activity;
    private RecyclerView grid;

    @Before
    public void start() {
        ClickState.clickLocked = false;
        controller = Robolectric.buildActivity(Dashboard_000.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        grid = activity.findViewById(R.id.recycler_view);
    }

    @Test
    public void opensWithTitledToolbarAndAnItemPerClass() {
        assertEquals(activity.getString(R.string.Dashboard_000_activity_title), activity.toolbar.getTitle().toString());
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // One child per entry of the class array; each of the first titles.length children must
        // show the title at the same index.
        assertEquals(activity.getResources().getStringArray(R.array.activity_000_classes).length, grid.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) grid.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
    }

    @Test
    public void tapOpensTheStoreLinkUnlessATapIsBeingHandled() {
        View item = grid.getChildAt(0);
        item.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://" + activity.getString(R.string.Googleplay_1593062371_fbba35e415_sublink), started.getDataString());
        // The lock is released once the tap has been handled.
        assertFalse(ClickState.clickLocked);
        assertTrue(activity.transitionsEnabled);
        // An item's transition name is item_root_ followed by its position.
        assertEquals("item_root_0", item.getTransitionName());

        // With the lock held, a tap starts nothing.
        ClickState.clickLocked = true;
        item.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // ActivityLauncher.launch with a class name starts that activity.
        ActivityLauncher.launch(activity, Dashboard_000.class.getName());
        assertEquals(Dashboard_000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPositionOutsideTheClassesLaunchesNothing() {
        int past = activity.getResources().getStringArray(R.array.activity_000_classes).length;
        // A position equal to the class count is one past the last valid index.
        activity.onItemClick(grid.getChildAt(0), past, past, null);
        // a holder that is no longer in the grid has no position
        activity.onItemClick(grid.getChildAt(0), RecyclerView.NO_POSITION, RecyclerView.NO_ID, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareActionSendsTheStoreLink() {
        Menu menu = activity.toolbar.getMenu();
        // The first menu item shares; the activity it starts carries the SEND intent in
        // EXTRA_INTENT, the way a chooser does.
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text ends in this package's Play details sublink.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + activity.getPackageName()));
    }

    @Test
    public void leavingDetachesTheGrid() {
        controller.pause().stop().destroy();
        // After destroy the grid is left with no adapter.
        assertNull(grid.getAdapter());
    }

    @Test
    public void narrowScreenKeepsTheColumns() {
        // Under the default qualifiers the span count is the activity's own column count.
        assertEquals(activity.getLayoutColumns(), ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }

    // 1200 pixels over a 150-pixel reference column (600 / 4) gives 8 columns.
    @Test
    @Config(qualifiers = "w1200dp-h800dp-mdpi")
    public void wideScreenAddsColumns() {
        // mdpi has density 1, so w1200dp is 1200 pixels, and at least 600 dp makes the screen
        // wide.
        assertEquals(8, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
