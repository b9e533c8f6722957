// Stand-in for the image binding of the xUtils3 build the app was made with (x.image().bind):
// a local file that decodes as a bitmap is handed on to org.xutils 3.8.5's x.image().bind; a
// video shows its own frame, else the failure image. The served xUtils deletes a file it cannot
// decode (ImageLoader.prepare), so it is given no other file.
package localimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.obsavel.videoeditor.util.ThumbnailUtil;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class LocalImageBinder {

    public static void bind(ImageView view, String path, ImageOptions options) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth > 0) {
            x.image().bind(view, path, options);
            return;
        }
        Bitmap frame = ThumbnailUtil.getVideoThumbnail(path, 0);
        if (frame != null) {
            view.setImageBitmap(frame);
        } else {
            view.setImageDrawable(options.getFailureDrawable(view));
        }
    }
}
