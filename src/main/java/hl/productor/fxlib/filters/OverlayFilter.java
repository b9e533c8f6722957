/*
 * Tints the input image from its gray value. render() binds a fragment shader, passes the
 * base-class uniforms, the start time and input image 0, draws a quad and unbinds. The shader
 * computes each output colour from the pixel's luminosity alone, so input hue is discarded while
 * alpha is kept. setParameters ignores its arguments.
 */
package hl.productor.fxlib.filters;

import hl.productor.fxlib.BaseFilter;
import hl.productor.fxlib.Quad;
import hl.productor.fxlib.ShaderProgram;
import hl.productor.fxlib.Texture;

public class OverlayFilter extends BaseFilter {
    ShaderProgram shader = null;
    Quad quad = null;


    //input textures
    Texture texture1 = null;
    Texture texture2 = null;

    public OverlayFilter()
    {
        mode = 0;
        quad = new Quad(2.0f, 2.0f);

        String fshaderstr;
        // The luminosity weights sum to 1.0. Brightness 0.234375 halves to 0.1171875 and, being
        // positive, lifts a gray g to g + (1 - g) * 0.1171875. A black pixel gives brightGray
        // 0.117, tinted red 0.117 * (0.117 + 2 * 0.419 * 0.883) ≈ 0.100, and output red 0 + 0.100
        // * 1 * 1 ≈ 0.100. A white pixel gives tinted 1 and output 1 + 1 * 0 * 2 = 1, so white
        // stays white.
        fshaderstr = "" +
                "uniform sampler2D hltex1;\n"+
                "uniform sampler2D hltex2;\n"+
                "vec3 brightness(vec3 color, float brightness) {\n" +
                "float scaled = brightness / 2.0;\n" +
                "if (scaled < 0.0) {\n" +
                "return color * (1.0 + scaled);\n" +
                "} else {\n" +
                "return color + ((1.0 - color) * scaled);\n" +
                "}\n" +
                "}\n" +
                "vec3 overlay(vec3 overlayComponent, vec3 underlayComponent, float alpha) {\n" +
                "vec3 underlay = underlayComponent * alpha;\n" +
                "return underlay * (underlay + (2.0 * overlayComponent * (1.0 - underlay)));\n" +
                "}\n" +

                "void main(){\n" +
                "vec2 uv=vec2(hlf_texcoord.x,hlf_texcoord.y);\n" +
                "vec4 color = vec4(1, 1, 1, 1);\n"+
                "vec3 color1;\n"+
                "color = texture2D(hl_images[0], uv);\n" +
                "color1=color.rgb;\n" +
                "float luminosity = dot(color1, vec3(0.21, 0.72, 0.07));\n" +
                "float brightGray = brightness(vec3(luminosity), 0.234375).r;\n" +
                "vec3 tinted = overlay(vec3(0.419, 0.259, 0.047), vec3(brightGray), 1.0);\n" +
                "float invertMask = 1.0 - luminosity;\n" +
                "float luminosity3 = pow(luminosity, 3.0);\n" +
                "color1=vec3(luminosity3) + (tinted * invertMask * (luminosity + 1.0));\n" +
                "color.rgb=color1;\n" +
                "gl_FragColor = color;\n" +
                "}\n";

        shader = new ShaderProgram("",fshaderstr);
        texture1 = new Texture();
        texture2 = new Texture();
    }

    @Override
    protected void render(float starttime)
    {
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
