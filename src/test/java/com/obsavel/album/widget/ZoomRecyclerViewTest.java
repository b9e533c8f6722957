/*
 * Drives a ZoomRecyclerView through a real measure and layout under Robolectric, then counts
 * load-more requests as the list is scrolled past its end twice, with the adapter grown in
 * between. The row count and the request counter sit in one-element arrays so that the anonymous
 * adapter and listener can read and bump them while the test changes them.
 */
package com.obsavel.album.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obsavel.album.widget.CustomRecycleView.ZoomRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The grid's list asks for the next page each time its end is reached after a page arrived. */
@RunWith(RobolectricTestRunner.class)
public class ZoomRecyclerViewTest {

    @Test
    public void theEndLoadsThePageAfterThePageBefore() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final ZoomRecyclerView list = new ZoomRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Ten rows of 100 px make 1000 px of content in a 400 px viewport, so the list has 600 px
        // to scroll before it reaches its end.
        final int[] rows = {10};
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                TextView row = new TextView(parent.getContext());
                // A fixed 100 px row height makes the content length predictable; with wrapped
                // text it would depend on font metrics.
                row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return rows[0];
            }
        };
        list.setAdapter(adapter);
        final int[] asked = {0};
        list.setLoadMoreListener(new ZoomRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                asked[0]++;
            }
        });
        activity.setContentView(list);
        // An exact measure and layout give the list its 480 by 400 size at once, without waiting
        // for the window to lay it out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 400);

        // Scrolling by 5000 px is clamped at the end of the content, so one call is enough to
        // reach the last row.
        list.scrollBy(0, 5000);
        assertEquals(1, asked[0]);
        // the page arrives; the end is reached again
        rows[0] = 20;
        // Twenty rows make 2000 px, which moves the end out of view, so the second scroll must
        // reach it again; a count of 2 shows that a new request follows the new page.
        adapter.notifyDataSetChanged();
        list.scrollBy(0, 5000);
        assertEquals(2, asked[0]);
    }
}
