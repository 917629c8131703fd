package com.elrizo.SidhuMoosewalaSongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that can expand the number of columns over a range of values to determine
 * the optimum number of columns that results in grid items with widths closest to a desired
 * number of pixels.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    // Number of column counts tried, starting at the given span count.
    private static final int MAX_COLUMNS = 9;

    // In order to calculate columns the recycler view must be measured and laid out so RecyclerView.getWidth()
    // returns a non-zero value.  We solve this chicken-and-egg problem by using a weak
    // reference to the RecyclerView and registering a ViewTreeObserver.OnGlobalLayoutListener.
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * This mirrors the span count last passed to setSpanCount. It has no initializer, so a value
     * set while the superclass constructor runs is not overwritten.
     */
    protected int spanCount;
    /** The span count given to the constructor, which every recompute starts from. */
    private final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    /**
     * spanCount must be positive because it divides the screen width and is the first column count
     * tried. Without a laid-out view, the input is returned unchanged.
     */
    protected final int computeSpanCount(int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // Not attached to a RecyclerView, or the reference was already garbage collected.
            return spanCount;
        }
        // Measure the recyclerView.getWidth() after it is created and laid out.
        final int spanCountResult;
        // A zero width means the view is not laid out yet. Each such call adds a listener that
        // removes itself after one layout.
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet: recompute the span count after the next layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            spanCountResult = spanCount;
        } else {
            // recyclerView already created and laid out so its width can be measured.
            Context context = recyclerView.getContext();
            if (DisplayUtils.isLargeScreen(context)) {
                final int viewWidthPixels = recyclerView.getWidth();

                // Get the desired item width in pixels.
                final int desiredWidthPixels = DisplayUtils.getScreenWidthPixels(context)/spanCount;

                // Start with the minimum number of columns and stop when the difference
                // between the actual width and desired width stops decreasing.  This
                // will find the optimum value in the range [spanCount, spanCount + MAX_COLUMNS).
                int minAbsWidthDiff = Integer.MAX_VALUE;
                int previousAbsWidthDiff = Integer.MAX_VALUE;
                int optimumColumns = spanCount;
                // With a view 1600 px wide and a desired width of 360: 3 columns are 533 wide (off
                // by 173), 4 are 400 (off by 40), 5 are 320 (off by 40) and 6 are 266 (off by 94,
                // so stop). The result is 4, and ties keep the smaller count.
                for (int columns = spanCount; columns < spanCount + MAX_COLUMNS; ++columns) {
                    int actualWidth = viewWidthPixels / columns;
                    int widthDiff = Math.abs(actualWidth - desiredWidthPixels);
                    if (widthDiff < minAbsWidthDiff) {
                        minAbsWidthDiff = widthDiff;
                        optimumColumns = columns;
                    } else if (widthDiff > previousAbsWidthDiff) {
                        break;
                    }
                    previousAbsWidthDiff = widthDiff;
                }

                spanCountResult = optimumColumns;
            } else {
                // Keep the given span count.
                spanCountResult = spanCount;
            }
        }
        return spanCountResult;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        // If the view is not laid out yet, this sets the given count and schedules a recompute.
        setSpanCount(computeSpanCount(baseSpanCount));
    }

    /**
     * Clear recyclerViewRef when the LayoutManager is detached from the RecyclerView.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After detach, computeSpanCount returns its input unchanged.
        this.recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * This is a strong reference, held only until the first global layout removes the
         * listener.
         */
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Remove the listener so it only gets called once.
            final RecyclerView view = recyclerView;
            // Before JELLY_BEAN only the older method name exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(baseSpanCount));
        }
    }
}
