package hl.productor.fxlib;

/**
 * Stand-in for the video editor engine's renderer (hl.productor.fxlib.FxEngine). The native
 * renderer and its GL context are not here, so there is nothing to free.
 */
public class FxEngine {
    /** Frees the renderer's resources after an export. */
    public static void release() {
    }
}
