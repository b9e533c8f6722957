package hl.productor.fxlib;

/**
 * Stand-in for the video editor engine's render settings (hl.productor.fxlib.FxConfig): the
 * process-wide switches the app sets before the renderer builds a slideshow.
 */
public class FxConfig {
    /** An export is running; the result screen clears it. */
    public static boolean exportActive = false;
    /** Background of the frame around a clip: 1 white, 2 black, 3 black with blur. */
    public static int backgroundMode = 2;
    public static int backgroundColor = 0xFF000000;
    public static boolean backgroundBlur = false;
    /** The device can blur the background (mode 3). */
    public static boolean blurSupported = false;
    /** Clips fill the frame (cropped) instead of fitting inside it. */
    public static boolean fillClipMode = false;
    /** The output keeps the computed fixed size. */
    public static boolean fixedSizeMode = false;
}
