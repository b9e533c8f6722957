package com.obsavel.album.activity;

import static com.obsavel.album.activity.Gallery.idle;
import static com.obsavel.album.activity.Gallery.row;
import static com.obsavel.album.activity.Gallery.rows;
import static com.obsavel.album.activity.Gallery.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import com.obsavel.album.folder.SecondPageFragment;
import com.obsavel.album.folder.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlbumActivityTest {

    @Before
    public void setUp() throws Exception {
        Gallery.reset();
    }

    @Test
    public void acceptTheTermsAndReachTheFolderList() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        Button start = (Button) content.getChildAt(0);
        assertEquals("START", start.getText().toString());
        start.performClick();

        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getBoolean("is_agreed_policy", false));
        assertTrue(splash.isFinishing());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AlbumActivity.class.getName(), next.getComponent().getClassName());

        TestMedia.registerProvider();
        AlbumActivity gallery = Robolectric.buildActivity(AlbumActivity.class, next).setup().get();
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
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "FlickMoment").createNewFile();

        AlbumActivity gallery = Robolectric.buildActivity(AlbumActivity.class).setup().get();
        idle(600);

        assertTrue(gallery.isFinishing());
        TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tv_toast_content);
        assertEquals(gallery.getString(R.string.error_sd), toast.getText().toString());
    }

    @Test
    public void theDrawerSwitchesPages() throws Exception {
        AlbumActivity gallery = Gallery.open();
        gallery.findViewById(R.id.favouriteView).performClick();
        waitFor(() -> gallery.findViewById(R.id.favourite_empty_layout).getVisibility() == View.VISIBLE);
        assertTrue(gallery.currentFragment instanceof FavouriteFragment);
        assertRowSelected(gallery, R.id.favouriteView, true);
        assertRowSelected(gallery, R.id.folderView, false);

        gallery.findViewById(R.id.momentsView).performClick();
        idle(1000);
        assertTrue(gallery.currentFragment instanceof SecondPageFragment);
        assertRowSelected(gallery, R.id.momentsView, true);

        gallery.findViewById(R.id.settingsView).performClick();
        idle(100);
        assertTrue(gallery.currentFragment instanceof SettingsFragment);

        gallery.findViewById(R.id.folderView).performClick();
        waitFor(() -> rows(gallery).size() == 3);
        assertTrue(gallery.currentFragment instanceof FolderListFragment);
    }

    @Test
    public void backLeavesSelectionThenTheFolderThenTheApp() throws Exception {
        AlbumActivity gallery = Gallery.open();
        row(gallery, "Trips").performLongClick();
        assertTrue(gallery.currentFragment.selectMode);
        assertEquals("1", Gallery.title(gallery).toString());

        gallery.onBackPressed();
        assertFalse(gallery.currentFragment.selectMode);
        assertEquals(gallery.getString(R.string.app_name), Gallery.title(gallery).toString());

        row(gallery, "Trips").performClick();
        idle(100);
        assertTrue(gallery.currentFragment instanceof FolderFragment);
        waitFor(() -> rows(gallery).size() == 2);
        assertEquals("Trips", Gallery.title(gallery).toString());

        gallery.onBackPressed();
        waitFor(() -> gallery.currentFragment instanceof FolderListFragment && rows(gallery).size() == 3);
        assertFalse(gallery.isFinishing());

        gallery.onBackPressed();
        assertTrue(gallery.isFinishing());
    }

    private static void assertRowSelected(AlbumActivity gallery, int rowId, boolean selected) {
        LinearLayout row = (LinearLayout) gallery.findViewById(rowId);
        int focus = gallery.getResources().getColor(R.color.menu_focus);
        assertEquals(selected, ((TextView) row.getChildAt(1)).getCurrentTextColor() == focus);
        assertEquals(selected ? "1" : "0", row.getTag());
    }
}
