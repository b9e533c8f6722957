// Stand-in for TuSDK's image record (org.lasque.tusdk.core.utils.sqllite.ImageSqlInfo): an image
// file and its EXIF orientation.
package org.lasque.tusdk.core.utils.sqllite;

public class ImageSqlInfo {

    public String path;

    public int orientation;
}
