/*
 * A custom view that draws a progress bar from 0 to 100: a thick blue line up to the progress
 * point, the "NN%" text next to it, and a thin grey line for the rest. Sizes scale with screen
 * density. Setting the progress or text visibility triggers a redraw, and onMeasure sizes the
 * height to fit the text.
 */
package com.obsavel.videoeditor.tool;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal progress bar (0..100) with the percentage drawn after the reached part.
 */
public class NumberProgressBar extends View {

    /**
     * Always kept within 0..100 by setProgress.
     */
    private int progress = 0;
    private boolean textVisible = true;
    private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public NumberProgressBar(Context context) {
        this(context, null);
    }

    public NumberProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        reachedPaint.setColor(Color.rgb(66, 145, 241));
        reachedPaint.setStrokeWidth(2 * density);
        unreachedPaint.setColor(Color.rgb(204, 204, 204));
        unreachedPaint.setStrokeWidth(1 * density);
        textPaint.setColor(Color.rgb(66, 145, 241));
        textPaint.setTextSize(10 * density);
    }

    /** 1 shows the percentage text, any other value hides it. */
    public void setProgressTextVisibility(int visibility) {
        textVisible = visibility == 1;
        invalidate();
    }

    public void setProgress(int progress) {
        // Values out of range are clamped, so 150 draws as 100 and -5 as 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height fits the taller of the text and the line, plus padding, plus 4 px of slack.
        // The width always takes whatever the parent offers.
        int height = (int) (Math.max(textPaint.getTextSize(), reachedPaint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom() + 4);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = getWidth() - getPaddingRight();
        float centerY = getHeight() / 2f;
        String text = progress + "%";
        float textWidth = textVisible ? textPaint.measureText(text) : 0;
        float gap = textVisible ? 4 * getResources().getDisplayMetrics().density : 0;
        // Text and gap space is taken off the track before scaling. At density 1, with width 200,
        // no padding, text 30 px wide and progress 50, reachedEnd is (200 - 30 - 4) × 0.5 = 83.
        float reachedEnd = left + (right - left - textWidth - gap) * progress / 100f;
        if (progress > 0) {
            canvas.drawLine(left, centerY, reachedEnd, centerY, reachedPaint);
        }
        // The grey line starts after the text plus a gap on each side. In the same example that is
        // 83 + 30 + 8 = 121, so the grey runs from 121 to 200.
        float unreachedStart = reachedEnd + (textVisible ? textWidth + 2 * gap : 0);
        // Near 100 % the grey start can pass the right edge, so the grey line is skipped.
        if (unreachedStart < right) {
            canvas.drawLine(unreachedStart, centerY, right, centerY, unreachedPaint);
        }
        if (textVisible) {
            // Offsetting by half of descent plus ascent centres the text vertically on the line.
            canvas.drawText(text, reachedEnd + gap, centerY - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}
