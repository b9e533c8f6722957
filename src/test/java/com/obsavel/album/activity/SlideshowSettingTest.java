/*
 * Robolectric tests of the slideshow editor and its settings screen. A MediaDatabase holding two
 * photos and a 4 s video is opened in the editor, or handed straight to the settings. The settings
 * screen is built from the intent the editor starts, and the music picker is built the same way
 * from the intent the settings start. Robolectric does not carry results between these separately
 * built activities, so each result code and intent is passed back by hand with receiveResult. That
 * step is needed before the caller's labels and clip durations can be checked.
 */
package com.obsavel.album.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.TestMedia;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.folder.FolderFragment;
import com.obsavel.album.folder.ImageDetailFragment;
import com.obsavel.videoeditor.activity.MusicActivityNew;
import com.obsavel.videoeditor.storage.EditorPathUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.xvideo.videoeditor.database.MediaDatabase;
import org.xvideo.videoeditor.database.SoundEntity;

import java.io.File;

/** From the slideshow editor to its settings: duration, music, and back to the editor. */
@RunWith(RobolectricTestRunner.class)
public class SlideshowSettingTest {

    /**
     * Builds two JPEGs and an MP4 stamped 1000, 2000 and 3000 ms. The video's width, height and
     * 4000 ms duration are registered with the metadata shadow, so reads of that path return them.
     */
    private static MediaDatabase twoPicturesAndAVideo() throws Exception {
        MediaDatabase db = new MediaDatabase("/work", "/workspace");
        db.addClip(TestMedia.jpeg("DCIM/Camera", "a.jpg", 1000L).getPath(), "image/video", true, false, false, true);
        db.addClip(TestMedia.jpeg("DCIM/Camera", "b.jpg", 2000L).getPath(), "image/video", true, false, false, true);
        File video = TestMedia.video("DCIM/Camera", "c.mp4", 3000L);
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        db.addClip(video.getPath(), "image/video", true, false, false, true);
        return db;
    }

    /** As a folder's slideshow starts the editor with its clips. */
    private static MomentHighlightActivity openEditor(MediaDatabase db) throws Exception {
        TestMedia.reset();
        // A bare activity hosts startMomentHighlight, so the intent it starts can be read back
        // from its shadow.
        Activity folder = Robolectric.buildActivity(Activity.class).setup().get();
        AlbumDbManager.getInstance().startMomentHighlight(folder, db, AlbumState.source, false);
        Intent intent = shadowOf(folder).getNextStartedActivity();
        assertEquals(MomentHighlightActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MomentHighlightActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        // Runs pending main-looper work first, so label updates that were posted are in place
        // before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Opens the music picker from the settings, picks a row and confirms (or leaves by back). */
    private static void pickMusic(SlideshowSetting settings, int row, boolean confirm) {
        settings.findViewById(R.id.setting_music).performClick();
        Intent toPicker = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The picker must be started with 12 in its RESULT_CODE extra.
        assertEquals(12, toPicker.getIntExtra("RESULT_CODE", 0));
        MusicActivityNew picker = Robolectric.buildActivity(MusicActivityNew.class, toPicker).setup().get();
        ((RadioGroup) picker.findViewById(R.id.engine_music_group)).getChildAt(row).performClick();
        if (confirm) {
            picker.findViewById(R.id.engine_music_ok).performClick();
        } else {
            picker.onBackPressed();
        }
        // Hands the picker's result back to the settings whether it left by OK or by back, because
        // both paths are tested.
        shadowOf(settings).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void aFolderSlideshowHandsTheChosenPhotosToTheEditor() throws Exception {
        Gallery.reset();
        AlbumActivity gallery = Gallery.open();
        Gallery.row(gallery, "Camera").performClick();
        // Waits for the Camera folder to be open with its three photos listed.
        Gallery.waitFor(() -> gallery.currentFragment instanceof FolderFragment && Gallery.rows(gallery).size() == 3);
        // a photo only looked at is not played
        Gallery.waitFor(() -> {
            if (!(gallery.currentFragment instanceof ImageDetailFragment)) {
                Gallery.row(gallery, "c1.jpg").performClick();
            }
            return gallery.currentFragment instanceof ImageDetailFragment;
        });
        Gallery.idle(600);
        gallery.onBackPressed();
        Gallery.waitFor(() -> gallery.currentFragment instanceof FolderFragment && Gallery.rows(gallery).size() == 3);
        // play mode waits for the folder's clip database
        Gallery.waitFor(() -> shadowOf(gallery).clickMenuItem(R.id.play) && gallery.currentFragment.selectMode);
        // The photos are tapped as c3 then c2, and the clip array must keep that tap order rather
        // than the file order.
        Gallery.row(gallery, "c3.jpg").performClick();
        Gallery.row(gallery, "c2.jpg").performClick();
        // the start-up copies the bundled tracks on a thread of its own
        Gallery.waitFor(() -> new File(EditorPathUtil.getMusicPath()).list().length == 3);
        shadowOf(gallery).clickMenuItem(R.id.select_play);

        Intent toEditor = FavouritesMomentsTest.next(MomentHighlightActivity.class.getName());
        MediaDatabase chosen = (MediaDatabase) toEditor.getSerializableExtra("serializableImgData");
        assertEquals(2, chosen.getClipArray().size());
        assertEquals("c3.jpg", new File(chosen.getClipArray().get(0).path).getName());
        assertEquals("c2.jpg", new File(chosen.getClipArray().get(1).path).getName());
        // one of the bundled tracks, copied into the music folder at start-up
        SoundEntity theme = chosen.getSoundList().get(0);
        assertTrue(theme.isTheme);
        assertTrue(new File(theme.path).exists());
    }

    @Test
    public void durationAndMusicGoBackToTheEditor() throws Exception {
        MomentHighlightActivity editor = openEditor(twoPicturesAndAVideo());
        editor.findViewById(R.id.engine_settings).performClick();
        Intent toSettings = shadowOf(editor).getNextStartedActivityForResult().intent;
        SlideshowSetting settings = Robolectric.buildActivity(SlideshowSetting.class, toSettings).setup().get();
        // Before any change the duration label reads 3.0.
        assertEquals("3.0", text(settings, R.id.label_duration));

        settings.findViewById(R.id.setting_duration).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar_duration_batch)).setProgress(25);
        dialog.findViewById(R.id.bt_dialog_ok).performClick();
        assertEquals("2.5", text(settings, R.id.label_duration));

        pickMusic(settings, 1, true);
        assertEquals("Happy", text(settings, R.id.label_music));

        settings.findViewById(R.id.rl_back).performClick();
        // Leaving by the back button sets result code 14, which the test then forwards to the
        // editor.
        assertEquals(14, shadowOf(settings).getResultCode());
        shadowOf(editor).receiveResult(toSettings, 14, shadowOf(settings).getResultIntent());

        assertEquals("Happy", text(editor, R.id.engine_sound_label));
        LinearLayout clips = (LinearLayout) editor.findViewById(R.id.engine_clip_list);
        assertEquals("a.jpg  2.5 s", ((TextView) clips.getChildAt(0)).getText().toString());
        // Only the photos take the 2.5 s setting. The video keeps its 4.0 s metadata length.
        assertEquals("c.mp4  4.0 s", ((TextView) clips.getChildAt(2)).getText().toString());
        SoundEntity sound = (SoundEntity) shadowOf(settings).getResultIntent().getSerializableExtra("sound");
        // The sound end time covers the whole slideshow: 2500 + 2500 + 4000 = 9000 ms.
        assertEquals(2500 + 2500 + 4000, sound.gVideoEndTime);
        assertTrue(new File(sound.path).exists());
    }

    @Test
    public void noneClearsTheMusicAndBackFromThePickerKeepsThePickedTrack() throws Exception {
        MediaDatabase db = twoPicturesAndAVideo();
        // Gives the database existing music, so the settings open showing Memory.
        db.addClipAudio("Memory", "/music/music_memory.mp3", 0, 30000, 30000, true, 0, 10000, false, true);
        MomentHighlightActivity editor = openEditor(db);
        editor.findViewById(R.id.engine_settings).performClick();
        Intent toSettings = shadowOf(editor).getNextStartedActivityForResult().intent;
        SlideshowSetting settings = Robolectric.buildActivity(SlideshowSetting.class, toSettings).setup().get();
        assertEquals("Memory", text(settings, R.id.label_music));

        // a track picked, then the picker left by back: the settings still take it
        pickMusic(settings, 1, false);
        assertEquals("Happy", text(settings, R.id.label_music));

        // Row 0 of the picker is None, and confirming it clears the music.
        pickMusic(settings, 0, true);
        assertEquals("None", text(settings, R.id.label_music));
        // The system back press returns a result as well, and None must reach the editor's sound
        // label.
        settings.onBackPressed();
        shadowOf(editor).receiveResult(toSettings, 14, shadowOf(settings).getResultIntent());
        assertEquals("None", text(editor, R.id.engine_sound_label));
    }

    @Test
    public void theFifteenSecondModeSplitsWhatTheVideosLeave() throws Exception {
        MediaDatabase db = twoPicturesAndAVideo();
        // Batch type 1 is the fifteen-second mode. The settings are opened directly with the
        // database, without the editor.
        db.durationBatchType = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SlideshowSetting.class);
        intent.putExtra("serializableImgData", db);
        SlideshowSetting settings = Robolectric.buildActivity(SlideshowSetting.class, intent).setup().get();
        settings.findViewById(R.id.setting_duration).performClick();
        // OK is pressed without moving the bar, so only the mode decides the durations.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
        // (15000 - 4000) / 2
        assertEquals(5500, db.getClipArray().get(0).duration);
        assertEquals(4000, db.getClipArray().get(2).duration);

        // a video alone: nothing is left to split, and it keeps its length
        MediaDatabase video = twoPicturesAndAVideo();
        // Drops the two photos, leaving the video as the only clip.
        video.getClipArray().subList(0, 2).clear();
        video.durationBatchType = 1;
        // The same intent is reused with its serializableImgData extra replaced.
        intent.putExtra("serializableImgData", video);
        settings = Robolectric.buildActivity(SlideshowSetting.class, intent).setup().get();
        settings.findViewById(R.id.setting_duration).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
        assertEquals(4000, video.getClipArray().get(0).duration);
    }
}
