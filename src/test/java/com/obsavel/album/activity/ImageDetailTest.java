/*
 * Drives the full-screen pager, both as AlbumActivity's ImageDetailFragment and as the separate
 * ImageDetailActivity, through favouriting, deleting, renaming, sharing, editing and the video
 * trim round trip. setUp adds a fourth camera photo, a Clips folder with one video and a video in
 * Trips with registered metadata and a 64 px frame, then opens the gallery. openPager taps a
 * folder row, waits for its grid and taps an item until the pager shows. Assertions read the
 * action bar title, the pager adapter, the database, the files on disk and the started intents,
 * waiting wherever a worker does the job.
 */
package com.obsavel.album.activity;

import static com.obsavel.album.activity.Gallery.DAY;
import static com.obsavel.album.activity.Gallery.NOW;
import static com.obsavel.album.activity.Gallery.confirm;
import static com.obsavel.album.activity.Gallery.idle;
import static com.obsavel.album.activity.Gallery.row;
import static com.obsavel.album.activity.Gallery.rows;
import static com.obsavel.album.activity.Gallery.title;
import static com.obsavel.album.activity.Gallery.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.TestMedia;
import com.obsavel.album.common.AlbumState;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.db.AlbumImageManager;
import com.obsavel.album.folder.FolderFragment;
import com.obsavel.album.folder.ImageDetailFragment;
import com.obsavel.album.vo.ImageDetailInfo;
import com.obsavel.videoeditor.activity.ShareResultActivity;
import com.obsavel.videoeditor.activity.TrimActivity;
import com.obsavel.videoeditor.event.EventBus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** The full-screen pager (ImageDetailFragment, ImageDetailActivity) as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class ImageDetailTest {
    private AlbumActivity gallery;
    /**
     * The camera folder that file paths in these tests are built from.
     */
    private final File camera = TestMedia.dir("DCIM/Camera");

    @Before
    public void setUp() throws Exception {
        Gallery.reset();
        // a fourth camera photo, the newest: the grid shows c0, c2, c1, c3
        TestMedia.jpeg("DCIM/Camera", "c0.jpg", NOW - DAY);
        // Clips holds only this video, so its grid has one item.
        TestMedia.video("Movies/Clips", "v1.mp4", NOW - 5 * DAY);
        // a video among photos, the newest of its folder (its cover), with a frame 64 px wide
        File clip = TestMedia.video("Pictures/Trips", "t0.mp4", NOW - 59 * DAY);
        // The frame registered for this clip is 64 px wide, the width showsFrame checks for to
        // tell it from a placeholder.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "36");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1000000, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        gallery = Gallery.open();
    }

    @Test
    public void thePagerOpensAtTheTappedItemAndFollowsTheSwipe() throws Exception {
        // c2 is second in the grid (c0, c2, c1, c3), so the pager opens at index 1.
        openPager("Camera", 4, "c2.jpg");
        assertEquals(1, pager().getCurrentItem());
        // The title is the file name without its extension.
        assertEquals("c2", title(gallery).toString());
        // Not yet favourited, so the plain favourite icon shows.
        assertEquals(R.drawable.ic_favourite_photo, favouriteIcon());

        // Moving the pager to index 2 retitles it with that page's file, c1.
        pager().setCurrentItem(2);
        assertEquals("c1", title(gallery).toString());
    }

    @Test
    public void aPhotoIsFavouritedAndUnfavourited() throws Exception {
        openPager("Camera", 4, "c2.jpg");
        String path = new File(camera, "c2.jpg").getPath();
        // The favourite button writes a record with a positive favouriteTime and switches to the
        // other icon.
        click(R.id.favouriteView);
        assertEquals(R.drawable.ic_favourite_photo_e, favouriteIcon());
        ImageDetailInfo stored = AlbumDbManager.getInstance().findImageDetailByPath(path);
        assertNotNull(stored);
        assertTrue(stored.favouriteTime > 0);

        click(R.id.favouriteView);
        assertEquals(R.drawable.ic_favourite_photo, favouriteIcon());
        // Unfavouriting deletes the record outright rather than clearing its time.
        assertNull(AlbumDbManager.getInstance().findImageDetailByPath(path));
    }

    @Test
    public void deletingAPhotoShowsTheNextOne() throws Exception {
        openPager("Camera", 4, "c2.jpg");
        click(R.id.deleteView);
        confirm();
        // the worker shrinks the pager's list before the page is told (folderFlag): wait for the page
        waitFor(() -> AlbumState.folderFlag == 1 && pager().getAdapter().getCount() == 3);
        // With c2 gone the list is c0, c1, c3 and the index stays at 1, so the page now shows c1.
        assertEquals(1, pager().getCurrentItem());
        assertEquals("c1", title(gallery).toString());
        assertFalse(new File(camera, "c2.jpg").exists());
    }

    @Test
    public void deletingTheLastPhotoLeavesThePager() throws Exception {
        // Zoo has a single photo, so deleting it leaves nothing to page to.
        openPager("Zoo", 1, "z1.jpg");
        click(R.id.deleteView);
        confirm();
        // The content area goes back to the folder's grid.
        waitFor(() -> shown() instanceof FolderFragment);
        assertFalse(new File(TestMedia.dir("Pictures/Zoo"), "z1.jpg").exists());
    }

    @Test
    public void renameRefusesBadNamesThenRenamesFileAndTitle() throws Exception {
        openPager("Camera", 4, "c2.jpg");
        // A blank name is refused first.
        rename("   ");
        assertEquals(gallery.getString(R.string.info_enter_name), ShadowToast.getTextOfLatestToast());
        // A slash is refused with its own message.
        rename("a/b");
        assertEquals(gallery.getString(R.string.info_enter_alert1), ShadowToast.getTextOfLatestToast());
        // c3.jpg already exists in the folder, so the name is refused as taken.
        rename("c3");
        assertEquals(gallery.getString(R.string.info_enter_alert2), ShadowToast.getTextOfLatestToast());

        // A good name renames the file; the .jpg extension is kept and the title follows once the
        // rename lands.
        rename("holiday");
        waitFor(() -> "holiday".equals(title(gallery).toString()));
        assertTrue(new File(camera, "holiday.jpg").exists());
        assertFalse(new File(camera, "c2.jpg").exists());
        // The last toast is the success message.
        assertEquals(gallery.getString(R.string.info_enter_alert4), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingHandsTheFileToAChooser() throws Exception {
        openPager("Camera", 4, "c2.jpg");
        click(R.id.shareView);
        // A single item goes out as ACTION_SEND with one EXTRA_STREAM URI, unlike the grid's
        // SEND_MULTIPLE.
        Intent share = chosen(Intent.ACTION_SEND);
        assertEquals("image/*", share.getType());
        assertEquals(Uri.fromFile(new File(camera, "c2.jpg")), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setAsWallpaperHandsThePhotoToAChooser() throws Exception {
        openPager("Camera", 4, "c2.jpg");
        shadowOf(gallery).clickMenuItem(R.id.action_set_wallpaper);
        // The wallpaper item sends ACTION_ATTACH_DATA with the file as its data, not as a stream
        // extra.
        Intent attach = chosen(Intent.ACTION_ATTACH_DATA);
        assertEquals(Uri.fromFile(new File(camera, "c2.jpg")), attach.getData());
        assertEquals("image/*", attach.getType());
    }

    @Test
    public void anEditedPhotoReplacesThePagerAndIsSharedAndDeleted() throws Exception {
        openPager("Camera", 4, "c2.jpg");
        click(R.id.editcenter);
        // the editor stand-in hands back the photo itself
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.showEditFinishView).getVisibility());
        // While the edit result shows, the pager is hidden and the activity reports an image
        // saved.
        assertEquals(View.GONE, pager().getVisibility());
        assertTrue(gallery.isImageSaved());

        // Share and delete now act on the shown edit result, here c2.
        click(R.id.shareView);
        assertEquals(Uri.fromFile(new File(camera, "c2.jpg")),
                chosen(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM));
        click(R.id.deleteView);
        confirm();
        // Deleting it returns to the grid even though three other photos remain.
        waitFor(() -> shown() instanceof FolderFragment);
        assertFalse(new File(camera, "c2.jpg").exists());
    }

    @Test
    public void afterAnEditTheNextPageOpenedShowsTheTappedPhoto() throws Exception {
        openPager("Camera", 4, "c2.jpg");
        click(R.id.editcenter);
        // Back from the edit result returns to the grid.
        gallery.onBackPressed();
        waitFor(() -> shown() instanceof FolderFragment);
        showItem("c1.jpg");
        // Opening another item clears the edit result view: the pager shows again on c1, and share
        // acts on c1, not on the earlier edit.
        assertEquals(View.VISIBLE, pager().getVisibility());
        assertEquals(View.GONE, gallery.findViewById(R.id.showEditFinishView).getVisibility());
        assertEquals("c1", title(gallery).toString());
        click(R.id.shareView);
        assertEquals(Uri.fromFile(new File(camera, "c1.jpg")),
                chosen(Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void aVideoGoesToTrimAndTheResultComesBack() throws Exception {
        File clip = new File(TestMedia.dir("Movies/Clips"), "v1.mp4");
        // The registered width comes back as the first entry of the trim intent's video_size
        // array.
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        openPager("Clips", 1, "v1.mp4");
        // For a video, the edit button starts TrimActivity with the file's path, name and size.
        click(R.id.editcenter);

        Intent trim = FavouritesMomentsTest.next(TrimActivity.class.getName());
        assertEquals("trim", trim.getStringExtra("editor_type"));
        assertEquals(clip.getPath(), trim.getStringExtra("path"));
        assertEquals("v1.mp4", trim.getStringExtra("name"));
        assertEquals(640, trim.getIntArrayExtra("video_size")[0]);
        // the trim screen hands its result to the result screen, which tells the pager
        TrimActivity trimScreen = Robolectric.buildActivity(TrimActivity.class, trim).setup().get();
        trimScreen.findViewById(R.id.engine_trim_ok).performClick();
        Intent result = FavouritesMomentsTest.next(ShareResultActivity.class.getName());
        // Once the result screen is up, the gallery shows the finished view with a play icon and
        // reports a video saved.
        ShareResultActivity resultScreen = Robolectric.buildActivity(ShareResultActivity.class, result).setup().get();
        waitFor(() -> gallery.findViewById(R.id.showEditFinishView).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.iv_preview_play).getVisibility());
        assertTrue(gallery.isVideoSaved());
        // deleting the original there takes its page out of the pager (the only one: back to the grid)
        resultScreen.findViewById(R.id.img_video_old_delect).performClick();
        confirm();
        waitFor(() -> shown() instanceof FolderFragment);
        assertFalse(clip.exists());
        // The trimmed output named by the result intent's path survives the delete of the
        // original.
        assertTrue(new File(result.getStringExtra("path")).exists());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real decoding: a video is no bitmap
    public void aVideoAmongPhotosShowsItsFrameStaysAndGoesToTrim() throws Exception {
        File clip = new File(TestMedia.dir("Pictures/Trips"), "t0.mp4");
        // The Trips row's cover becomes the video's frame; it is polled because thumbnails load on
        // a worker.
        waitFor(() -> showsFrame(row(gallery, "Trips")));
        // Trips now holds the video and its two photos.
        openGrid("Trips", 3);
        waitFor(() -> showsFrame(row(gallery, "t0.mp4")));
        showItem("t0.mp4");
        // The video's pager page shows the frame too; page() finds that page by the path in its
        // picture's tag.
        waitFor(() -> showsFrame(page(clip)));

        click(R.id.editcenter);
        FavouritesMomentsTest.next(TrimActivity.class.getName());
        // Starting trim leaves the source clip in place.
        assertTrue(clip.exists());
    }

    @Test
    public void theDetailScreenFollowsTheSwipeKeepsFavouriteTimesAndShowsTheNextAfterADelete() throws Exception {
        // The same list the Camera grid shows, opened at position 0, so the pager's index 1 is c2.
        ArrayList<ImageDetailInfo> list = new ArrayList<ImageDetailInfo>(
                AlbumImageManager.getInstance().getFolderDetails(camera.getPath()));
        Intent intent = new Intent(gallery, ImageDetailActivity.class)
                .putExtra("isFromCamera", true).putExtra("position", 0).putParcelableArrayListExtra("imageList", list);
        ImageDetailActivity screen = Robolectric.buildActivity(ImageDetailActivity.class, intent).setup().get();
        // 1100 ms of looper time for the screen's start-up work before the pager is used.
        idle(1100);
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        assertEquals("c2", screen.getSupportActionBar().getTitle().toString());

        screen.findViewById(R.id.favouriteView).performClick();
        // The separate screen also records a favourite time.
        assertTrue(AlbumDbManager.getInstance().findImageDetailByPath(new File(camera, "c2.jpg").getPath()).favouriteTime > 0);

        screen.findViewById(R.id.deleteView).performClick();
        confirm();
        // Waits on the adapter count because the delete runs on a worker.
        waitFor(() -> pager.getAdapter().getCount() == 3);
        // The list is c0, c1, c3 with index 1 kept, so c1 is shown.
        assertEquals(1, pager.getCurrentItem());
        assertFalse(new File(camera, "c2.jpg").exists());

        // the trim result screen deletes the original of the shown page (c1): the page goes the same way
        EventBus.getInstance().post(17, null);
        // After the event, c1 is deleted and the pager drops to c0, c3, with index 1 now on c3.
        waitFor(() -> pager.getAdapter().getCount() == 2);
        assertEquals(1, pager.getCurrentItem());
        assertFalse(new File(camera, "c1.jpg").exists());
    }

    private void openPager(String folder, int count, String item) throws Exception {
        openGrid(folder, count);
        showItem(item);
    }

    private void openGrid(String folder, int count) throws Exception {
        row(gallery, folder).performClick();
        idle(100);
        // Waits for the count so every tile is bound before a tap by index.
        waitFor(() -> gallery.currentFragment instanceof FolderFragment && rows(gallery).size() == count);
    }

    private void showItem(String item) throws Exception {
        // a tap before the grid's clip list exists does nothing: tap until the pager opens
        waitFor(() -> {
            if (!(gallery.currentFragment instanceof ImageDetailFragment)) {
                // Tapped again on each poll for as long as the pager is not showing.
                row(gallery, item).performClick();
            }
            return gallery.currentFragment instanceof ImageDetailFragment;
        });
        // The pager's pages and toolbar settle before the test reads them.
        idle(600);
    }

    /** The row's or page's picture is the video's frame (64 px wide), not a placeholder. */
    private static boolean showsFrame(View view) {
        Drawable picture = ((ImageView) view.findViewById(R.id.picView)).getDrawable();
        return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap().getWidth() == 64;
    }

    /** The pager's page showing that file. */
    private View page(File file) {
        // Only pages the pager has already built are children, so a file whose page is not built
        // yet gives null.
        for (int i = 0; i < pager().getChildCount(); i++) {
            View page = pager().getChildAt(i);
            if (file.getPath().equals(((ImageDetailInfo) page.findViewById(R.id.picView).getTag()).path)) {
                return page;
            }
        }
        return null;
    }

    /** The page the content area shows. */
    private Fragment shown() {
        // Asks the fragment manager what fills contentView, rather than reading the activity's
        // currentFragment field.
        return gallery.getSupportFragmentManager().findFragmentById(R.id.contentView);
    }

    private ViewPager pager() {
        return (ViewPager) gallery.findViewById(R.id.viewPager);
    }

    private void click(int id) {
        gallery.findViewById(id).performClick();
        // Each click is followed by 50 ms of looper time to run the work it posts.
        idle(50);
    }

    private int favouriteIcon() {
        // The resource id the drawable was created from tells the plain icon from the favourited
        // one.
        return shadowOf(((ImageView) gallery.findViewById(R.id.favouriteIconView)).getDrawable()).getCreatedFromResId();
    }

    /** Details dialog, its rename button, the new name, OK. */
    private void rename(String name) {
        shadowOf(gallery).clickMenuItem(R.id.action_details);
        // The rename button opens a second dialog, which getLatestDialog now returns.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_rename).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.fileNameView)).setText(name);
        // The 50 ms idle runs what the OK button posts, so the toast or the rename can follow.
        dialog.findViewById(R.id.bt_dialog_ok).performClick();
        idle(50);
    }

    private Intent chosen(String action) throws Exception {
        // Waits through next() for the chooser, then checks the wrapped intent's action before
        // returning it.
        Intent chooser = FavouritesMomentsTest.next(Intent.ACTION_CHOOSER);
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, inner.getAction());
        return inner;
    }
}
