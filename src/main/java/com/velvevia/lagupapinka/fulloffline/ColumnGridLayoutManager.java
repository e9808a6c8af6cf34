package com.velvevia.lagupapinka.fulloffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/** The first time that a GridLayout is attached to a RecyclerView it cannot
 * determine how wide its items are going to be, since the parent's width
 * isn't known yet at this point. In order to solve this, the span count is
 * computed in onAttachedToWindow(), and if the RecyclerView has no width yet,
 * one layout listener is added to the RecyclerView. The listener
 * waits a call to onGlobalLayout() to determine the correct spanCount from
 * the view's width. This value is then set on the layout's GridLayout using
 * {@link #setSpanCount(int)}.
 *
 * <p> Example use:
 * 
 * In an Activity class, add the
 * following getAdaptive...() method:
 *
 * <pre>
 * private GridLayoutManager getAdaptiveColumnGridLayoutManager(int numColumns) {
 *     return new ColumnGridLayoutManager(this, numColumns);
 * }
 * </pre>
 *
 * Then, instead of instantiating a new GridLayoutManager to set it on
 * the RecyclerView, call the Activity method just defined:
 *
 * <pre>
 *
 *        recyclerView = (RecyclerView) rootView.findViewById(R.id.my_recycler_view);
 *        ...
 *        GridLayoutManager glm = getAdaptiveColumnGridLayoutManager(numColumns);
 *        ...
 *        recyclerView.setLayoutManager(glm);
 * </pre>
 *
 * In this case, numColumns represents the default number of columns, which
 * the layout manager will attempt to refine.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected WeakReference<RecyclerView> recyclerRef;
    /**
     * This mirrors the span count last passed to setSpanCount, so computeSpanCount can start from
     * the current value.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);

        // The RecyclerView is held only through a weak reference so this manager does not keep a
        // detached view alive; it stays empty until attached.
        recyclerRef = new WeakReference<>(null);
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recomputing, so it runs once; otherwise the
            // setSpanCount call could cause another layout pass and trigger it repeatedly.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int numColumns) {
        RecyclerView recyclerView = recyclerRef.get();
        if(recyclerView == null)
            return numColumns;
        if(recyclerView.getWidth() == 0) {
            // A zero width means the view has not been laid out yet, so the default is used for
            // now and the count is recomputed on the next global layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ColumnLayoutListener(recyclerView)
            );
            return numColumns;
        }
        Context context = recyclerView.getContext();
        if(DisplayUtils.isAdaptiveLayout(context)) {
            int recyclerWidth = recyclerView.getWidth();
            int displayWidth = DisplayUtils.getDisplayWidth(context);
            // The desired number of columns is one which makes the column width
            // as close as possible to the display width divided by the default
            // number of columns
            int targetColumnWidth = displayWidth/numColumns;
            int finalNumColumns = numColumns;
            int currNumColumns;
            int currColumnWidth;
            int targetDiffColumnWidth = Integer.MAX_VALUE;
            int lastTargetDiffColumnWidth = Integer.MAX_VALUE;
            // Only counts from numColumns to numColumns + 8 are tried, so the result never falls
            // below the default column count.
            for(int i = 0; i < 9; i++) {
                currNumColumns = numColumns + i;
                currColumnWidth = recyclerWidth/currNumColumns;
                // Keep the number of columns with the smallest difference and
                // stop as soon as the difference starts growing again
                targetDiffColumnWidth = Math.abs(currColumnWidth - targetColumnWidth);
                if(targetDiffColumnWidth < lastTargetDiffColumnWidth) {
                    lastTargetDiffColumnWidth = targetDiffColumnWidth;
                    finalNumColumns = currNumColumns;
                }
                else if (targetDiffColumnWidth > lastTargetDiffColumnWidth)
                    // We should have found the optimal no of columns location
                    break;
            }

            return finalNumColumns;
        }

        return numColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);

        int finalSpanCount = computeSpanCount(spanCount);
        setSpanCount(finalSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);

        this.spanCount = spanCount;
    }

}
