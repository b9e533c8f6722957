/*
 * Declares a FastScrollRecyclerView subclass for grids that don't zoom; the one- and two-argument
 * constructors chain to the three-argument one with null attributes and style 0, so inflation and
 * creation in code behave alike.
 */
package com.obsavel.album.widget.CustomRecycleView;

import android.content.Context;
import android.util.AttributeSet;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

/**
 * Fast-scroll grid like ZoomRecyclerView, without the pinch zoom.
 */
public class NotZoomRecycleView extends FastScrollRecyclerView {

    public NotZoomRecycleView(Context context) {
        this(context, null);
    }

    public NotZoomRecycleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NotZoomRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
