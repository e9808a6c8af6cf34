/*
 * Stand-in for the Android support library's GridLayoutManager, which Maven Central does not
 * serve in the version this app needs. Only the members the app calls: it keeps the span count,
 * and the RecyclerView stand-in lays its items out in that many columns.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        setSpanCount(spanCount);
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanCount(int spanCount) {
        // No check for counts below 1, which the library rejects with IllegalArgumentException.
        if (spanCount == this.spanCount) return;
        this.spanCount = spanCount;
        if (recyclerView != null) recyclerView.populate();
    }
}
