// Stand-in for xUtils3's ImageOptions and ImageOptions.Builder (obfuscated org.a.g.g and
// org.a.g.g.a_2): a holder of the org.xutils ImageOptions its builder makes.
package org.a.g;

import android.graphics.Bitmap;
import android.widget.ImageView;

import org.xutils.image.ImageOptions;

public class g {

    public final ImageOptions options;

    g(ImageOptions options) {
        this.options = options;
    }

    public static class a_2 {

        private final ImageOptions.Builder builder = new ImageOptions.Builder();

        public a_2 a(int width, int height) {
            builder.setSize(width, height);
            return this;
        }

        public a_2 a(ImageView.ScaleType scaleType) {
            builder.setImageScaleType(scaleType);
            return this;
        }

        public a_2 a(boolean crop) {
            builder.setCrop(crop);
            return this;
        }

        public a_2 c(boolean autoRotate) {
            builder.setAutoRotate(autoRotate);
            return this;
        }

        public a_2 a(Bitmap.Config config) {
            builder.setConfig(config);
            return this;
        }

        public a_2 a(int loadingDrawableId) {
            builder.setLoadingDrawableId(loadingDrawableId);
            return this;
        }

        public a_2 b(int failureDrawableId) {
            builder.setFailureDrawableId(failureDrawableId);
            return this;
        }

        public g b() {
            return new g(builder.build());
        }
    }
}
