/*
 * Gives the input image a warm, muted look. render() binds the fragment shader, passes the
 * base-class uniforms, the start time and input image 0, draws a quad and unbinds; setParameters
 * ignores its arguments. The shader lifts red and blue, scales the channels by a warm tint, and
 * cuts HSV saturation to 55 percent before converting back. It then pushes colours away from their
 * luma and applies the tint once more, taking alpha unchanged from the input.
 */
package hl.productor.fxlib.filters;

import hl.productor.fxlib.BaseFilter;
import hl.productor.fxlib.Quad;
import hl.productor.fxlib.ShaderProgram;
import hl.productor.fxlib.Texture;

public class SepiaFilter extends BaseFilter {
    ShaderProgram shader = null;
    Quad quad = null;


    //input textures
    Texture texture1 = null;
    Texture texture2 = null;

    public SepiaFilter()
    {
        mode = 0;
        quad = new Quad(2.0f, 2.0f);

        // rgbToHsv returns hue in [0, 1) by computing it in sixths of the colour wheel and
        // wrapping negative values. hsvToRgb multiplies hue by 6, uses the whole part as the
        // sector that orders the channels and the fraction as the blend. For example, hsv (0, 1,
        // 1) gives i = 0, f = 0, aa = 0, cc = 0 and returns red (1, 0, 0). Zero saturation returns
        // gray at the value.
        String fshaderstr;
        // In main, red maps 0 to 0.157 and 1 to 1.0, and blue maps 0 to 0.118 and 1 to 1.0, before
        // the tint multiply. saturation() sets v = 1.65 and i = -0.65. Because its three luma
        // constants sum to 1, a gray input (x, x, x) comes out as x * (-0.65 + 1.65) = x. Other
        // colours end up 1.65 times as far from their luma.
        fshaderstr = "" +
                "uniform sampler2D hltex1;\n"+
                "uniform sampler2D hltex2;\n"+
                "vec3 rgbToHsv(vec3 color) {\n" +
                "vec3 hsv;\n" +
                "float mmin = min(color.r, min(color.g, color.b));\n" +
                "float mmax = max(color.r, max(color.g, color.b));\n" +
                "float delta = mmax - mmin;\n" +
                "hsv.z = mmax;\n" +
                "hsv.y = delta / mmax;\n" +
                "if (color.r == mmax) {\n" +
                "hsv.x = (color.g - color.b) / delta;\n" +
                "} else if (color.g == mmax) {\n" +
                "hsv.x = 2.0 + (color.b - color.r) / delta;\n" +
                "} else {\n" +
                "hsv.x = 4.0 + (color.r - color.g) / delta;\n" +
                "}\n" +
                "hsv.x *= 0.166667;\n" +
                "if (hsv.x < 0.0) {\n" +
                "hsv.x += 1.0;\n" +
                "}\n" +
                "return hsv;\n" +
                "}\n" +
                "vec3 hsvToRgb(vec3 hsv) {\n" +
                "vec3 rgbvec =vec3(1.0,1.0,1.0);\n" +
                "if (hsv.y == 0.0) {\n" +
                "rgbvec = vec3(hsv.z);\n" +
                "}\n" +
                "else {\n" +
                "float i;\n" +
                "float aa, bb, cc, f;\n" +
                "float h = hsv.x;\n" +
                "float s = hsv.y;\n" +
                "float b = hsv.z;\n" +
                "if (h == 1.0) {\n" +
                "h = 0.0;\n" +
                "}\n" +
                "h *= 6.0;\n" +
                "i = floor(h);\n" +
                "f = h - i;\n" +
                "aa = b * (1.0 - s);\n" +
                "bb = b * (1.0 - (s * f));\n" +
                "cc = b * (1.0 - (s * (1.0 - f)));\n" +
                "if (i == 0.0) { \n" +
                "return vec3(b, cc, aa);\n" +
                "}\n" +
                "if (i == 1.0) { \n" +
                "return vec3(bb, b, aa);\n" +
                "}\n" +
                "if (i == 2.0) { \n" +
                "return vec3(aa, b, cc);\n" +
                "}\n" +
                "if (i == 3.0) { \n" +
                "return vec3(aa, bb, b);\n" +
                "}\n" +
                "if (i == 4.0) {\n" +
                "return vec3(cc, aa, b);\n" +
                "}\n" +
                "if (i == 5.0) {\n" +
                "return vec3(b, aa, bb);\n" +
                "}\n" +
                "}\n" +
                "return rgbvec;\n" +
                "}\n" +
                "vec3 saturation(vec3 color, float sat) {\n" +
                "const float lumaR = 0.212671;\n" +
                "const float lumaG = 0.715160;\n" +
                "const float lumaB = 0.072169;\n" +
                "float v = sat + 1.0;\n" +
                "float i = 1.0 - v;\n" +
                "float r = i * lumaR;\n" +
                "float g = i * lumaG;\n" +
                "float b = i * lumaB;\n" +
                "mat3 mat = mat3(r + v, r, r, g, g + v, g, b, b, b + v);\n" +
                "return mat * color;\n" +
                "}\n" +


                "void main(){\n" +
                "vec2 uv=vec2(hlf_texcoord.x,hlf_texcoord.y);\n" +
                "vec4 color = vec4(1, 1, 1, 1);\n"+
                "vec3 color1;\n"+

                "color = texture2D(hl_images[0], uv);\n" +
                "color1.r = color.r * 0.843 + 0.157;\n" +
                "color1.b = color.b * 0.882 + 0.118;\n" +
                "color1.g = color.g;\n" +
                "color1 *= vec3(1.0, 0.891, 0.733);\n" +
                "vec3 hsv = rgbToHsv(color1);\n" +
                "hsv.y = hsv.y * 0.55;\n" +
                "color1 = hsvToRgb(hsv);\n" +
                "color1 = saturation(color1, 0.65);\n" +
                "color1 *= vec3(1.0, 0.891, 0.733);\n" +
                "gl_FragColor = vec4(color1,"+"color.a);\n" +
                "}\n";

        shader = new ShaderProgram("",fshaderstr);
        texture1 = new Texture();
        texture2 = new Texture();
    }

    @Override
    protected void render(float starttime)
    {
        // Every setter and the draw fall between bind() and unbind(). Slot 0 is what the shader
        // reads as hl_images[0].
        shader.bind();
        //set some input
        shader.setUniforms(uniforms);
        shader.setTime(starttime);

        //set input /output images
        shader.setImage(0, inputImages[0]);

        //draw the quad
        quad.draw();
        shader.unbind();
    }
    @Override
    public void setParameters(String varName, String varStringValue) {
    }

}
