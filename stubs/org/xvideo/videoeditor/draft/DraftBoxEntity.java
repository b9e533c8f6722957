package org.xvideo.videoeditor.draft;

import org.xvideo.videoeditor.database.MediaDatabase;

import java.io.Serializable;

/**
 * Stand-in for the video editor engine's draft record (org.xvideo.videoeditor.draft.DraftBoxEntity):
 * a saved project with its cover, times and file.
 */
public class DraftBoxEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Path of the clip shown as the cover. */
    public String showPicPath;
    public long editorTime;
    public long showTime;
    /** The draft's own file. */
    public String filePath;
    public int versionCode;
    public MediaDatabase previewProjectDatabase;
    public int draftId;

    public MediaDatabase getMediaDatabase() {
        return previewProjectDatabase;
    }
}
