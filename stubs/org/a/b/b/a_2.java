// Stand-in for xUtils3's DensityUtil (obfuscated org.a.b.b.a_2): dp to px, handed on to
// org.xutils.common.util.DensityUtil (needs org.a.e_2.a_2.a(Application) first).
package org.a.b.b;

import org.xutils.common.util.DensityUtil;

public class a_2 {

    public static int a(float dp) {
        return DensityUtil.dip2px(dp);
    }
}
