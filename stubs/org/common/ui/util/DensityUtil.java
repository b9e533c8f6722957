// Stand-in for a UI library's DensityUtil (org.common.ui.util): dp to px with the display density.
package org.common.ui.util;

import android.content.res.Resources;

public class DensityUtil {

    public static int dpToPx(float dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
