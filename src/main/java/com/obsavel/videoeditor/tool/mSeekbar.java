/*
 * Custom-drawn horizontal seek bar made of a gray track, a theme-colored progress bar up to the
 * thumb's center, and a thumb bitmap. position holds the thumb's left edge in pixels. setProgress
 * converts a value to it through valueToX, and touch moves it directly; the listener gets values
 * converted back through xToValue. width and both rectangles come from onMeasure, so drawing and
 * value conversion depend on it having run. Touch input is ignored until setTouchable(true).
 */
package com.obsavel.videoeditor.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.albumpro.videoslide.galleryphoto.R;

import org.xvideo.videoeditor.database.MediaDatabase;

public class mSeekbar extends View {
    private final Paint paint = new Paint();
    private Bitmap thumb = BitmapFactory.decodeResource(getResources(),
            R.drawable.seek_thumb);
    private Bitmap pressedThumb = BitmapFactory.decodeResource(getResources(),
            R.drawable.seekbar_thumb_press);
    private final float thumbWidth = thumb.getWidth();
    private final float thumbHalfWidth = 0.5f * thumbWidth;
    private final float thumbHalfHeight = 0.5f * thumb.getHeight();
    private MediaDatabase list;
    private final float thumbRadius = thumbHalfWidth;
    private int color = Color.parseColor("#424242");

    /**
     * Half the track's thickness, so the track is 2 dp tall.
     */
    private float trackHalfHeight = getResources().getDisplayMetrics().density * 1;
    private boolean dragging = false;
    private SeekBarListener listener = null;
    /**
     * Left x of the thumb in pixels; moves clamp it to 0 through width - thumbWidth.
     */
    float position;
    private int width = 0;
    /**
     * The view has no size during construction, so onMeasure replaces both rectangles.
     */
    private RectF trackRect = new RectF(0,
            (getHeight() >> 1) - trackHalfHeight,
            width,
            (getHeight() >> 1) + trackHalfHeight);
    private RectF progressRect = new RectF(0,
            (getHeight() >> 1) - trackHalfHeight,
            width,
            (getHeight() >> 1) + trackHalfHeight);

    private float max;


    private boolean singleBackground;
    private float currentX;
    private float lastX = 0;
    private boolean touchable;
    private Handler handler = new Handler();

    public mSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The size just measured: getWidth() would still hold the last layout's (0 on the first
        // measure).
        width = getMeasuredWidth();

        // The track runs between the thumb centers at either end and is centered vertically.
        trackRect = new RectF(thumbHalfWidth,
                (getMeasuredHeight() >> 1) - trackHalfHeight,
                width - thumbHalfWidth,
                (getMeasuredHeight() >> 1) + trackHalfHeight);
        // Starts empty at the left thumb center; drawProgress moves its right edge.
        progressRect = new RectF(thumbHalfWidth,
                (getMeasuredHeight() >> 1) - trackHalfHeight,
                thumbHalfWidth,
                (getMeasuredHeight() >> 1) + trackHalfHeight);

    }

    @SuppressLint ("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawRect(trackRect, paint);

        if (!singleBackground) {
            currentX = 0;
        }
        drawProgress(position, false, canvas);
    }

    /*
     * Draw the progress indicator
     */
    private void drawProgress(final float x, boolean pressed, Canvas canvas) {
        float xf = x;
        // Keeps the thumb inside the view even when setProgress or a down event set a larger x.
        if (x >= width - thumbWidth) {
            xf = width - thumbWidth;
        }
        // The bar ends at the thumb's center: x 100 with a 40 px thumb gives a right edge of 120.
        progressRect.right = thumbHalfWidth + xf;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getResources().getColor(R.color.theme_color));
        canvas.drawRect(progressRect, paint);
        canvas.drawBitmap(pressed ? pressedThumb : thumb,
                xf, 0.5f * getHeight() - thumbHalfHeight, paint);
    }

    private float valueToX(float value) {
        return (width * value / max);
    }

    private float xToValue(float xValue) {
        // Returns 0 while the view is no wider than the thumb, including width 0 before the first
        // measure, which also avoids dividing by zero.
        if (width <= 2 * thumbRadius) {
            return 0;
        } else {
            // x over width, clamped to 0..1, times max: x 100 of 400 with max 100 gives 25.
            return  (float)(Math.min(1.0, Math.max(0.0, xValue / width)) * max);
        }
    }
    public void setTouchable(boolean touchable){
        this.touchable = touchable;
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false when not touchable lets the parent handle the event.
        if(touchable){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Down takes the raw touch x without clamping and reports it at once through
                    // onStartTracking.
                    position = event.getX();
                    if (listener != null) {
                        listener.onStartTracking(xToValue(position));
                    }
                    invalidate();
                    lastX = position;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (listener != null) {
                        AppLog.info("mSeekbar", "mSeekbar gap2:" + (width - thumbWidth) + " screen_value:" + position);
                        // At the clamped right end x is swapped for width - 1 so the listener gets
                        // nearly max: width 400, thumb 40 and max 100 report 99.75 instead of 90.
                        if (position == width - thumbWidth) {
                            listener.onStopTracking(xToValue(width - 1));
                        } else {
                            listener.onStopTracking(xToValue(position));
                        }

                    }
                    // Ends the drag so setProgress may move the thumb again.
                    dragging = false;
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    dragging = true;
                    if(event.getX()<0){
                        position = 0;
                    }else if(event.getX()>width - thumbWidth){
                        position = width - thumbWidth;
                    }else{
                        position = event.getX();
                    }
                    invalidate();
                    // Reports only moves of more than 0.1 px since the last report, and lastX
                    // advances only then.
                    if (Math.abs(lastX - position) > 0.1f && listener != null) {
                        if (listener != null) {
                            AppLog.info("mSeekbar", "mSeekbar gap1:" + (width - thumbWidth) + " screen_value:" + position);
                            if (position == width - thumbWidth) {
                                listener.onProgressChanged(xToValue(width - 1));
                            } else {
                                listener.onProgressChanged(xToValue(position));
                            }
                        }
                        lastX = position;
                    }

                    break;
            }
            return true;
        }else{
            return false;
        }
    }

    public void setmOnSeekBarChangeListener(SeekBarListener listener) {
        this.listener = listener;
    }

    public interface SeekBarListener {
        void onProgressChanged(float value);
        void onStartTracking(float value);
        void onStopTracking(float value);
    }


    public void setProgress(float value) {

        // During a drag the thumb keeps the finger's position, though the view still redraws.
        if (!dragging) {
            AppLog.info("mSeekbar","setProgress value="+value);
            // Values at or below 0 pin the thumb left; larger values are not clamped here but when
            // drawn.
            if(value<= 0){
                this.position = 0;
            }else{
                this.position = valueToX(value);
            }
        }
        invalidate();
    }

    public void setCurrentX(float value){
        if(value<= 0){
            this.currentX = 0;
        }else{
            this.currentX = valueToX(value);
        }
    }

    public synchronized void setMax(float max) {
        this.max = max;
    }

    public void setList(MediaDatabase list) {
        this.list = list;
        invalidate();
    }

    /**
     * Passing false needs setList first, since list is dereferenced.
     */
    public void setSingleBackGround(boolean singleBackground) {
        this.singleBackground = singleBackground;
        if(this.singleBackground==false){
        	list.isExecution = true;
        }
        // The redraw is posted through handler, which belongs to the thread that built the view.
        handler.post(new Runnable() {
            @Override
            public void run() {
                postInvalidate();
            }
        });

    }
}
