/*
 * Holds a list row's label and icon views; callers assign both fields.
 */
package com.obsavel.videoeditor.tool;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * 用于缓存控件
 */
public class ViewHolder {
    public TextView label;
    public ImageView icon;

    public ViewHolder(ItemAdapter adapter) {}
}
