package org.xvideo.videoeditor.database;

import android.graphics.BitmapFactory;

import com.obsavel.album.db.ExifHelper;
import com.obsavel.videoeditor.activity.Tools;
import com.obsavel.videoeditor.bean.MediaClipBean;
import com.obsavel.videoeditor.entity.ThemeEntity;
import com.obsavel.videoeditor.util.FileUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the video editor engine's project (org.xvideo.videoeditor.database.MediaDatabase):
 * the clips in order, the music tracks and the theme of a slideshow. It travels in Intents as
 * "serializableImgData".
 */
public class MediaDatabase implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Most clips one project takes (the app warns from 120 on). */
    public static final int MAX_CLIP_COUNT = 500;
    /** Length of a picture clip until the user sets one, ms. */
    public static final int IMAGE_DURATION = 3000;
    /** Largest video frame the editor takes: 4K UHD. */
    static final long MAX_VIDEO_PIXELS = 3840L * 2160L;

    static final List<String> IMAGE_EXTENSIONS = Arrays.asList("jpg", "jpeg", "png", "bmp", "webp");
    static final List<String> VIDEO_EXTENSIONS = Arrays.asList("mp4", "3gp", "m4v", "mov");
    /** Videos the editor cannot decode. */
    static final List<String> OTHER_VIDEO_EXTENSIONS = Arrays.asList("avi", "mkv", "wmv", "flv", "rm", "rmvb",
            "mpg", "mpeg", "ts", "webm", "asf", "vob");

    public String outputFilePath;
    public String tempDir;
    /** 0: the user's duration per picture; else the whole video lasts 15 s. */
    public int durationBatchType = 0;
    /** Clip durations changed in the settings. */
    public boolean isUpDurtion = false;
    /** Greater than 0: the video clips' sizes must be probed again before playing. */
    public int isPrcVideoRel = 0;
    public Object titleEntity;
    /** 1 white, 2 black, 3 black with blur. */
    public int background_color = 2;
    /** Output shape: -1 not chosen yet, 0 full, 1 square, 2 from the clips' height. */
    public int videoMode = -1;
    /** The player is running. */
    public boolean isExecution = false;

    private ArrayList<MediaClip> clipArray = new ArrayList<MediaClip>();
    private ArrayList<SoundEntity> soundList = new ArrayList<SoundEntity>();
    private ThemeEntity themeEntity;

    public MediaDatabase(String workPath, String workspace) {
        outputFilePath = workPath;
        tempDir = workspace;
    }

    /**
     * Adds the file as the last clip and returns 0, or tells why it was not added: 1 a video frame
     * larger than 4K, 2 no such file, 3 a file that is no picture or video or cannot be read as
     * one, 4 the project is full, 5 a video format the editor cannot decode, 6 a kind that
     * loadType ("image", "video" or "image/video") leaves out.
     */
    public int addClip(String path, String loadType, boolean moreThemeMusic, boolean forAlbum,
                       boolean fromAlbum, boolean fromDraft) {
        if (path == null || !new File(path).isFile()) {
            return 2;
        }
        String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        boolean image = IMAGE_EXTENSIONS.contains(extension);
        if (!image && !VIDEO_EXTENSIONS.contains(extension)) {
            return OTHER_VIDEO_EXTENSIONS.contains(extension) ? 5 : 3;
        }
        if (loadType != null && !loadType.contains(image ? "image" : "video")) {
            return 6;
        }
        if (clipArray.size() >= MAX_CLIP_COUNT) {
            return 4;
        }
        MediaClip clip = new MediaClip();
        clip.path = path;
        // the key the gallery's scan gives the same file (ImageDetailInfo.md5Path)
        clip.md5Path = FileUtil.getFileMd5(path);
        clip.index = clipArray.size();
        int width, height, rotation;
        if (image) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return 3;
            }
            width = options.outWidth;
            height = options.outHeight;
            rotation = ExifHelper.getOrientation(path);
            clip.mediaType = VideoEditData.IMAGE_TYPE;
            clip.duration = IMAGE_DURATION;
        } else {
            int[] probe;
            try {
                probe = Tools.getVideoRealWidthHeight(path);
            } catch (Exception e) {
                return 3;
            }
            if (probe[4] == 0 || probe[3] <= 0) {
                return 3;
            }
            if ((long) probe[0] * probe[1] > MAX_VIDEO_PIXELS) {
                return 1;
            }
            width = probe[0];
            height = probe[1];
            rotation = probe[2];
            clip.mediaType = VideoEditData.VIDEO_TYPE;
            clip.duration = probe[3];
        }
        clip.video_w_real = width;
        clip.video_h_real = height;
        clip.video_rotate = rotation;
        clip.video_w = rotation % 180 == 0 ? width : height;
        clip.video_h = rotation % 180 == 0 ? height : width;
        clipArray.add(clip);
        return 0;
    }

    public int addClip(String path, String loadType, boolean moreThemeMusic, boolean forAlbum) {
        return addClip(path, loadType, moreThemeMusic, forAlbum, false, false);
    }

    public ArrayList<MediaClip> getClipArray() {
        return clipArray;
    }

    public void setClipArray(ArrayList<MediaClip> clips) {
        clipArray = clips;
    }

    /** Removes the clip of the path added last. */
    public void deleteClip(String path) {
        for (int i = clipArray.size() - 1; i >= 0; i--) {
            if (clipArray.get(i).path.equals(path)) {
                clipArray.remove(i);
                return;
            }
        }
    }

    /** Removes every clip of the path. */
    public void deleteClipEqu(String path) {
        for (int i = clipArray.size() - 1; i >= 0; i--) {
            if (clipArray.get(i).path.equals(path)) {
                clipArray.remove(i);
            }
        }
    }

    public ArrayList<SoundEntity> getSoundList() {
        return soundList;
    }

    public void addSoundEntity(SoundEntity sound) {
        soundList.add(sound);
    }

    /**
     * Adds a music track: the file's start..end ms played from videoStart to totalDuration of the
     * video (looped when shorter).
     */
    public void addClipAudio(String name, String path, int start, int end, int duration, boolean loop,
                             int videoStart, int totalDuration, boolean isCamera, boolean isTheme) {
        SoundEntity sound = new SoundEntity();
        sound.name = name;
        sound.path = path;
        sound.local_path = path;
        sound.start_time = start;
        sound.end_time = end;
        sound.duration = duration;
        sound.gVideoStartTime = videoStart;
        sound.gVideoEndTime = totalDuration;
        sound.isCamera = isCamera;
        sound.isTheme = isTheme;
        sound.musicset_video = 50;
        soundList.add(sound);
    }

    /**
     * The engine mixes the clips' own sound under the music here; this stand-in keeps no clip
     * sound, so there is nothing to recompute.
     */
    public void upCameraClipAudio() {
    }

    /** Length of the video in ms: the clips (a trimmed video counts its trimmed part) and transitions. */
    public int getTotalDuration() {
        int total = 0;
        for (MediaClip clip : clipArray) {
            int trimmed = clip.getTrimEndTime() - clip.getTrimStartTime();
            if (clip.mediaType == VideoEditData.VIDEO_TYPE && trimmed > 0 && trimmed < clip.duration) {
                total += trimmed;
            } else {
                total += clip.duration;
            }
        }
        return total + getTotalTransDuration();
    }

    /** Time of the transitions between clips, ms; the stand-in plays none. */
    public int getTotalTransDuration() {
        return 0;
    }

    public void initThemeU3D(ThemeEntity theme, boolean applyMusic, boolean isImageMode) {
        themeEntity = theme;
    }

    public void setThemeU3dEntity(ThemeEntity theme) {
        themeEntity = theme;
    }

    public ThemeEntity getFxThemeU3DEntity() {
        return themeEntity;
    }

    /**
     * The clips' shapes: {Integer 0 no clip, 1 all landscape or square, 2 all portrait, 3 mixed;
     * ArrayList of MediaClipBean (shown size, orientationType 0 upright) in clip order; Boolean
     * a video of 1080p or more}.
     */
    public Object[] getClipType() {
        ArrayList<MediaClipBean> beans = new ArrayList<MediaClipBean>();
        boolean landscape = false, portrait = false, has1080p = false;
        for (MediaClip clip : clipArray) {
            MediaClipBean bean = new MediaClipBean();
            bean.width = clip.video_w;
            bean.height = clip.video_h;
            bean.orientationType = clip.video_rotate % 360 == 0 ? 0 : 1;
            beans.add(bean);
            if (clip.video_w >= clip.video_h) {
                landscape = true;
            } else {
                portrait = true;
            }
            if (clip.mediaType == VideoEditData.VIDEO_TYPE && Math.min(clip.video_w, clip.video_h) >= 1080) {
                has1080p = true;
            }
        }
        int type = landscape && portrait ? 3 : landscape ? 1 : portrait ? 2 : 0;
        return new Object[]{type, beans, has1080p};
    }
}
