/*
 * A fast-scroll RecyclerView that reads touches before dispatching them, turning a two-finger
 * pinch or spread into one step of the ZoomStatus level (YEAR, MONTH, WEEK, DAY), which it reports
 * to a ZoomScaleListener. The finger span when the second finger lands is the baseline. Once a
 * step fires, zoomHandled makes dispatchTouchEvent swallow events until 100 ms after a finger
 * lifts. setCurrentStatus and setCustomScrollViewScaleChangeListener must be called before
 * pinching, since both values are used without null checks. An inner scroll listener asks a
 * LoadMoreListener for the next page near the end and pauses or resumes an ImageLoader by scroll
 * state.
 */
package com.obsavel.album.widget.CustomRecycleView;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.obsavel.album.adapter.ImageGridAdapter;

public class ZoomRecyclerView extends FastScrollRecyclerView {
    private boolean pointerDown = false;
    private PointF firstPoint = new PointF();
    private PointF secondPoint = new PointF();
    private boolean zoomHandled = false;//这次缩放手势是否已经触发图片变换
    private boolean hasMoved = false;//是否已经移动过
    private boolean pressureMode = false;//是否是按压模式
    /**
     * Finger distance in pixels when the second pointer landed; 0 means no baseline, and the next
     * two-finger move sets one.
     */
    private int initialSpan = 0;
    /**
     * Adapter told of select mode: false on first finger down, true when a second finger lands.
     */
    ImageGridAdapter touchStateListener = null;
    private double pressure = 0;
    private LoadMoreListener loadMoreListener;
    // the item count when more was last asked for: while it stands, that page has not arrived
    private int loadingMoreCount = -1;

    public interface ZoomScaleListener {
        void onZoomStatusChange(ZoomStatus status);

        void onPointerMove(PointF firstPoint, MotionEvent event);
    }

    private ZoomScaleListener scaleListener;
    /**
     * Current level read in the pinch branch; it must be set before a two-finger move crosses the
     * 30-pixel threshold.
     */
    private ZoomStatus zoomStatus;

    public interface LoadMoreListener {
        void onLoadMore();
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    public ZoomRecyclerView(Context context) {
        this(context, null);
    }

    public ZoomRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Until attachImageLoader replaces this listener, only load-more works, since the loader
        // is null.
        setOnScrollListener(new ImageLoadScrollListener(null, true, true));
    }

    public void setCurrentStatus(ZoomStatus status) {
        zoomStatus = status;
    }

    public void setCustomScrollViewScaleChangeListener(
            ZoomScaleListener scalelistener) {
        scaleListener = scalelistener;
    }

    public void attachImageLoader(ImageLoader loader, boolean pauseOnScroll, boolean pauseOnFling) {
        setOnScrollListener(new ImageLoadScrollListener(loader, pauseOnScroll, pauseOnFling));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Masking strips the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
        // finger.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture clears select mode and records the first finger and its pressure
                // for the pressure branch.
                pointerDown = false;
                if (touchStateListener != null) {
                    touchStateListener.setSelectMode(pointerDown);
                }
                firstPoint.set(ev.getX(), ev.getY());
                pressure = ev.getPressure();
                Log.d("CustomScrollView", "current pressure:" + pressure);
                break;
            case MotionEvent.ACTION_MOVE:
                //如果双指移动，才会触发缩略图大小的缩放
                //按压模式还在移动，如果压力值足够大，进入拖动选择的手势处理即可
                if (ev.getPointerCount() == 1 && pressureMode) {
                    if (firstPoint.x == 0) {
                        firstPoint.set(ev.getX(), ev.getY());
                    }
                    // Pressure comes from ACTION_DOWN; at 0.15 or more, each move is forwarded to
                    // scaleListener.
                    if (pressure >= 0.15)
                        scaleListener.onPointerMove(firstPoint, ev);
                } else {
                    hasMoved = true;
                    if (!zoomHandled && ev.getPointerCount() >= 2) {
                        // Distance between the first two pointers, truncated to whole pixels.
                        int currentSpan = (int) Math.sqrt((ev.getX(0) - ev.getX(1)) * (ev.getX(0) - ev.getX(1))
                                + (ev.getY(0) - ev.getY(1)) * (ev.getY(0) - ev.getY(1)));
                        if (initialSpan == 0) {
                            initialSpan = currentSpan;
                        }
                        int scroll = -1;
                        // A change under 30 pixels does nothing. Spreading gives speed
                        // 0.5*current/initial, which is at least 0.5, so any 30-pixel spread steps
                        // in one level. Pinching gives 0.2*initial/current, which is at most 0.5
                        // only while current is at least 0.4 of initial: from 400, a reading of
                        // 300 gives about 0.27 and steps out, while a reading of 100 gives 0.8 and
                        // does not.
                        if (Math.abs(currentSpan - initialSpan) >= 30) {
                            if (currentSpan >= initialSpan) {
                                scroll = 1;
                            }
                            double speed = 0.5 * currentSpan / initialSpan;
                            if (scroll < 0) {
                                speed = 0.2 * initialSpan / currentSpan;
                            }
                            if (scroll > 0) {
                                // Spreading steps YEAR to MONTH to WEEK to DAY, and DAY has no
                                // step in; zoomHandled limits each gesture to one step.
                                if (zoomStatus.equals(ZoomStatus.STATUS_YEAR)) {
                                    if (speed >= 0.5) {
                                        zoomHandled = true;
                                        scaleListener.onZoomStatusChange(ZoomStatus.STATUS_MONTH);
                                    }
                                } else if (zoomStatus.equals(ZoomStatus.STATUS_MONTH)) {
                                    if (speed >= 0.5) {
                                        zoomHandled = true;
                                        scaleListener.onZoomStatusChange(ZoomStatus.STATUS_WEEK);
                                    }
                                } else if (zoomStatus.equals(ZoomStatus.STATUS_WEEK)) {
                                    if (speed >= 0.5) {
                                        zoomHandled = true;
                                        scaleListener.onZoomStatusChange(ZoomStatus.STATUS_DAY);
                                    }
                                }
                            } else {
                                // Pinching steps back DAY to WEEK to MONTH to YEAR; YEAR has no
                                // step out.
                                if (zoomStatus.equals(ZoomStatus.STATUS_DAY)) {
                                    if (speed <= 0.5) {
                                        zoomHandled = true;
                                        scaleListener.onZoomStatusChange(ZoomStatus.STATUS_WEEK);
                                    }
                                } else if (zoomStatus.equals(ZoomStatus.STATUS_WEEK)) {
                                    if (speed <= 0.5) {
                                        zoomHandled = true;
                                        scaleListener.onZoomStatusChange(ZoomStatus.STATUS_MONTH);
                                    }

                                } else if (zoomStatus.equals(ZoomStatus.STATUS_MONTH)) {
                                    if (speed <= 0.5) {
                                        zoomHandled = true;
                                        scaleListener.onZoomStatusChange(ZoomStatus.STATUS_YEAR);
                                    }

                                }
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                pointerDown = true;
                if (touchStateListener != null) {
                    touchStateListener.setSelectMode(pointerDown);
                }
                // Baseline span from pointers 0 and 1 whenever a finger lands, so a third finger
                // resets it the same way.
                firstPoint.set(ev.getX(0), ev.getY(0));
                secondPoint.set(ev.getX(1), ev.getY(1));
                initialSpan = (int) Math.sqrt((secondPoint.x - firstPoint.x) * (secondPoint.x - firstPoint.x)
                        + (secondPoint.y - firstPoint.y) * (secondPoint.y - firstPoint.y));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Any finger lift clears the baseline. zoomHandled stays true for 100 ms more, so
                // this lift and the events just after it are still swallowed instead of reaching
                // the list.
                initialSpan = 0;
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        zoomHandled = false;
                    }
                }, 100);
                hasMoved = false;
                break;
        }
        // While a zoom step is handled, the list gets no events, so it neither scrolls nor clicks
        // during the pinch.
        return zoomHandled ? true : super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    private class ImageLoadScrollListener extends OnScrollListener {
        private ImageLoader imageLoader;
        private final boolean pauseOnDrag;
        private final boolean pauseOnFling;

        public ImageLoadScrollListener(ImageLoader imageLoader, boolean pauseOnDrag, boolean pauseOnFling) {
            this.pauseOnDrag = pauseOnDrag;
            this.pauseOnFling = pauseOnFling;
            this.imageLoader = imageLoader;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // GridLayoutManager extends LinearLayoutManager, so grids pass this check too;
            // getAdapter must not be null here.
            if ((getLayoutManager() instanceof LinearLayoutManager)) {
                LinearLayoutManager manager = (LinearLayoutManager) getLayoutManager();
                int lastVisibleItem = manager.findLastVisibleItemPosition();
                int totalItemCount = getAdapter().getItemCount();
                // 判断滚动到底部且目前不处于正在加载状态
                if (loadMoreListener != null && totalItemCount != loadingMoreCount && lastVisibleItem >= totalItemCount - 2 && dy > 0) {
                    loadMoreListener.onLoadMore();
                    loadingMoreCount = totalItemCount;
                }
            }
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
            if (imageLoader != null) {
                switch (scrollState) {
                    // Idle always resumes loading; dragging and settling pause it only when their
                    // flag is set, and otherwise resume it.
                    case RecyclerView.SCROLL_STATE_IDLE:
                        imageLoader.resume();
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        if (pauseOnDrag) {
                            imageLoader.pause();
                        } else {
                            imageLoader.resume();
                        }
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        if (pauseOnFling) {
                            imageLoader.pause();
                        } else {
                            imageLoader.resume();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
