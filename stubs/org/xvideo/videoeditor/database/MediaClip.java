package org.xvideo.videoeditor.database;

import java.io.Serializable;

/**
 * Stand-in for the video editor engine's clip (org.xvideo.videoeditor.database.MediaClip): one
 * picture or video of a MediaDatabase. Times in ms; sizes in px, video_w/video_h as shown (after
 * rotation), the _real ones as stored.
 */
public class MediaClip implements Serializable {
    private static final long serialVersionUID = 1L;

    public String path;
    public String md5Path;
    /** VideoEditData.VIDEO_TYPE or IMAGE_TYPE. */
    public int mediaType;
    public int duration;
    public int durationTmp;
    /** End of the trimmed part of a video; 0 untrimmed. */
    public int endTime;
    int startTime;
    public int index;
    /** Head or tail clip (title, credits). */
    public boolean isAppendClip;
    /** The video's size and duration still need probing. */
    public boolean isNotSoWh;
    public int video_w;
    public int video_h;
    public int video_w_real;
    public int video_h_real;
    public int video_rotate;

    public int getTrimStartTime() {
        return startTime;
    }

    public int getTrimEndTime() {
        return endTime;
    }
}
