/*
 * Remaps the input image's colours through three helper textures. The constructor marks all three
 * helper uploads as pending. On each call while any upload is pending, render() retries the
 * uploads from the three bitmaps. It then binds the shader, sets uniforms, time and image slots 0
 * to 3, and draws a quad. In the shader, the slot-1 texture picks a column of the slot-2 texture
 * for each channel, and the result is remapped again through rows of the slot-3 texture.
 * setParameters ignores its arguments.
 */
package hl.productor.fxlib.filters;

import android.graphics.Bitmap;

import hl.productor.fxlib.BaseFilter;
import hl.productor.fxlib.Quad;
import hl.productor.fxlib.ShaderProgram;
import hl.productor.fxlib.Texture;

public class LookupFilter extends BaseFilter {
    ShaderProgram shader = null;
    Quad quad = null;


    //input textures
    Texture texture1 = null;
    Texture texture2 = null;
    Texture texture3 = null;

    //for uploading textures
    Bitmap firstBitmap = null;
    Bitmap secondBitmap = null;
    Bitmap thirdBitmap = null;

    boolean firstLoadPending=false, secondLoadPending=false, thirdLoadPending=false;

    public LookupFilter()
    {
        mode = 0;
        quad = new Quad(2.0f, 2.0f);

        String fshaderstr;
        // For each channel, the slot-2 lookup uses the slot-1 texel at the same uv as x and the
        // input channel value as y. The slot-3 lookup then uses that result as x at fixed y values
        // of about 1/6, 1/2 and 5/6, the vertical centres of three equal bands read for red, green
        // and blue in turn. Alpha passes through from the input unchanged.
        fshaderstr = "" +
                "uniform sampler2D hltex1;\n"+
                "uniform sampler2D hltex2;\n"+
                "void main(){\n" +
                "vec2 uv=vec2(hlf_texcoord.x,hlf_texcoord.y);\n" +
                "vec4 textureColor = vec4(1, 1, 1, 1);\n"+
                "textureColor = texture2D(hl_images[0], uv);\n" +
                "vec3 bbTexel = texture2D(hl_images[1], uv).rgb;\n" +
                "textureColor.r = texture2D(hl_images[2], vec2(bbTexel.r, textureColor.r)).r;\n" +
                "textureColor.g = texture2D(hl_images[2], vec2(bbTexel.g, textureColor.g)).g;\n" +
                "textureColor.b = texture2D(hl_images[2], vec2(bbTexel.b, textureColor.b)).b;\n" +
                "textureColor.r = texture2D(hl_images[3], vec2(textureColor.r, 0.16666)).r;\n" +
                "textureColor.g = texture2D(hl_images[3], vec2(textureColor.g, 0.5)).g;\n" +
                "textureColor.b = texture2D(hl_images[3], vec2(textureColor.b, 0.83333)).b;\n" +
                "gl_FragColor = textureColor;\n" +
                "}\n";

        shader = new ShaderProgram("",fshaderstr);
        texture1 = new Texture();
        texture2 = new Texture();
        texture3 = new Texture();
        firstLoadPending = true;
        secondLoadPending = true;
        thirdLoadPending = true;
    }

    @Override
    protected void render(float starttime)
    {
        shader.bind();
        // The block runs while any flag is set, so all three uploads are attempted on each such
        // call. An upload that returns true clears its own flag and recycles the bitmap, dropping
        // the reference, unless that bitmap is already recycled.
        if(firstLoadPending||secondLoadPending||thirdLoadPending) {
            //load texture
            if (firstBitmap == null) {

            }
            if (texture1.upload(firstBitmap,false)) {
                firstLoadPending = false;
                if(!firstBitmap.isRecycled()) {
                    firstBitmap.recycle();
                    firstBitmap = null;
                }
            }

            if (secondBitmap == null) {

            }
            if (texture2.upload(secondBitmap, false)) {
                secondLoadPending = false;
                if (!secondBitmap.isRecycled()) {
                    secondBitmap.recycle();
                    secondBitmap = null;
                }
            }

            if (thirdBitmap == null) {

            }
            if (texture3.upload(thirdBitmap, false)) {
                thirdLoadPending = false;
                if (!thirdBitmap.isRecycled()) {
                    thirdBitmap.recycle();
                    thirdBitmap = null;
                }
            }
        }
        shader.setUniforms(uniforms);
        shader.setTime(starttime);

        // Slot numbers line up with the shader's hl_images indices: texture1 is read as
        // hl_images[1], texture2 as hl_images[2] and texture3 as hl_images[3].
        shader.setImage(3, texture3);
        shader.setImage(2, texture2);
        shader.setImage(1, texture1);
        shader.setImage(0, inputImages[0]);

        //draw the quad
        quad.draw();
        shader.unbind();
    }
    @Override
    public void setParameters(String varName, String varStringValue) {
    }

}
