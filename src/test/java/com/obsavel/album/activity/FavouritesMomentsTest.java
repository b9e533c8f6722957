/*
 * Drives the running gallery through its Favourites and Moments pages and checks what the screen,
 * the database and the started intents show. Every test starts from ten camera photos spread over
 * two days, with EXIF times a minute apart. The favourites tests then write three favourite
 * records straight into AlbumDbManager before opening the page, while the moments tests rely on
 * the app grouping the photos by their EXIF day. Waiting goes through Gallery.waitFor because the
 * pages load on workers and answer on the main looper, and next() drains the started intents until
 * the wanted one appears.
 */
package com.obsavel.album.activity;

import static com.obsavel.album.activity.Gallery.NOW;
import static com.obsavel.album.activity.Gallery.confirm;
import static com.obsavel.album.activity.Gallery.idle;
import static com.obsavel.album.activity.Gallery.title;
import static com.obsavel.album.activity.Gallery.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.albumpro.videoslide.galleryphoto.R;
import com.obsavel.album.TestMedia;
import com.obsavel.album.db.AlbumDbManager;
import com.obsavel.album.folder.FavouriteFragment;
import com.obsavel.album.folder.ImageDetailFragment;
import com.obsavel.album.folder.MomentListFragment;
import com.obsavel.album.folder.SecondPageFragment;
import com.obsavel.album.vo.ImageDetailInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xvideo.videoeditor.database.MediaDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Favourites (drawer Favourites) and moments (drawer Moments, one day) as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesMomentsTest {
    private AlbumActivity gallery;
    /**
     * The folder every test photo is written to; paths in assertions and database lookups are
     * built from it.
     */
    private final File camera = TestMedia.dir("DCIM/Camera");

    /** Five camera photos on 1 May 2024 (a1..a5) and five on 2 May 2024 (b1..b5), a minute apart. */
    @Before
    public void setUp() throws Exception {
        Gallery.reset();
        for (int i = 1; i <= 5; i++) {
            // Photo a_i gets an EXIF time on the first day at minute i and order i; b_i gets the
            // second day and order 10 + i. Every b file is therefore modified later than every a
            // file, for example a5 at NOW - 3600000 + 5000 and b1 at NOW - 3600000 + 11000.
            photo("a" + i, "2024:05:01 10:0" + i + ":00", i);
            photo("b" + i, "2024:05:02 18:0" + i + ":00", 10 + i);
        }
        // Opened only after the photos exist, so the activity starts with them already on disk.
        gallery = Gallery.open();
    }

    @Test
    public void anEmptyFavouritesPageSaysSo() throws Exception {
        // No favourites are stored in this test, so the page must fall into its empty state.
        drawer(R.id.favouriteView);
        assertTrue(gallery.currentFragment instanceof FavouriteFragment);
        // the stored favourites are read on a worker
        waitFor(() -> gallery.findViewById(R.id.favourite_empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.favourite_empty_layout).getVisibility());
        assertEquals(gallery.getString(R.string.fm_favourite_empty_description),
                ((TextView) gallery.findViewById(R.id.tv_favourite_empty_description)).getText().toString());
    }

    @Test
    public void favouritesAreListedNewestFirstSharedAndSelectedAll() throws Exception {
        // openFavourites stores a3, a1 and b2 with rising favouriteTime, so the newest favourite,
        // b2 at NOW + 2000, comes first and the first one stored, a3 at NOW, comes last.
        openFavourites();
        assertEquals("[b2.jpg, a1.jpg, a3.jpg]", tiles(R.id.recycler).toString());

        // The share item switches the page into choosing mode, where each tap toggles one tile.
        shadowOf(gallery).clickMenuItem(R.id.action_share);
        tile(R.id.recycler, "a1.jpg").performClick();
        tile(R.id.recycler, "b2.jpg").performClick();
        shadowOf(gallery).clickMenuItem(R.id.share);
        // The shared list holds a1 before b2 although b2 is shown first on the page.
        assertEquals(Arrays.asList(uri("a1.jpg"), uri("b2.jpg")), shared());

        // Select all counts every favourite, so the title, which shows the number chosen, reads 3.
        shadowOf(gallery).clickMenuItem(R.id.select_all);
        assertEquals("3", title(gallery).toString());
    }

    @Test
    public void aFavouriteIsRemovedAfterTheConfirmDialog() throws Exception {
        openFavourites();
        // Remove mode, one tap on a1, then delete; nothing changes until confirm() presses OK in
        // the dialog.
        shadowOf(gallery).clickMenuItem(R.id.action_remove);
        tile(R.id.recycler, "a1.jpg").performClick();
        shadowOf(gallery).clickMenuItem(R.id.delete);
        confirm();
        assertEquals("[b2.jpg, a3.jpg]", tiles(R.id.recycler).toString());
        // Removing a favourite drops only its database record: the lookup gives null while the
        // file on disk stays.
        assertNull(AlbumDbManager.getInstance().findImageDetailByPath(new File(camera, "a1.jpg").getPath()));
        assertTrue(new File(camera, "a1.jpg").exists());
    }

    @Test
    public void chosenFavouritesPlayAsASlideshow() throws Exception {
        openFavourites();
        // Play mode chooses tiles, and select_play then hands the chosen photos to
        // MomentHighlightActivity as a MediaDatabase in the serializableImgData extra.
        shadowOf(gallery).clickMenuItem(R.id.play);
        tile(R.id.recycler, "a1.jpg").performClick();
        tile(R.id.recycler, "a3.jpg").performClick();
        shadowOf(gallery).clickMenuItem(R.id.select_play);
        MediaDatabase clips = (MediaDatabase) started().getSerializableExtra("serializableImgData");
        assertEquals(2, clips.getClipArray().size());
        // The first clip carries the full path of a1.
        assertEquals(new File(camera, "a1.jpg").getPath(), clips.getClipArray().get(0).path);
    }

    @Test
    public void unfavouritingInTheFavouritesPagerDropsThePage() throws Exception {
        openFavourites();
        // tapped until the thumbnail is there to carry into the pager
        waitFor(() -> {
            if (!(gallery.currentFragment instanceof ImageDetailFragment)) {
                tile(R.id.recycler, "a1.jpg").performClick();
            }
            return gallery.currentFragment instanceof ImageDetailFragment;
        });
        // Lets the pager settle and load its pages before its buttons are used.
        idle(600);
        // Searched inside contentView because the drawer row has the same id; a plain findViewById
        // would tap the drawer's Favourites row instead of the pager's favourite button.
        gallery.findViewById(R.id.contentView).findViewById(R.id.favouriteView).performClick();
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        // The favourites were b2, a1, a3 with a1 at index 1. Once a1 is unfavourited its page is
        // gone and index 1 holds a3, which the title now names.
        assertEquals("a3", title(gallery).toString());
    }

    @Test
    public void momentsAreListedByDayAndATapOpensTheDay() throws Exception {
        drawer(R.id.momentsView);
        assertTrue(gallery.currentFragment instanceof SecondPageFragment);
        // One row per day with photos, so the two EXIF days give exactly two rows.
        waitFor(() -> list(R.id.momentsRecycler).getChildCount() == 2);
        // The later day is listed first.
        assertEquals("Thursday May.02.2024", day(list(R.id.momentsRecycler).getChildAt(0)));
        assertEquals("Wednesday May.01.2024", day(list(R.id.momentsRecycler).getChildAt(1)));
        // the placeholder gives way to a cover from that day
        ImageView cover = (ImageView) list(R.id.momentsRecycler).getChildAt(0).findViewById(R.id.picView);
        waitFor(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.default_back);
        // the row's play button plays that day
        list(R.id.momentsRecycler).getChildAt(0).findViewById(R.id.playView).performClick();
        // Row 0 is the later day, so its play button hands all five b photos to the slideshow.
        assertEquals(5, ((MediaDatabase) started().getSerializableExtra("serializableImgData")).getClipArray().size());

        // Tapping the earlier day's row opens its grid, whose header repeats that row's weekday
        // and date.
        list(R.id.momentsRecycler).getChildAt(1).performClick();
        waitFor(() -> gallery.currentFragment instanceof MomentListFragment && tiles(R.id.momentListGridView).size() == 5);
        assertEquals("Wednesday May.01.2024", day(gallery.findViewById(R.id.contentView)));
    }

    @Test
    public void aDaysPhotosAreSelectedSharedRemovedAndPlayed() throws Exception {
        drawer(R.id.momentsView);
        waitFor(() -> list(R.id.momentsRecycler).getChildCount() == 2);
        list(R.id.momentsRecycler).getChildAt(1).performClick();
        waitFor(() -> gallery.currentFragment instanceof MomentListFragment && tiles(R.id.momentListGridView).size() == 5);

        // A long click both enters choosing mode and chooses a2; the plain click on a4 adds a
        // second, so the title counts 2.
        tile(R.id.momentListGridView, "a2.jpg").performLongClick();
        tile(R.id.momentListGridView, "a4.jpg").performClick();
        assertEquals("2", title(gallery).toString());
        shadowOf(gallery).clickMenuItem(R.id.share);
        assertEquals(Arrays.asList(uri("a2.jpg"), uri("a4.jpg")), shared());
        // Delete acts on the same two chosen photos after sharing; after the confirm, both the
        // grid and the day's database query hold the three that are left.
        shadowOf(gallery).clickMenuItem(R.id.delete);
        confirm();
        assertEquals(3, tiles(R.id.momentListGridView).size());
        assertEquals(3, AlbumDbManager.getInstance().getImagesByDate("2024-05-01").size());

        // The highlight play button plays the whole remaining day, so there are three clips.
        gallery.findViewById(R.id.bt_video_highlight_play).performClick();
        MediaDatabase clips = (MediaDatabase) started().getSerializableExtra("serializableImgData");
        assertEquals(3, clips.getClipArray().size());
    }

    /**
     * Writes a camera JPEG coloured by order and stamps its EXIF time. It then sets the modified
     * time to NOW minus an hour plus order seconds, so higher orders are newer. The time is set
     * after saveAttributes, which writes the file again.
     */
    private void photo(String name, String taken, int order) throws Exception {
        File f = TestMedia.jpeg("DCIM/Camera", name + ".jpg", Color.rgb(20 * order, 80, 0), NOW);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, taken);
        exif.saveAttributes();
        f.setLastModified(NOW - 3600000L + order * 1000);
    }

    /** a3 favourited first, then a1, then b2; the drawer's Favourites page. */
    private void openFavourites() throws Exception {
        // Stored in this order, so favouriteTime rises from a3 (NOW) through a1 (NOW + 1000) to b2
        // (NOW + 2000).
        String[] names = {"a3", "a1", "b2"};
        for (int i = 0; i < names.length; i++) {
            ImageDetailInfo info = new ImageDetailInfo();
            info.path = new File(camera, names[i] + ".jpg").getPath();
            info.type = 1;
            info.imageType = 2;
            // This time orders the page, not the photos' own dates.
            info.favouriteTime = NOW + i * 1000;
            AlbumDbManager.getInstance().saveImageDetail(info);
        }
        drawer(R.id.favouriteView);
        // The records are read on a worker, so the page is polled until all three tiles are bound.
        waitFor(() -> tiles(R.id.recycler).size() == 3);
        idle(100);
    }

    private void drawer(int row) {
        // The short idle runs the fragment change that the drawer tap posts.
        gallery.findViewById(row).performClick();
        idle(100);
    }

    private RecyclerView list(int id) {
        return Gallery.list(gallery, id);
    }

    /** File names of a grid's tiles. */
    private List<String> tiles(int id) {
        // Built on Gallery.list, which lays the list out on a 4000 px tall area, so every tile is
        // a child and the indices match the children.
        RecyclerView list = list(id);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each tile carries its ImageDetailInfo as the tag of its time view, and the name is
            // taken from that path.
            Object tag = list.getChildAt(i).findViewById(R.id.timeView).getTag();
            names.add(new File(((ImageDetailInfo) tag).path).getName());
        }
        return names;
    }

    private View tile(int id, String name) {
        // A name not on screen gives index -1, for which getChildAt returns null, so the caller's
        // click fails at once.
        return list(id).getChildAt(tiles(id).indexOf(name));
    }

    private static String day(View row) {
        // Weekday and date text joined by one space, the form the assertions compare against.
        return ((TextView) row.findViewById(R.id.weekView)).getText() + " "
                + ((TextView) row.findViewById(R.id.dateView)).getText();
    }

    private Uri uri(String name) {
        return Uri.fromFile(new File(camera, name));
    }

    private List<Uri> shared() throws Exception {
        // Sharing goes through a chooser; the real share intent is the one inside its
        // EXTRA_INTENT.
        Intent chooser = next(Intent.ACTION_CHOOSER);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        return share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    /** The slideshow editor started (from a worker thread). */
    private Intent started() throws Exception {
        // Matched by component class name, since this activity is started by class, not by action.
        return next(MomentHighlightActivity.class.getName());
    }

    /** The next started activity of that action or class (the first-launch guide may come first). */
    static Intent next(String actionOrClass) throws Exception {
        // A one-element array because the lambda can only read effectively final locals; it
        // carries the match out of waitFor.
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            // Each call takes the intent off the shadow's queue, so intents that do not match,
            // such as an earlier guide screen, are thrown away and the next poll looks at the one
            // after.
            Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent matches by its action or by its component's class name; with no match,
            // found stays empty and polling goes on until waitFor fails.
            if (i != null && (actionOrClass.equals(i.getAction())
                    || i.getComponent() != null && actionOrClass.equals(i.getComponent().getClassName()))) {
                found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
