package com.obsavel.album.activity;

import static com.obsavel.album.activity.Gallery.idle;
import static com.obsavel.album.activity.Gallery.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.TestMedia;
import com.obsavel.album.folder.FolderListFragment;
import com.obsavel.album.service.FileScanService;
import com.obsavel.album.vo.ImageDetailInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NewCaptureTest {

    @Before
    public void setUp() throws Exception {
        Gallery.reset();
    }

    @Test
    public void aNewCaptureShowsInTheHeaderAndAsTheOverlayWhoseTapOpensTheDetailScreen() throws Exception {
        AlbumActivity gallery = Gallery.open();
        FileScanService service = Robolectric.buildService(FileScanService.class).create().get();

        // the camera app saves a photo and the media scanner announces it
        File shot = TestMedia.jpeg("DCIM/Camera", "new.jpg", Color.WHITE, System.currentTimeMillis());
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        idle(100);

        View header = gallery.findViewById(R.id.new_media_layout);
        waitFor(() -> header.getVisibility() == View.VISIBLE);
        assertEquals("Camera", ((Button) gallery.findViewById(R.id.btn_from_folder)).getText().toString());
        waitFor(() -> Gallery.rows(gallery).size() == 3 && Gallery.row(gallery, "Camera") != null);

        WindowManager windows = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        List<View> overlays = ((ShadowWindowManagerImpl) shadowOf(windows)).getViews();
        View overlay = null;
        for (View view : overlays) {
            if (view.findViewById(R.id.float_layout) != null) {
                overlay = view;
            }
        }
        assertNotNull(overlay);
        overlay.performClick();

        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ImageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("isFromCamera", false));
        List<ImageDetailInfo> images = detail.getParcelableArrayListExtra("imageList");
        assertEquals(shot.getPath(), images.get(0).path);
    }
}
