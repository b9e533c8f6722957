package hl.productor.fxlib;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Stand-in for the engine's quad mesh (hl.productor.fxlib.Quad): a w x h rectangle centred on
 * the origin (2 x 2 covers the whole target) with texture coordinates 0..1, drawn with the bound
 * ShaderProgram.
 */
public class Quad {
    private final FloatBuffer vertices;

    public Quad(float w, float h) {
        float x = w / 2, y = h / 2;
        // x, y, u, v per corner, as a triangle strip
        float[] data = {
                -x, -y, 0f, 0f,
                x, -y, 1f, 0f,
                -x, y, 0f, 1f,
                x, y, 1f, 1f};
        vertices = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(data).position(0);
    }

    /** Draws with the program bound last; call between its bind() and unbind(). */
    public void draw() {
        ShaderProgram program = ShaderProgram.current;
        if (program == null) {
            return;
        }
        int position = ShaderProgram.POSITION;
        int texcoord = ShaderProgram.TEXCOORD;
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(position);
        vertices.position(2);
        GLES20.glVertexAttribPointer(texcoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(texcoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texcoord);
    }
}
