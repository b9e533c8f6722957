package com.obsavel.videoeditor.bean;

/**
 * Stand-in for the video editor engine's clip shape (com.obsavel.videoeditor.bean.MediaClipBean),
 * as listed by MediaDatabase.getClipType().
 */
public class MediaClipBean {
    /** Size as shown, px. */
    public int width;
    public int height;
    /** 0 upright, 1 rotated. */
    public int orientationType;
}
