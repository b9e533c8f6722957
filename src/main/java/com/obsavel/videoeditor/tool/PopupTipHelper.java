/*
 * Shows a tooltip PopupWindow next to an anchor view, with HTML text from a string resource on an
 * arrow background. Both show methods follow the same path: they check the anchor, inflate the tip
 * layout, parse the text with toSpanned, and estimate lines, width and line height with the
 * measure helpers. They then size the window through computeHeight and createPopup, offset it so
 * the arrow lines up with the anchor, and show it. A Runnable posted 10 ms later compares the
 * estimated line count with the TextView's real one and updates size and position if they differ.
 * Each returns the popup, or null when nothing was shown.
 */
package com.obsavel.videoeditor.tool;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;

public class PopupTipHelper {

    /**
     * tipsStyle 2 uses the left arrow background, 3 the right one
     */
    @SuppressLint("NewApi")
    public static PopupWindow showTipAbove(final Context context, final View anchor,
                                           int content, int xOff, int yOff,
                                           int tipsStyle, PopupWindow.OnDismissListener dismissListener) {
        // A missing, hidden or not yet laid out anchor yields null and no popup, since the offsets
        // below depend on the anchor's width.
        if (null == anchor) return null;
        if (anchor.getVisibility() != View.VISIBLE) return null;
        if (anchor.getWidth() == 0 || anchor.getHeight() == 0) return null;

        // Lengths written as n * density / 1.5f scale a pixel value given for a 1.5 density
        // screen; on a density 3 screen 30 becomes 60 px.
        final float density = anchor.getResources().getDisplayMetrics().density;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View tipsView = layoutInflater.inflate(R.layout.popup_tips_center, null);
        // Default arrow background; tipsStyle values other than 2 and 3 keep it.
        tipsView.setBackgroundResource(R.drawable.pop_up_right);
        final TextView textView = (TextView) tipsView.findViewById(R.id.textView_poptipscenter);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(layoutParams);
        final int padding = anchor.getResources().getDimensionPixelSize(R.dimen.tips_padding);
        if (tipsStyle == 2) {
            tipsView.setBackgroundResource(R.drawable.pop_up_left);
        } else if (tipsStyle == 3) {
            tipsView.setBackgroundResource(R.drawable.pop_up_right);
        }
        final Spanned spanned = toSpanned(context, content);
        if (null == spanned) return null;
        textView.setText(spanned);
        // measureTextHeight sets the paint's text size to tips_text_size, so these two
        // measurements use whatever size the paint had before.
        final int lines = measureLines(spanned.toString(), textView);
        final int width = measureTextWidth(spanned.toString(), textView);
        final float height = measureTextHeight(spanned.toString(), textView);
        final int popMeasuredHeight = computeHeight(lines, height, 0);
        // Worked example: text 500 px wide, max width 300, line height 40, padding 10 and density
        // 3 give 2 lines, width 300 + 20 = 320 and window height 80 + 60 + 20 = 160.
        final int popMeasuredWidth = width + (int) (0 * density / 1.5f) + padding * 2;
        final PopupWindow popupWindow = createPopup(tipsView,
                popMeasuredWidth,
                popMeasuredHeight + (int) (30 * density / 1.5f) + padding * 2,
                dismissListener);
        System.out.println(">>>>>>>>>>>>" + popMeasuredWidth + "====" +
                (popMeasuredHeight + (int) (30 * density / 1.5f) + padding * 2) + "---" + height +
                "===" + popMeasuredHeight);
        // showAsDropDown offsets from the anchor's left edge, so moving left by shiftLeft puts the
        // point 21 scaled units in from the popup's right edge over the anchor's horizontal
        // center.
        int shiftLeft = (int) (popMeasuredWidth - 21 * density / 1.5f - anchor.getWidth() / 2);


        if (tipsStyle == 2) {
            // Style 2 mirrors this: the point 21 scaled units in from the popup's left edge lands
            // on the anchor's center.
            shiftLeft = (int) (21 * density / 1.5f - anchor.getWidth() / 2);
        }

        // With the plain yOff the window drops below the anchor's bottom edge.
        popupWindow.showAsDropDown(anchor, -shiftLeft + xOff, yOff);
        // resize the shown popup (its listener kept) if the real line count differs from the estimate
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                // getLineCount reads the TextView's own wrapped layout, which can differ from
                // measureLines, since that only divides the whole text width by the max width.
                int newLines = textView.getLineCount();
                if (lines != newLines) {
                    int popMeasuredHeight = computeHeight(newLines, height, 0);
                    int popMeasuredWidth = width + (int) (0 * density / 1.5f) + padding * 2;
                    int shiftLeft = (int) (popMeasuredWidth - 21 * density / 1.5f - anchor.getWidth() / 2);
                    if (tipsStyle == 2) {
                        shiftLeft = (int) (21 * density / 1.5f - anchor.getWidth() / 2);
                    }
                    // Width and horizontal offset come out as before, because they derive from the
                    // same measured width; only the height changes.
                    popupWindow.update(anchor, -shiftLeft + xOff, yOff, popMeasuredWidth,
                            popMeasuredHeight + (int) (30 * density / 1.5f) + padding * 2);
                }
                AppLog.info("PopupWindowHelper", "new lines:" + newLines);
            }
        }, 10);
        return popupWindow;
    }


    /**
     * tipsStyle 2 uses the left arrow background, 3 the right one
     */
    public static PopupWindow showTipBelow(final Context context, final View anchor,
                                           int content, int xOff, int yOff,
                                           int tipsStyle, PopupWindow.OnDismissListener dismissListener) {
        if (null == anchor) return null;
        if (anchor.getVisibility() != View.VISIBLE) return null;
        if (anchor.getWidth() == 0 || anchor.getHeight() == 0) return null;
        final float density = anchor.getResources().getDisplayMetrics().density;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View tipsView = layoutInflater.inflate(R.layout.popup_tips_center, null);
        // Default background for this method; tipsStyle 2 sets the same one again.
        tipsView.setBackgroundResource(R.drawable.pop_bottom_left);

        final TextView textView = (TextView) tipsView.findViewById(R.id.textView_poptipscenter);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(layoutParams);
        final int padding = anchor.getResources().getDimensionPixelSize(R.dimen.tips_padding);
        if (tipsStyle == 2) {
            tipsView.setBackgroundResource(R.drawable.pop_bottom_left);
        } else if (tipsStyle == 3) {
            tipsView.setBackgroundResource(R.drawable.pop_bottom_right);
        }
        final Spanned spanned = toSpanned(context, content);
        if (null == spanned) return null;
        textView.setText(spanned);
        final int lines = measureLines(spanned.toString(), textView);
        final int width = measureTextWidth(spanned.toString(), textView);
        final float height = measureTextHeight(spanned.toString(), textView);
        final int popMeasuredHeight = computeHeight(lines, height, 0);
        final int popMeasuredWidth = width + (int) (0 * density / 1.5f) + padding * 2;
        final PopupWindow popupWindow = createPopup(tipsView,
                popMeasuredWidth,
                popMeasuredHeight + (int) (30 * density / 1.5f) + padding * 2,
                dismissListener);
        int shiftLeft = (int) (popMeasuredWidth - 21 * density / 1.5f - anchor.getWidth() / 2);
        if (tipsStyle == 2) {
            // Here style 2 ignores the anchor width: the point 21 scaled units in from the popup's
            // left edge sits over the anchor's left edge.
            shiftLeft = (int) (21 * density / 1.5f);
        }

        // The negative y offset lifts the window by the anchor's height plus its own full height,
        // so its bottom edge meets the anchor's top edge.
        popupWindow.showAsDropDown(anchor, -shiftLeft + xOff, -anchor.getHeight() - popMeasuredHeight - (int) (30 * density / 1.5f) - padding * 2 + yOff);
        // resize the shown popup (its listener kept) if the real line count differs from the estimate
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                int newLines = textView.getLineCount();
                if (lines != newLines) {
                    int popMeasuredHeight = computeHeight(newLines, height, 0);
                    int popMeasuredWidth = width + (int) (0 * density / 1.5f) + padding * 2;
                    int shiftLeft = (int) (popMeasuredWidth - 21 * density / 1.5f - anchor.getWidth() / 2);
                    if (tipsStyle == 2) {
                        shiftLeft = (int) (21 * density / 1.5f);
                    }

                    // Same offset with the corrected height, so the bottom edge stays on the
                    // anchor's top.
                    popupWindow.update(anchor, -shiftLeft + xOff, -anchor.getHeight() - popMeasuredHeight - (int) (30 * density / 1.5f) - padding * 2 + yOff,
                            popMeasuredWidth, popMeasuredHeight + (int) (30 * density / 1.5f) + padding * 2);
                }
                AppLog.info("PopupWindowHelper", "new lines:" + newLines);
            }
        }, 10);
        return popupWindow;
    }

    private static PopupWindow createPopup(View tipsView,
                                           int width, int height,
                                           PopupWindow.OnDismissListener dismissListener) {

        PopupWindow mPopupWindow = new PopupWindow(tipsView, width, height);
        mPopupWindow.setAnimationStyle(R.style.popup_animation);
        // Focusable and outside-touchable with a background drawable lets a tap outside or the
        // back key dismiss it; setTouchable(false) keeps the tip itself from taking touches.
        mPopupWindow.setFocusable(true);
        mPopupWindow.setTouchable(false);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mPopupWindow.update();
        mPopupWindow.setOnDismissListener(dismissListener);
        return mPopupWindow;
    }

    private static Spanned toSpanned(Context context, int content) {
        Spanned spanned = null;
        try {
            // A bad resource id or a parse failure is caught and printed, leaving null, which
            // makes both show methods return null.
            spanned = Html.fromHtml(context.getResources().getString(content));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return spanned;
    }

    private static int measureLines(String content, TextView textView) {
        int maxWidth = textView.getResources().getDimensionPixelSize(R.dimen.tips_max_width);
        // Whole-text width over tips_max_width, rounded up: 500 px over 300 gives 2, and empty
        // text gives 0.
        return (int) Math.ceil((float) (int) textView.getPaint().measureText(content) / maxWidth);
    }

    private static int measureTextWidth(String content, TextView textView) {
        int maxWidth = textView.getResources().getDimensionPixelSize(R.dimen.tips_max_width);
        int w = (int) Math.ceil((float) (int) textView.getPaint().measureText(content));
        // Caps the width at tips_max_width so longer text wraps inside that box.
        return w < maxWidth ? w : maxWidth;
    }

    private static int computeHeight(int lines, float textHeight, float extra) {
        // extra is the gap between lines; both callers pass 0, so this is lines times the line
        // height, rounded up.
        return (int) Math.ceil((lines * textHeight) + ((lines - 1) * extra));
    }

    private static float measureTextHeight(String content, TextView textView) {
        TextPaint textPaint = textView.getPaint();
        textPaint.setTextSize(textView.getResources().getDimensionPixelSize(R.dimen.tips_text_size));
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // ascent is negative, so descent minus ascent is the full line height, rounded up to whole
        // pixels.
        return (float) Math.ceil(fontMetrics.descent - fontMetrics.ascent);
    }

}
