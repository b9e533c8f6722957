package hl.productor.fxlib;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the engine's GLSL program (hl.productor.fxlib.ShaderProgram). An empty vertex
 * source takes the built-in one; the fragment source gets the engine's prelude: the input images
 * hl_images[0..3], the texture coordinate hlf_texcoord, the target size hl_target_size in pixels
 * and the time hl_time. Compiled on the first bind, when a GL context is current.
 */
public class ShaderProgram {
    static final int POSITION = 0;
    static final int TEXCOORD = 1;

    static final String DEFAULT_VERTEX = ""
            + "attribute vec2 hl_position;\n"
            + "attribute vec2 hl_texcoord;\n"
            + "varying vec2 hlf_texcoord;\n"
            + "void main(){\n"
            + "hlf_texcoord = hl_texcoord;\n"
            + "gl_Position = vec4(hl_position, 0.0, 1.0);\n"
            + "}\n";

    static final String FRAGMENT_PRELUDE = ""
            + "precision highp float;\n"
            + "uniform sampler2D hl_images[4];\n"
            + "uniform vec2 hl_target_size;\n"
            + "uniform float hl_time;\n"
            + "varying vec2 hlf_texcoord;\n";

    /** The program bound last (Quad draws with it). */
    static ShaderProgram current;
    /** Size in pixels of the target being rendered (set by BaseFilter.renderFrame). */
    static int targetWidth, targetHeight;

    final String vertexSource;
    final String fragmentSource;
    int program = 0;
    /** The image bound to each unit by setImage. */
    final Texture[] images = new Texture[4];
    float time;

    public ShaderProgram(String vertexSrc, String fragmentSrc) {
        vertexSource = vertexSrc == null || vertexSrc.length() == 0 ? DEFAULT_VERTEX : vertexSrc;
        fragmentSource = FRAGMENT_PRELUDE + fragmentSrc;
    }

    public void bind() {
        if (program == 0) {
            program = link();
        }
        GLES20.glUseProgram(program);
        current = this;
        GLES20.glUniform2f(uniform("hl_target_size"), targetWidth, targetHeight);
    }

    public void unbind() {
        GLES20.glUseProgram(0);
        current = null;
    }

    /** Sets each named uniform from its 1 to 4 values. */
    public void setUniforms(Map<String, float[]> uniforms) {
        if (uniforms == null) {
            return;
        }
        for (Map.Entry<String, float[]> e : uniforms.entrySet()) {
            int location = uniform(e.getKey());
            float[] v = e.getValue();
            switch (v.length) {
                case 1:
                    GLES20.glUniform1fv(location, 1, v, 0);
                    break;
                case 2:
                    GLES20.glUniform2fv(location, 1, v, 0);
                    break;
                case 3:
                    GLES20.glUniform3fv(location, 1, v, 0);
                    break;
                case 4:
                    GLES20.glUniform4fv(location, 1, v, 0);
                    break;
            }
        }
    }

    /** Location -1 (a shader without hl_time) is ignored by GL. */
    public void setTime(float t) {
        time = t;
        GLES20.glUniform1f(uniform("hl_time"), t);
    }

    /** Binds the texture to the unit and points hl_images[unit] at it. */
    public void setImage(int unit, Texture texture) {
        images[unit] = texture;
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture == null ? 0 : texture.id);
        GLES20.glUniform1i(uniform("hl_images[" + unit + "]"), unit);
    }

    private int uniform(String name) {
        return GLES20.glGetUniformLocation(program, name);
    }

    private int link() {
        int vs = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int p = GLES20.glCreateProgram();
        GLES20.glAttachShader(p, vs);
        GLES20.glAttachShader(p, fs);
        GLES20.glBindAttribLocation(p, POSITION, "hl_position");
        GLES20.glBindAttribLocation(p, TEXCOORD, "hl_texcoord");
        GLES20.glLinkProgram(p);
        int[] status = new int[1];
        GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("ShaderProgram", "link: " + GLES20.glGetProgramInfoLog(p));
        }
        return p;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            Log.e("ShaderProgram", "compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}
