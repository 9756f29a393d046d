package com.garsario.hariharan.audiosongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that changes span count to keep columns at about the same width so that
 * content looks nice at any device size.
 */

public class ColumnGridLayoutManager extends GridLayoutManager {
    // Last span count set on this manager:
    protected int spanCount;
    /**
     * The reference is weak so this manager does not keep a detached RecyclerView alive. It stays
     * empty until onAttachedToWindow.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);


    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * defaultSpanCount must be at least 1, because it is used as a divisor.
     */
    protected final int computeSpanCount(int defaultSpanCount) {
        final RecyclerView rv = recyclerViewRef.get();
        if (rv == null)
            return defaultSpanCount;

        // Wait until the view is properly laid out to do anything, otherwise the width will be
        // zero and we can't divide by it:
        if (rv.getWidth() == 0) {
            // The updater removes itself after the first layout, then recomputes now that the view
            // has a width.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));

            return defaultSpanCount;
        } else {
            final Context context = rv.getContext();

            if (ScreenUtils.isWideScreen(context)) {
                int maxColWidth = rv.getWidth();
                // Target column width: the reference width split into the default span count.
                final int sweetColWidth = ScreenUtils.getReferenceWidth(context) / defaultSpanCount;
                // This tries up to 9 span counts, starting at the default, and keeps the one whose
                // column width is closest to sweetColWidth. It stops once the difference grows.
                // For example, a reference width of 1200 with default 3 gives 400; an 1800-wide
                // view tries 600, 450, 360 and 300, stops at span 6 and returns 5.
                int bestColWidthDiff = Integer.MAX_VALUE, bestSpanCount = defaultSpanCount;
                int prevColWidthDiff = Integer.MAX_VALUE;
                for (int i = 0; i < 9; i++) {
                    int spanCount = defaultSpanCount + i;
                    int colWidth = maxColWidth / spanCount;

                    int absDiff = Math.abs(colWidth - sweetColWidth);
                    if (absDiff < bestColWidthDiff) {
                        bestSpanCount = spanCount;
                        bestColWidthDiff = absDiff;
                    } else if (absDiff > prevColWidthDiff) {
                        // Getting worse; stop searching.
                        break;
                    }

                    prevColWidthDiff = absDiff;
                }

                return bestSpanCount;
            } else {
                // Don't change anything.
                return defaultSpanCount;
            }
        }
    }

    /**
     * Called by a RecyclerView when it starts observing this LayoutManager.
     *
     * @param view The RecyclerView that is attaching this LayoutManager
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        this.recyclerViewRef = new WeakReference<RecyclerView>(view);

        // The last span count set becomes the default for the new computation.
        setSpanCount(computeSpanCount(spanCount));
    }

    /**
     * Called by the RecyclerView when it stops observing this LayoutManager.
     *
     * @param view     The RecyclerView that is detaching this LayoutManager
     * @param recycler The Recycler instance of the RecyclerView
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            ViewTreeObserver obs = recyclerView.getViewTreeObserver();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeOnGlobalLayoutListener exists only from JELLY_BEAN on; older releases have
                // only this older name.
                obs.removeGlobalOnLayoutListener(this);
            } else {
                obs.removeOnGlobalLayoutListener(this);
            }

            // This assumes the view still uses a GridLayoutManager; otherwise the cast throws
            // ClassCastException.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();

            layoutManager.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
