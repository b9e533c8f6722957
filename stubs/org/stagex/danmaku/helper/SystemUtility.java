// Stand-in for the player library's SystemUtility (org.stagex.danmaku.helper): the video format
// check the editor makes before it opens a clip, answered from the file's own header, and the
// m:ss text of a duration.
package org.stagex.danmaku.helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class SystemUtility {

    /**
     * True when the probe found a picture (width and height above 0) and the file is in a
     * container the editor reads: MP4/3GP/M4V/MOV ("ftyp" box at byte 4), Matroska/WebM or AVI.
     */
    public static boolean isSupportVideoEnFormat(String path, int[] probe) {
        if (path == null || probe == null || probe.length < 2 || probe[0] <= 0 || probe[1] <= 0) {
            return false;
        }
        byte[] head = new byte[12];
        try (InputStream in = new FileInputStream(new File(path))) {
            int n = 0;
            while (n < head.length) {
                int r = in.read(head, n, head.length - n);
                if (r < 0) {
                    return false;
                }
                n += r;
            }
        } catch (IOException e) {
            return false;
        }
        String ascii = new String(head, StandardCharsets.ISO_8859_1);
        boolean isoMedia = ascii.startsWith("ftyp", 4);
        boolean matroska = (head[0] & 0xff) == 0x1a && (head[1] & 0xff) == 0x45
                && (head[2] & 0xff) == 0xdf && (head[3] & 0xff) == 0xa3;
        boolean avi = ascii.startsWith("RIFF") && ascii.startsWith("AVI ", 8);
        return isoMedia || matroska || avi;
    }

    // 65000 ms gives "01:05"
    public static String getTimeMinSecFormt(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
