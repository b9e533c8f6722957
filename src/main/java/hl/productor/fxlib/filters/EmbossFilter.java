/*
 * Applies an emboss effect to the first input image. The constructor builds a fragment shader that
 * runs a fixed 3x3 kernel over that image. render() binds the shader, passes the base-class
 * uniforms, the start time and input image 0, draws a quad, then unbinds. setParameters ignores
 * its arguments, so the effect has no adjustable settings.
 */
package hl.productor.fxlib.filters;

import hl.productor.fxlib.BaseFilter;
import hl.productor.fxlib.Quad;
import hl.productor.fxlib.ShaderProgram;
import hl.productor.fxlib.Texture;

public class EmbossFilter extends BaseFilter {
    ShaderProgram shader = null;
    Quad quad = null;


    //input textures
    Texture texture1 = null;
    Texture texture2 = null;

    public EmbossFilter()
    {
        mode=0;
        quad = new Quad(2.0f, 2.0f);

        String fshaderstr;
        // The kernel weights the (-x,-y) neighbour by 2 and the centre and (+x,+y) neighbour by -1
        // each, so the weights sum to zero. Every channel of a flat area, alpha included,
        // therefore comes out as 0 + 0.5 = 0.5, while a brighter (-x,-y) side pushes above 0.5.
        // The 0.001 steps are fractions of the texture coordinate range: on a 1000-pixel-wide
        // input each step is one pixel, and on a 2000-pixel one it is half a pixel.
        fshaderstr = "" +

                "vec4 emboss(sampler2D s1, vec2 tex, float offset_x, float offset_y)\n"+
                "{\n"+
                "\n"+
                "  float step_w = offset_x;\n"+
                "\tfloat step_h = offset_y;\n"+
                "\t\n"+
                "\tvec2 offset[9];\n"+
                "\tvec4 sum = vec4(0.0, 0.0, 0.0, 0.0);\n"+
                "\t\n"+
                "\toffset[0] = vec2(-step_w, -step_h);\n"+
                "\toffset[1] = vec2(0.0, -step_h);\n"+
                "\toffset[2] = vec2(step_w, -step_h);\n"+
                "\t\n"+
                "\toffset[3] = vec2(-step_w, 0.0);\n"+
                "\toffset[4] = vec2(0.0, 0.0);\n"+
                "\toffset[5] = vec2(step_w, 0.0);\n"+
                "\t\n"+
                "\toffset[6] = vec2(-step_w, step_h);\n"+
                "\toffset[7] = vec2(0, step_h);\n"+
                "\toffset[8] = vec2(step_w, step_h);\n"+
                "\t\n"+
                "\tfloat kernel[9];\n"+
                "\tkernel[0] = 2.0;\n"+
                "\tkernel[1] = 0.0;\n"+
                "\tkernel[2] = 0.0;\n"+
                "\t\n"+
                "\tkernel[3] = 0.0;\n"+
                "\tkernel[4] = -1.0;\n"+
                "\tkernel[5] = 0.0;\n"+
                "\t\n"+
                "\tkernel[6] = 0.0;\n"+
                "\tkernel[7] = 0.0;\n"+
                "\tkernel[8] = -1.0;\n"+
                "\t\n"+
                "  for(int i = 0; i < 9; i++){\n"+
                "  \tvec4 tmp = texture2D(s1, vec2(tex.xy + offset[i]));\n"+
                "  \ttmp *= kernel[i];\n"+
                "  \tsum += tmp;\n"+
                "  }\n"+
                "  sum += 0.5;\n"+
                "  return sum;\n"+
                "}\n"+
                "\n"+

                "void main(){\n"+
                "\tvec2 textureCoordinates = vec2(hlf_texcoord.x, hlf_texcoord.y);\n"+
                "\tgl_FragColor = emboss(hl_images[0], textureCoordinates, 0.001, 0.001);\n"+
                "}\n";

        shader = new ShaderProgram("",fshaderstr);
        texture1 = new Texture();
        texture2 = new Texture();
    }

    @Override
    protected void render(float starttime)
    {
        // Every setter and the draw fall between bind() and unbind(). The image placed in slot 0
        // is the one the shader reads as hl_images[0].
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
