// Stand-in for TuSDK's component result (org.lasque.tusdk.core.TuSdkResult): the image a
// component hands back.
package org.lasque.tusdk.core;

import org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo;

public class TuSdkResult {

    public ImageSqlInfo imageSqlInfo;
}
