/*
 * Declared from fewest to most columns, so ordinal order follows column count.
 */
package com.obsavel.album.widget.CustomRecycleView;

/**
 * Zoom levels of ZoomRecyclerView: DAY 3, WEEK 4, MONTH 6 and YEAR 8 columns.
 */
public enum ZoomStatus {
    STATUS_DAY, STATUS_WEEK, STATUS_MONTH, STATUS_YEAR
}
