package org.xvideo.videoeditor.database;

import java.io.Serializable;

/**
 * Stand-in for the video editor engine's music track (org.xvideo.videoeditor.database.SoundEntity).
 * Times in ms: start_time..end_time is the part of the file played, gVideoStartTime..gVideoEndTime
 * the part of the video it covers.
 */
public class SoundEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    public String path;
    public String local_path;
    public int gVideoStartTime;
    public int gVideoEndTime;
    public int start_time;
    public int end_time;
    public int duration;
    /** Recorded with the camera (the clip's own sound). */
    public boolean isCamera;
    /** The theme's own track. */
    public boolean isTheme;
    /** Volume (0..100) left to the clips' own sound under this track. */
    public int musicset_video;
}
