/*
 * Checks how MediaDatabase.addClip accepts or refuses pictures and videos, and what each accepted
 * MediaClip records. Video facts come from ShadowMediaMetadataRetriever, which answers only for
 * paths registered with addMetadata, so a video file without registered metadata cannot be read.
 * addClip returns 0 on success and another number for each refusal. Only a success adds to the
 * clip array.
 */
package org.xvideo.videoeditor.database;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import com.obsavel.album.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MediaDatabaseTest {

    /**
     * Makes a video file and registers its width, height, rotation and duration for its path; all
     * values are strings, as the retriever's metadata values are.
     */
    private static File video(String name, String width, String height, String rotation, String duration) throws Exception {
        File f = TestMedia.video("DCIM/Camera", name, 1000L);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, rotation);
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
        return f;
    }

    @Test
    public void addsPicturesAndVideosWithTheirDurations() throws Exception {
        MediaDatabase db = new MediaDatabase("/work", "/workspace");
        File image = TestMedia.jpeg("DCIM/Camera", "a.jpg", 1000L);
        File clip = video("b.mp4", "1920", "1080", "90", "8000");

        // The six-argument and the four-argument overloads both return 0 for an accepted clip.
        assertEquals(0, db.addClip(image.getPath(), "image/video", true, false, false, true));
        assertEquals(0, db.addClip(clip.getPath(), "image/video", true, false));

        MediaClip picture = db.getClipArray().get(0);
        assertEquals(VideoEditData.IMAGE_TYPE, picture.mediaType);
        // A picture gets the fixed IMAGE_DURATION, which the totals below show to be 3000 ms.
        assertEquals(MediaDatabase.IMAGE_DURATION, picture.duration);
        assertEquals(8, picture.video_w);
        MediaClip movie = db.getClipArray().get(1);
        assertEquals(VideoEditData.VIDEO_TYPE, movie.mediaType);
        assertEquals(8000, movie.duration);
        // rotated 90: shown portrait, stored landscape
        assertEquals(1080, movie.video_w);
        // video_w_real keeps the stored width of 1920, while video_w holds the shown width of
        // 1080.
        assertEquals(1920, movie.video_w_real);
        // index is the clip's position in the array, 1 for the second clip.
        assertEquals(1, movie.index);
        // The total adds the picture's 3000 ms to the video's 8000 ms.
        assertEquals(3000 + 8000, db.getTotalDuration());

        // a trimmed video counts its trimmed part
        movie.endTime = 4000;
        // With endTime set to 4000, the video adds 4000 ms instead of 8000.
        assertEquals(3000 + 4000, db.getTotalDuration());
        // a square picture and a portrait video: mixed shapes
        assertEquals(3, ((Integer) db.getClipType()[0]).intValue());
    }

    @Test
    public void refusesWhatItCannotTake() throws Exception {
        MediaDatabase db = new MediaDatabase("/work", "/workspace");
        File image = TestMedia.jpeg("Pictures/Trips", "c.jpg", 1000L);
        File dir = TestMedia.dir("Pictures/Trips");
        File text = new File(dir, "notes.txt");
        File avi = new File(dir, "old.avi");
        text.createNewFile();
        avi.createNewFile();

        // A path with no file behind it returns 2.
        assertEquals(2, db.addClip(new File(dir, "gone.jpg").getPath(), "image/video", true, false, false, true));
        // A plain text file returns 3, the same code as the unreadable video below.
        assertEquals(3, db.addClip(text.getPath(), "image/video", true, false, false, true));
        // An empty .avi file returns 5.
        assertEquals(5, db.addClip(avi.getPath(), "image/video", true, false, false, true));
        // a video file the probe cannot read, and one over 4K
        assertEquals(3, db.addClip(TestMedia.video("DCIM/Camera", "bad.mp4", 1000L).getPath(), "image/video", true, false));
        // 7680 by 4320 is over the 4K limit and returns 1.
        assertEquals(1, db.addClip(video("big.mp4", "7680", "4320", "0", "5000").getPath(), "image/video", true, false));
        // A picture offered where only "video" is allowed returns 6.
        assertEquals(6, db.addClip(image.getPath(), "video", true, false));
        // None of the refusals added a clip.
        assertEquals(0, db.getClipArray().size());

        ArrayList<MediaClip> full = new ArrayList<MediaClip>();
        for (int i = 0; i < MediaDatabase.MAX_CLIP_COUNT; i++) {
            full.add(new MediaClip());
        }
        // Filling the array to MAX_CLIP_COUNT with empty clips makes the next add return 4, and
        // the size stays unchanged.
        db.setClipArray(full);
        assertEquals(4, db.addClip(image.getPath(), "image/video", true, false));
        assertEquals(MediaDatabase.MAX_CLIP_COUNT, db.getClipArray().size());
    }
}
