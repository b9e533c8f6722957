/*
 * Drives AlbumActivity end to end under Robolectric. Each test opens the gallery through the
 * Gallery helpers, then works its views, back key or lifecycle. It then checks which fragment is
 * current, which folder rows are listed and which intents, dialogs, toasts or editor calls result.
 * setUp clears the helpers' static state first, so no test depends on an earlier one. The private
 * helpers rateDialog, export and assertRowSelected hold checks several tests repeat. The Editor
 * shadow records what the image editor is asked to show, and installStoreApp is public static, so
 * other test classes can call it.
 */
package com.obsavel.album.activity;

import static com.obsavel.album.activity.Gallery.idle;
import static com.obsavel.album.activity.Gallery.row;
import static com.obsavel.album.activity.Gallery.rows;
import static com.obsavel.album.activity.Gallery.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.view.View;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.TestMedia;
import com.obsavel.album.folder.FavouriteFragment;
import com.obsavel.album.folder.FolderFragment;
import com.obsavel.album.folder.FolderListFragment;
import com.obsavel.album.folder.MomentListFragment;
import com.obsavel.album.folder.SecondPageFragment;
import com.obsavel.album.folder.SettingsFragment;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.vo.MomentsInfo;
import com.obsavel.videoeditor.VideoEditorApplication;
import com.obsavel.videoeditor.activity.ShareResultActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;
import org.lasque.tusdk.impl.components.TuEditMultipleComponent;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test; Gallery.shell and the other static helper state outlive a single
        // test, so each test starts from this reset.
        Gallery.reset();
    }

    @Test
    public void acceptTheTermsAndReachTheFolderList() throws Exception {
        // setup() takes the splash through create, start and resume; the first child of its
        // content view is the layout whose first child must be the start button.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        Button start = (Button) content.getChildAt(0);
        assertEquals("START", start.getText().toString());
        // One click must do three things, checked in turn: store is_agreed_policy, finish the
        // splash and queue the start of AlbumActivity.
        start.performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("is_agreed_policy", false));
        assertTrue(splash.isFinishing());
        // The queued intent is reused to build the gallery, so it opens exactly as the splash
        // asked.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), next.getComponent().getClassName());

        // The media provider is registered before the gallery is built, so its first folder query
        // can see the sample files.
        TestMedia.registerProvider();
        AlbumActivity gallery = Robolectric.buildActivity(AlbumActivity.class, next).setup().get();
        // Folder loading ends asynchronously: idle(600) runs the posted start-up work, and waitFor
        // then holds until exactly three folders are listed.
        idle(600);
        waitFor(() -> rows(gallery).size() == 3);
        assertFalse(gallery.isFinishing());
        // camera first, then by count
        assertEquals("[Camera, Trips, Zoo]", rows(gallery).toString());
    }

    @Test
    public void startUpIsRefusedWhenNoStorageCanBeWritten() throws Exception {
        // the app's root folder cannot be made on either storage: a plain file holds its name
        new File(TestMedia.dir(""), "FlickMoment").createNewFile();
        // The same blocking file sits under the app's files directory, so the fallback location
        // fails as well and start-up has nowhere to create its root folder.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "FlickMoment").createNewFile();

        // Built without an intent, the gallery still runs its storage check; idle(600) gives that
        // check time to finish the activity before the assertion.
        AlbumActivity gallery = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        idle(600);

        assertTrue(gallery.isFinishing());
        // The toast uses a custom layout, so its text is read from tv_toast_content rather than
        // from a plain toast message.
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_content);
        assertEquals(gallery.getString(R.string.error_sd), toast.getText().toString());
    }

    @Test
    public void theDrawerSwitchesPages() throws Exception {
        // Each drawer row replaces currentFragment; the waits differ per page: favourites shows
        // its empty layout, moments gets a fixed 1000 ms, settings 100 ms.
        AlbumActivity gallery = Gallery.open();
        gallery.findViewById(R.id.favouriteView).performClick();
        waitFor(() -> gallery.findViewById(R.id.favourite_empty_layout).getVisibility() == View.VISIBLE);
        assertTrue(gallery.currentFragment instanceof FavouriteFragment);
        assertRowSelected(gallery, R.id.favouriteView, true);
        assertRowSelected(gallery, R.id.folderView, false);

        // Selection must move with the page: assertRowSelected checks the new row and, for
        // favourites, that the folder row was cleared.
        gallery.findViewById(R.id.momentsView).performClick();
        idle(1000);
        assertTrue(gallery.currentFragment instanceof SecondPageFragment);
        assertRowSelected(gallery, R.id.momentsView, true);

        gallery.findViewById(R.id.settingsView).performClick();
        idle(100);
        assertTrue(gallery.currentFragment instanceof SettingsFragment);

        // Coming back to folders reloads the list, hence the wait for three rows again.
        gallery.findViewById(R.id.folderView).performClick();
        waitFor(() -> rows(gallery).size() == 3);
        assertTrue(gallery.currentFragment instanceof FolderListFragment);
    }

    @Test
    public void backLeavesSelectionThenTheFolderThenTheApp() throws Exception {
        AlbumActivity gallery = Gallery.open();
        // A long press enters select mode with one folder chosen, so the title switches to the
        // count "1".
        row(gallery, "Trips").performLongClick();
        assertTrue(gallery.currentFragment.selectMode);
        assertEquals("1", Gallery.title(gallery).toString());

        // The first back only leaves select mode and restores the app name as title; the activity
        // stays open.
        gallery.onBackPressed();
        assertFalse(gallery.currentFragment.selectMode);
        assertEquals(gallery.getString(R.string.app_name), Gallery.title(gallery).toString());

        // A plain click now opens the folder: its grid loads two entries and the folder name
        // becomes the title.
        row(gallery, "Trips").performClick();
        idle(100);
        assertTrue(gallery.currentFragment instanceof FolderFragment);
        waitFor(() -> rows(gallery).size() == 2);
        assertEquals("Trips", Gallery.title(gallery).toString());

        // Back from a folder returns to the folder list and must not finish; only the back after
        // that ends the activity.
        gallery.onBackPressed();
        waitFor(() -> gallery.currentFragment instanceof FolderListFragment && rows(gallery).size() == 3);
        assertFalse(gallery.isFinishing());

        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    @Test
    public void rateUsOffersFeedbackMailOrTheStore() throws Exception {
        AlbumActivity gallery = Gallery.open();
        // OK in the rate dialog sends feedback: the chooser wraps a mailto intent with the report
        // subject.
        Dialog rate = rateDialog(gallery, R.id.rateUSView);
        rate.findViewById(R.id.bt_dialog_ok).performClick();
        Intent mail = FavouritesMomentsTest.next(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals(gallery.getString(R.string.email_report_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // rateDialog checked that cancel is labelled as the rate button; with no store package
        // installed it opens marketUrl in a browser through ACTION_VIEW.
        rateDialog(gallery, R.id.rateUSView).findViewById(R.id.bt_dialog_cancel).performClick();
        // no store app on this device: the Play page in a browser
        assertEquals(VideoEditorApplication.marketUrl, FavouritesMomentsTest.next(Intent.ACTION_VIEW).getDataString());

        // a store app without the activity the code names: the browser still
        installStoreApp();
        // After installStoreApp the intent must still name no component, so it is not bound to the
        // store package.
        rateDialog(gallery, R.id.rateUSView).findViewById(R.id.bt_dialog_cancel).performClick();
        Intent store = FavouritesMomentsTest.next(Intent.ACTION_VIEW);
        assertNull(store.getComponent());
        assertEquals(VideoEditorApplication.marketUrl, store.getDataString());
    }

    /** The Play store's package, installed without the activity the rate links name. */
    public static void installStoreApp() {
        // Only a package name is set, so the shadow package manager knows the package but no
        // activity inside it.
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
    }

    @Test
    public void anExportAsksForARatingUntilTheUserRates() throws Exception {
        // Rating once must stop the prompt: after tapping rate in the dialog an export raised, a
        // second export leaves the same dialog as the latest one.
        Gallery.open();
        export();
        // 0 tells rateDialog not to click, since the export already showed the dialog on the
        // gallery behind Gallery.shell.
        rateDialog(Gallery.shell.get(), 0).findViewById(R.id.bt_dialog_cancel).performClick();
        assertEquals(VideoEditorApplication.marketUrl, FavouritesMomentsTest.next(Intent.ACTION_VIEW).getDataString());

        Dialog rated = ShadowDialog.getLatestDialog();
        export();
        assertSame(rated, ShadowDialog.getLatestDialog());
    }

    /** An export ends on its result screen; back returns to the folder list. */
    private static void export() throws Exception {
        // The gallery is paused while ShareResultActivity is in front and resumed after back
        // leaves it; its reaction to the export comes on that resume, so the order matters.
        Gallery.shell.pause();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareResultActivity.class);
        // The result screen gets a video file written by TestMedia at Gallery.NOW as its path,
        // plus a shareChannel extra.
        intent.putExtra("path", TestMedia.video("Movies", "export.mp4", Gallery.NOW).getPath());
        intent.putExtra("shareChannel", 1);
        Robolectric.buildActivity(ShareResultActivity.class, intent).setup().get().onBackPressed();
        Gallery.shell.resume();
        idle(100);
    }

    /** The rate dialog, opened by a tap on that view (0: already open), its buttons relabelled. */
    private static Dialog rateDialog(AlbumActivity gallery, int tapped) {
        // A tapped id of 0 skips the click, for a dialog some other flow already opened.
        if (tapped != 0) {
            gallery.findViewById(tapped).performClick();
        }
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Message and cancel label are both checked, so a test clicking bt_dialog_cancel is known
        // to be clicking the rate button.
        assertEquals(gallery.getString(R.string.rate_please), ((TextView) rate.findViewById(R.id.tv_dialog_message)).getText().toString());
        assertEquals(gallery.getString(R.string.dialog_evaluate_ok), ((Button) rate.findViewById(R.id.bt_dialog_cancel)).getText().toString());
        return rate;
    }

    /** Stands between the gallery and the image-editing SDK's stand-in: records what it is given. */
    @Implements(value = TuEditMultipleComponent.class, isInAndroidSdk = false)
    public static class Editor {
        /**
         * Static so the test can read it after the activity's call; each showComponent overwrites
         * it, so it holds only the last image shown.
         */
        static ImageSqlInfo shown;
        /**
         * Robolectric injects the real component this shadow belongs to, which lets showComponent
         * read its private imageSqlInfo field by reflection.
         */
        @RealObject
        private TuEditMultipleComponent component;

        /**
         * Replaces showComponent: no editor screen is shown, the image info is only recorded for
         * the assertions.
         */
        @Implementation
        protected void showComponent() {
            shown = ReflectionHelpers.getField(component, "imageSqlInfo");
        }
    }

    /**
     * The shadow applies to this test alone; instrumentedPackages lets Robolectric shadow the SDK
     * package, which is outside the Android SDK.
     */
    @Test
    @Config(shadows = Editor.class, instrumentedPackages = "org.lasque.tusdk.impl.components")
    public void aSharedOrEditedPhotoGoesToTheImageEditor() throws Exception {
        // The EXIF orientation is set to a 90-degree rotation first; the editor must later receive
        // 90 as the photo's orientation.
        File photo = new File(TestMedia.dir("Pictures/Zoo"), "z1.jpg");
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        TestMedia.registerProvider();
        // The photo's media id is looked up by path, so the share intent carries a content URI as
        // another app's share would, not the file path.
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=?", new String[]{photo.getPath()}, null);
        row.moveToFirst();
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM,
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row.getLong(0)));
        row.close();
        AlbumActivity gallery = Gallery.start(send);
        assertEquals(photo.getPath(), Editor.shown.path);
        assertEquals(90, Editor.shown.orientation);

        // the gallery runs (single task): an edit request arrives as a new intent
        File other = new File(TestMedia.dir("DCIM/Camera"), "c1.jpg");
        // Gallery.shell delivers ACTION_EDIT with a file URI to the running gallery as a new
        // intent; the editor must get that file and the gallery must stay open.
        Gallery.shell.newIntent(new Intent(Intent.ACTION_EDIT).setDataAndType(Uri.fromFile(other), "image/jpeg"));
        assertEquals(other.getPath(), Editor.shown.path);
        assertFalse(gallery.isFinishing());
    }

    @Test
    public void aMomentOpensFromOutsideAndBackGoesToTheMoments() throws Exception {
        // Five camera photos whose EXIF times are a minute apart on one day make one moment of
        // five pictures.
        for (int i = 1; i <= 5; i++) {
            File f = TestMedia.jpeg("DCIM/Camera", "m" + i + ".jpg", Gallery.NOW);
            ExifInterface exif = new ExifInterface(f.getPath());
            exif.setAttribute(ExifInterface.TAG_DATETIME, "2024:05:01 10:0" + i + ":00");
            exif.saveAttributes();
        }
        AlbumActivity gallery = Gallery.open();
        gallery.findViewById(R.id.momentsView).performClick();
        // Moments are computed in the background; the test waits until the database manager holds
        // them and takes the first.
        waitFor(() -> AlbumDbManager.getInstance().getMoments() != null);
        MomentsInfo moment = AlbumDbManager.getInstance().getMoments().get(0);
        // Back from the moments page finishes the gallery, so the next start below is a fresh
        // activity.
        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());

        // e.g. a moment notification
        AlbumActivity opened = Gallery.start(new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class).putExtra("moment", moment));
        waitFor(() -> opened.currentFragment instanceof MomentListFragment
                && ((ViewGroup) opened.findViewById(R.id.momentListGridView)).getChildCount() == 5);
        // Back from a moment opened this way lands on the moments page with its drawer row
        // selected, not on the folders.
        opened.onBackPressed();
        assertTrue(opened.currentFragment instanceof SecondPageFragment);
        assertRowSelected(opened, R.id.momentsView, true);
        assertRowSelected(opened, R.id.folderView, false);
    }

    @Test
    public void aPageOpensFromOutside() throws Exception {
        // An index extra of 3 must open the favourites page at start-up and select its drawer row.
        AlbumActivity gallery = Gallery.start(new Intent(RuntimeEnvironment.getApplication(), AlbumActivity.class).putExtra("index", 3));
        assertTrue(gallery.currentFragment instanceof FavouriteFragment);
        assertRowSelected(gallery, R.id.favouriteView, true);
        assertRowSelected(gallery, R.id.folderView, false);

        // the user goes on to the folders: a later resume stays there
        gallery.findViewById(R.id.folderView).performClick();
        // A pause and resume must not re-apply the start intent's index: the folder page chosen
        // afterwards stays current and selected.
        Gallery.shell.pause().resume();
        idle(100);
        assertTrue(gallery.currentFragment instanceof FolderListFragment);
        assertRowSelected(gallery, R.id.folderView, true);
    }

    @Test
    public void theAppsOwnFolderAloneIsListed() throws Exception {
        // The three sample folders are emptied, so only the new folder holds media.
        for (String sample : new String[]{"DCIM/Camera", "Pictures/Trips", "Pictures/Zoo"}) {
            for (File f : TestMedia.dir(sample).listFiles()) {
                f.delete();
            }
        }
        // With 1Gallery as the only folder with a photo, it must be listed alone, both in the
        // default order and after sortFolders("name").
        TestMedia.jpeg("DCIM/1Gallery", "g1.jpg", Gallery.NOW);
        AlbumActivity gallery = Gallery.open();
        assertEquals("[1Gallery]", rows(gallery).toString());
        ((FolderListFragment) gallery.currentFragment).sortFolders("name");
        assertEquals("[1Gallery]", rows(gallery).toString());
    }

    /**
     * A drawer row shows its state twice: its second child's text colour equals menu_focus only
     * when selected, and its tag is "1" or "0"; both are checked so they cannot disagree.
     */
    private static void assertRowSelected(AlbumActivity gallery, int rowId, boolean selected) {
        LinearLayout row = (LinearLayout) gallery.findViewById(rowId);
        int focus = gallery.getResources().getColor(R.color.menu_focus);
        assertEquals(selected, ((TextView) row.getChildAt(1)).getCurrentTextColor() == focus);
        assertEquals(selected ? "1" : "0", row.getTag());
    }
}
