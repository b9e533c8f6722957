package hl.productor.fxlib;

import android.opengl.GLES20;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the engine's effect base class (hl.productor.fxlib.BaseFilter). The engine calls
 * renderFrame for each frame; a filter draws its inputs with its own program in render.
 */
public abstract class BaseFilter {
    /** Blend mode of the filter's output; 0 replaces the target. */
    protected int mode = 0;
    /** Uniforms handed to the program each frame (name to 1..4 floats). */
    protected Map<String, float[]> uniforms = new HashMap<String, float[]>();
    /** The frame's input images; [0] is the clip. */
    protected Texture[] inputImages = new Texture[0];

    /** Draws the frame at the given time (seconds) into the bound target. */
    protected abstract void render(float starttime);

    /** A named uniform from comma-separated numbers, e.g. ("strength", "0.5"). */
    public void setParameters(String name, String value) {
        String[] parts = value.split(",");
        float[] v = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            v[i] = Float.parseFloat(parts[i].trim());
        }
        uniforms.put(name, v);
    }

    /** Renders one frame of width x height pixels from the inputs into the bound target. */
    public void renderFrame(Texture[] inputs, int width, int height, float time) {
        ShaderProgram.targetWidth = width;
        ShaderProgram.targetHeight = height;
        GLES20.glViewport(0, 0, width, height);
        inputImages = inputs;
        render(time);
    }
}
