/*
 * Turns touch input into an extra zoom matrix applied over the drawable's fit-center placement.
 * Pinch and double tap go through zoomTo, which clamps the total scale to 1..4 and either resets
 * to FIT_CENTER at 1 or scales zoomMatrix about the touch point; drags translate zoomMatrix only
 * while zoomed. applyZoom rebuilds the image matrix from fit-center plus zoomMatrix each time.
 */
package com.obsavel.album.widget.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * The zoomable image of a pager page: pinch to zoom, double tap to zoom in or back, drag while
 * zoomed. A single tap is a click (the adapter shows or hides the bars with it).
 */
public class PhotoView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private static final float DOUBLE_TAP_SCALE = 2.5f;

	// zoom on top of the fit-center placement of the drawable
	private final Matrix zoomMatrix = new Matrix();
	/**
	 * Total zoom already held in zoomMatrix; zoomTo turns a requested total into a relative step
	 * from it.
	 */
	private float scale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public PhotoView(Context context) {
		this(context, null);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A toggle: any zoom above 1 goes back to fit, otherwise it zooms to 2.5 around
				// the tap.
				zoomTo(scale > 1f ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// At scale 1 the drag does not move the image, and the pager may take it for a
				// swipe.
				if (scale <= 1f) {
					return false;
				}
				zoomMatrix.postTranslate(-distanceX, -distanceY);
				applyZoom();
				return true;
			}
		});
	}

	private void zoomTo(float newScale, float focusX, float focusY) {
		// Clamps the requested total: from 2.5 a pinch factor of 2 asks for 5, clamped to 4, so
		// postScale below uses 4/2.5 = 1.6.
		newScale = Math.max(1f, Math.min(MAX_SCALE, newScale));
		// Reaching 1 also drops all translation, so the image returns exactly to its fit-center
		// placement.
		if (newScale == 1f) {
			scale = 1f;
			zoomMatrix.reset();
			setScaleType(ScaleType.FIT_CENTER);
			return;
		}
		zoomMatrix.postScale(newScale / scale, newScale / scale, focusX, focusY);
		scale = newScale;
		applyZoom();
	}

	private void applyZoom() {
		Drawable drawable = getDrawable();
		// Without a drawable or a known size there is no base placement, so the image matrix is
		// left unchanged.
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		Matrix matrix = new Matrix();
		matrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		matrix.postConcat(zoomMatrix);
		setScaleType(ScaleType.MATRIX);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		// While zoomed the pager must not take the drag for a swipe.
		if (getParent() != null) {
			// A pointer count above 1 also blocks interception, so a pinch starting at scale 1 is
			// not taken for a swipe.
			getParent().requestDisallowInterceptTouchEvent(scale > 1f || event.getPointerCount() > 1);
		}
		return true;
	}
}
