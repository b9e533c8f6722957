package org.xvideo.videoeditor.database;

/**
 * Stand-in for the video editor engine's media type constants
 * (org.xvideo.videoeditor.database.VideoEditData): the values of MediaClip.mediaType.
 */
public class VideoEditData {
    public static final int VIDEO_TYPE = 0;
    public static final int IMAGE_TYPE = 1;
}
