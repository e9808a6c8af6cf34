/*
 * Stand-in for the Android support library's RecyclerView, which Maven Central does not serve in
 * the version this app needs. Only the members the app calls: it shows one view per adapter item,
 * laid out in the layout manager's span count of columns by the framework's GridLayout.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

public class RecyclerView extends GridLayout {
    private Adapter adapter;
    private LayoutManager layout;
    private final Recycler recycler = new Recycler();

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    /**
     * Replaces the adapter; the views of the old one are dropped either way, since this
     * stand-in keeps no pool to recycle them into.
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        if (this.adapter != null) this.adapter.recyclerView = null;
        this.adapter = adapter;
        if (adapter != null) adapter.recyclerView = this;
        populate();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (this.layout != null) {
            if (isAttachedToWindow()) this.layout.onDetachedFromWindow(this, recycler);
            this.layout.recyclerView = null;
        }
        this.layout = layout;
        if (layout != null) {
            layout.recyclerView = this;
            if (isAttachedToWindow()) layout.onAttachedToWindow(this);
        }
        populate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layout != null) layout.onAttachedToWindow(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layout != null) layout.onDetachedFromWindow(this, recycler);
    }

    /** Creates and binds one view per item, in equal-width columns. */
    void populate() {
        // Rebuilds every item's view at once, unlike the library, which binds only the visible
        // items and reuses views.
        removeAllViews();
        if (adapter == null) return;
        if (layout instanceof GridLayoutManager) {
            setColumnCount(((GridLayoutManager) layout).getSpanCount());
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ViewHolder holder = adapter.onCreateViewHolder(this, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            LayoutParams params = new LayoutParams(spec(UNDEFINED), spec(UNDEFINED, 1f));
            params.width = 0;
            addView(holder.itemView, params);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            // Rebuilds at once, where the library only requests a new layout pass.
            if (recyclerView != null) recyclerView.populate();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public static final class Recycler {
    }
}
