// Stand-in for xUtils3's x (obfuscated org.a.e_2): init (a_2.a), the database (a), the image
// binder (e) and the view injector (f). Init, database and image binding hand on to org.xutils
// 3.8.5, save that the binder hands xUtils only files that decode as bitmaps (xUtils deletes a
// file it cannot decode) and shows a video's frame itself, else the failure image; view injection
// reads this stand-in's own annotations (@org.a.h.a.a_2 layout, @org.a.h.a.c_2 view id) by
// reflection, since org.xutils reads only its own annotation types.
package org.a;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.obsavel.videoeditor.util.ThumbnailUtil;

import org.a.g.g;
import org.xutils.ex.DbException;
import org.xutils.x;

import java.lang.reflect.Field;

public class e_2 {

    private static final ImageBinder IMAGE_BINDER = new ImageBinder();
    private static final ViewInjector VIEW_INJECTOR = new ViewInjector();

    private static Application app;

    // x.getDb, in the databases folder of the Application last given to init: xUtils keeps the
    // first Application it was given and caches a database per name and folder, while under a test
    // runner each test has an Application (and folders) of its own.
    public static org.a.a_2 a(org.a.a_2.a_3 config) {
        if (app != null) {
            config.config.setDbDir(app.getDatabasePath(config.config.getDbName()).getParentFile());
        }
        try {
            return new org.a.a_2(x.getDb(config.config));
        } catch (DbException e) {
            throw new RuntimeException(e);
        }
    }

    // x.image
    public static ImageBinder e() {
        return IMAGE_BINDER;
    }

    // x.view
    public static ViewInjector f() {
        return VIEW_INJECTOR;
    }

    // x.Ext
    public static class a_2 {
        public static void a(Application application) {
            app = application;
            x.Ext.init(application);
        }
    }

    public static class ImageBinder {
        public void a(ImageView view, String path, g options) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            if (bounds.outWidth > 0) {
                x.image().bind(view, path, options.options);
                return;
            }
            Bitmap frame = ThumbnailUtil.getVideoThumbnail(path, 0);
            if (frame != null) {
                view.setImageBitmap(frame);
            } else {
                view.setImageDrawable(options.options.getFailureDrawable(view));
            }
        }
    }

    public static class ViewInjector {

        // Activity: content view from the class's layout annotation, then its annotated fields.
        public void a(Activity activity) {
            for (Class<?> c = activity.getClass(); isAppClass(c); c = c.getSuperclass()) {
                org.a.h.a.a_2 layout = c.getAnnotation(org.a.h.a.a_2.class);
                if (layout != null) {
                    activity.setContentView(layout.a());
                    break;
                }
            }
            inject(activity, activity.getWindow().getDecorView());
        }

        // Fragment or holder: annotated fields from the views under root.
        public void a(Object target, View root) {
            inject(target, root);
        }

        private static void inject(Object target, View root) {
            for (Class<?> c = target.getClass(); isAppClass(c); c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    org.a.h.a.c_2 viewId = field.getAnnotation(org.a.h.a.c_2.class);
                    if (viewId == null) {
                        continue;
                    }
                    View view = root.findViewById(viewId.a());
                    if (view == null) {
                        throw new RuntimeException("Invalid @c_2 for " + c.getSimpleName() + "." + field.getName());
                    }
                    try {
                        field.setAccessible(true);
                        field.set(target, view);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

        private static boolean isAppClass(Class<?> c) {
            if (c == null) {
                return false;
            }
            String name = c.getName();
            return !name.startsWith("java.") && !name.startsWith("javax.") && !name.startsWith("android.");
        }
    }
}
