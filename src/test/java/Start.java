/*
 * Drives the app through its screens under Robolectric. start() prepares the media, opens the
 * launcher activity with open(), then keeps taking the next intent that was started and opening
 * it, printing and saving each screen with show(). open() idles the main looper until the visible
 * lists stop growing; items() and texts() walk the view tree to collect row texts, and find()
 * locates a button by its label. The server is stopped in finally even when a screen fails.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obsavel.album.TestMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalHttpServer;

/**
 * The start example (README): plays Android's part and no more. Fills the emulated external
 * storage with media (the files of -Dmedia=DIR, else a few generated JPEGs), registers the media
 * provider stand-in, starts the server stand-in, launches the launcher activity of the manifest,
 * presses START, follows each started activity, prints each screen's title and list and saves a
 * PNG of it under target/screens/. Surefire does not pick this class up by itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        fillStorage();
        TestMedia.registerProvider();
        // The served folder starts empty, and nothing in this class writes to it.
        File served = Files.createTempDirectory("served").toFile();
        LocalHttpServer server = TestMedia.startServer(served);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Resolved through the package manager, so whichever activity the manifest marks as
            // launcher is opened; a manifest without one leaves launcher null and the next line
            // throws.
            ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
            Activity activity = open(launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
            // Counts screens from 1; the number also prefixes each PNG name, e.g.
            // 01-SomeActivity.png.
            int screen = 1;
            show(activity, screen++);
            // Matched on the exact button text; without a START button no press happens, and the
            // loop below follows only what start-up launched by itself.
            View startButton = find(activity.getWindow().getDecorView(), "START");
            if (startButton != null) {
                System.out.println("press START");
                startButton.performClick();
            }
            Intent next;
            // Each pass takes one started intent and replaces activity with the one it opens; the
            // loop ends when no intent is left.
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                // An implicit intent names no class to build, so it is only printed.
                if (next.getComponent() == null) {
                    System.out.println("started outside the app: " + next);
                    continue;
                }
                activity = open(next);
                show(activity, screen++);
            }
        } finally {
            server.stop();
        }
    }

    private static void fillStorage() throws IOException {
        // Marks the emulated storage mounted, so code that checks the storage state finds it
        // usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String media = System.getProperty("media");
        File root = Environment.getExternalStorageDirectory();
        if (media != null) {
            File dir = new File(media);
            // -Dmedia=DIR is copied as Pictures/<DIR's name> with its subfolders and file times;
            // no sample JPEGs are added then.
            copyTree(dir, new File(root, "Pictures/" + dir.getName()));
            return;
        }
        long now = System.currentTimeMillis();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA};
        for (int i = 0; i < 3; i++) {
            // Three camera shots an hour apart: IMG_000 now, IMG_001 one hour ago, IMG_002 two
            // hours ago, each in its own colour.
            TestMedia.jpeg("DCIM/Camera", "IMG_00" + i + ".jpg", colors[i], now - i * 3600000L);
        }
        // The Holiday images are one and two days old (86400000 ms a day).
        TestMedia.jpeg("Pictures/Holiday", "beach.jpg", colors[3], now - 86400000L);
        TestMedia.jpeg("Pictures/Holiday", "hills.jpg", colors[4], now - 2 * 86400000L);
    }

    private static void copyTree(File from, File to) throws IOException {
        File[] files = from.listFiles();
        // A missing or unreadable source gives null and copies nothing, not even the target
        // folder.
        if (files == null) {
            return;
        }
        to.mkdirs();
        for (File f : files) {
            if (f.isDirectory()) {
                copyTree(f, new File(to, f.getName()));
                continue;
            }
            InputStream in = new FileInputStream(f);
            OutputStream out = new FileOutputStream(new File(to, f.getName()));
            try {
                byte[] buf = new byte[8192];
                int n;
                // Copies in chunks of up to 8192 bytes until read() reports end of stream with -1.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            // The time is set after the streams are closed, because writing would change it; the
            // copies keep the source's dates.
            new File(to, f.getName()).setLastModified(f.lastModified());
        }
    }

    private static Activity open(Intent intent) throws Exception {
        // The class is loaded by the intent's component name; asSubclass throws ClassCastException
        // if it isn't an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the screen is attached
        // and laid out before polling starts.
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // let start-up work, scans and loads finish: a list that stops growing is done
        int last = -1;
        // Up to 50 rounds, each advancing the main looper by 200 ms and sleeping 50 ms of real
        // time so background threads can post results. The first seven rounds always run (i > 5
        // first holds at 6); after that two equal row counts in a row end the wait, e.g. counts …,
        // 12, 12 stop at the second 12.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(50);
            int count = items(activity.getWindow().getDecorView()).size();
            if (i > 5 && count == last) {
                break;
            }
            last = count;
        }
        return activity;
    }

    private static void show(Activity activity, int screen) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // An AppCompat action bar holds the shown title; plain activities fall back to getTitle().
        CharSequence title = activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null
                ? ((AppCompatActivity) activity).getSupportActionBar().getTitle() : activity.getTitle();
        System.out.println("== screen " + screen + ": " + activity.getClass().getSimpleName() + " \"" + title + "\""
                + (activity.isFinishing() ? " (finishing)" : ""));
        for (String item : items(decor)) {
            System.out.println("   - " + item);
        }
        // Measured exactly at the window's size when it has one, else at 480x800, so the bitmap
        // has a fixed size even if the decor view was never laid out.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth() > 0 ? decor.getWidth() : 480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.getHeight() > 0 ? decor.getHeight() : 800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(decor.getMeasuredWidth(), decor.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode makes this draw real pixels.
        decor.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("user.dir"), "target/screens");
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", screen, activity.getClass().getSimpleName()));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality argument.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        Files.write(png.toPath(), bytes.toByteArray());
        System.out.println("   saved " + png.getPath());
    }

    /** The texts of each row of every list on screen. */
    private static List<String> items(View view) {
        List<String> items = new ArrayList<String>();
        // Each attached child of a RecyclerView is one row, so only rows laid out on screen are
        // counted, not the whole adapter; rows are not searched further for nested lists.
        if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            for (int i = 0; i < list.getChildCount(); i++) {
                items.add(texts(list.getChildAt(i)).trim());
            }
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                items.addAll(items(((ViewGroup) view).getChildAt(i)));
            }
        }
        return items;
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            // Each visible TextView, buttons included, adds its text and a space, e.g. "beach.jpg
            // " + "2 MB ", which items() trims to "beach.jpg 2 MB".
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + " " : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    private static View find(View view, String text) {
        // Compares exactly and case-sensitively with getText(), the text as set, before any
        // all-caps display transform.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first; the first match in child order wins.
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
