/*
 * Robolectric tests for ColumnGridLayoutManager and DetachingRecyclerView. Each list is made the
 * activity's content view and laid out by hand at a chosen width, then given a manager built with
 * a default of two spans. With the adaptive_layout flag on, the span count follows the list width,
 * while a list still at zero width keeps the default until a later global layout. Removing the
 * list from the window must clear its adapter and children.
 */
package com.velvevia.lagupapinka.fulloffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * One activity per test instance supplies the window that the lists attach to.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** A list of the given width, attached to the activity's window. */
    private DetachingRecyclerView attachedList(Context context, int width) {
        DetachingRecyclerView list = new DetachingRecyclerView(context);
        // Setting the list as content attaches it to the window, which the detach test needs.
        activity.setContentView(list);
        // The height of 100 is fixed; only the width matters to the span count.
        list.layout(0, 0, width, 100);
        return list;
    }

    @Test
    public void adaptiveSpanCountFollowsTheListWidth() {
        // the display is 320 px wide, so 2 default columns aim at 160 px each: 960 px gives 6
        DetachingRecyclerView list = attachedList(activity, 960);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // 960 / 160 = 6 spans.
        assertEquals(6, manager.getSpanCount());
    }

    @Test
    public void listWithNoWidthYetIsRecomputedAfterLayout() {
        DetachingRecyclerView list = attachedList(activity, 0);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        // A zero-width list cannot yield a count, so the default of 2 stays.
        assertEquals(2, manager.getSpanCount());

        list.layout(0, 0, 640, 100);
        // The global layout event is dispatched by hand so the manager recomputes: 640 / 160 = 4.
        list.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(4, manager.getSpanCount());
    }

    @Test
    public void nonAdaptiveLayoutKeepsTheDefaultCount() {
        // A context whose resources report adaptive_layout as false and answer every other boolean
        // normally.
        Context notAdaptive = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                Resources base = super.getResources();
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id == R.bool.adaptive_layout ? false : super.getBoolean(id);
                    }
                };
            }
        };
        DetachingRecyclerView list = attachedList(notAdaptive, 960);
        // The manager gets the plain activity, so the count of 2 depends on the flag read through
        // the list's context.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        assertEquals(2, manager.getSpanCount());
    }

    @Test
    public void detachedListLetsGoOfItsAdapterAndShowedItsItemsInColumns() {
        DetachingRecyclerView list = attachedList(activity, 960);
        list.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
        // A minimal adapter of 7 text items, enough to span more than one row at 6 columns.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("item " + position);
            }

            @Override
            public int getItemCount() {
                return 7;
            }
        });
        assertEquals(7, list.getChildCount());
        assertEquals(6, list.getColumnCount());

        // Replacing the content view detaches the list; the looper is idled to run any work posted
        // on detach.
        activity.setContentView(new FrameLayout(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(list.getAdapter());
        assertEquals(0, list.getChildCount());
    }
}
