package org.xvideo.videoeditor.draft;

import com.obsavel.videoeditor.storage.EditorPathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Stand-in for the video editor engine's draft store (org.xvideo.videoeditor.draft.DraftBoxHandler):
 * each draft is a DraftBoxEntity written to its own file in the draft folder; drafts are found by
 * an index given out for their file path.
 */
public class DraftBoxHandler {
    private final ArrayList<String> draftPaths = new ArrayList<String>();

    public String getDraftDir() {
        return EditorPathUtil.getAppRootPath() + "/draftbox/";
    }

    public String buildDraftFileName(long time, String id) {
        return "draft_" + time + "_" + id + ".dat";
    }

    /** The draft file of a folder's slideshow. */
    public String getImageDraftPath(String folderKey) {
        return getDraftDir() + "image" + folderKey.replaceAll("[^A-Za-z0-9]", "_") + ".dat";
    }

    /** Writes the draft to its filePath, replacing an older one there. */
    public synchronized boolean saveDraft(DraftBoxEntity draft) {
        try {
            File file = new File(draft.filePath);
            file.getParentFile().mkdirs();
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            try {
                out.writeObject(draft);
            } finally {
                out.close();
            }
            if (!draftPaths.contains(draft.filePath)) {
                draftPaths.add(draft.filePath);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Index of the draft stored at the path, -1 when there is none. */
    public synchronized int getDraftIndex(String path) {
        if (path == null || !new File(path).isFile()) {
            return -1;
        }
        if (!draftPaths.contains(path)) {
            draftPaths.add(path);
        }
        return draftPaths.indexOf(path);
    }

    /** The draft of an index from getDraftIndex, or null when it cannot be read. */
    public synchronized DraftBoxEntity getDraft(int index) {
        if (index < 0 || index >= draftPaths.size()) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(draftPaths.get(index)));
            try {
                return (DraftBoxEntity) in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
