/*
 * Renders a two-tone drawing effect. Each output pixel is either a flat background colour or a
 * darkened gray, chosen from the pixel's own gray value and a blurred inverse of its 3x3
 * neighbourhood. render() binds the fragment shader, passes the base-class uniforms, the start
 * time and input image 0, draws a quad and unbinds. setParameters ignores its arguments. Alpha is
 * taken unchanged from the input.
 */
package hl.productor.fxlib.filters;

import hl.productor.fxlib.BaseFilter;
import hl.productor.fxlib.Quad;
import hl.productor.fxlib.ShaderProgram;
import hl.productor.fxlib.Texture;

public class SketchFilter extends BaseFilter {
    ShaderProgram shader = null;
    Quad quad = null;


    //input textures
    Texture texture1 = null;
    Texture texture2 = null;

    public SketchFilter()
    {
        mode = 0;
        quad = new Quad(2.0f, 2.0f);

        // The sampling step grows with hl_target_size: it is 3 pixels when both dimensions exceed
        // 720, 2 when both exceed 480, and 1 otherwise, so a 1920x1080 target gets dx = 3/1920.
        // The inverted grays are weighted 1-2-1 / 2-4-2 / 1-2-1 and divided by their total of 16.
        // The centre reuses the pixel's own gray rather than sampling s[4].
        String fshaderstr;
        // b is the blurred inverse gray and a the gray, both scaled to 0..255; temp = a + a*b/(256
        // - b) is then raised to temp^4/255^3. A flat 0.5 gray gives a = b = 127.5, temp ≈ 127.5 +
        // 126.5 = 254.0, then ≈ 251 > 205, so the pixel becomes the background colour. Black gives
        // temp 0 and stays black. Kept values of at most 205 are scaled to at most 205/255 * 0.625
        // ≈ 0.50, so strokes never exceed mid gray.
        fshaderstr = "" +
                "uniform sampler2D hltex1;\n"+
                "uniform sampler2D hltex2;\n"+

                "void main(){\n" +

                "float gray1, gray2, gray3;\n" +
                "float gray4, gray, gray6;\n" +
                "float gray7, gray8, gray9;\n" +
                "float inversegray1, inversegray2, inversegray3;\n" +
                "float inversegray4, inversegray, inversegray6;\n" +
                "float inversegray7, inversegray8, inversegray9;\n" +
                "vec3 sample1, sample2, sample3;\n" +
                "vec3 sample4, sample, sample6;\n" +
                "vec3 sample7, sample8, sample9;\n" +
                "float sum;\n" +
                "float guass_blur;\n" +
                "float temp;\n" +
                "float ex;\n" +
                "float ex1;\n" +
                "vec3  output_color;\n" +
                "float a, b;\n" +
                "float dx ;\n" +
                "float dy ;\n" +
                "float width;\n"+
                "float height;\n"+


                "vec2 uv=vec2(hlf_texcoord.x,hlf_texcoord.y);\n" +
                "vec4 color = vec4(1.0, 1.0, 1.0, 1.0);\n"+
                "vec3 color1;\n"+
                "const vec3 colorBackgnd = vec3(223.0/255.0, 202.0/255.0, 166.0/255.0);\n" +

                "color = texture2D(hl_images[0], uv);\n" +
                "color1=color.rgb;\n" +

                "gray = dot(color1, vec3(0.299, 0.587, 0.114));\n" +
                "inversegray = 1.0 - gray;\n" +

                "width=hl_target_size.x;\n"+
                "height=hl_target_size.y;\n"+

                "if(width > 720.0 && height>720.0){\n" +
                "dx = 3.0/(hl_target_size.x);\n" +
                "dy = 3.0/(hl_target_size.y);\n" +
                "}\n" +
                "else if(width > 480.0 && height >480.0){\n" +
                "dx = 2.0/(hl_target_size.x);\n" +
                "dy = 2.0/(hl_target_size.y);\n" +
                "}\n" +
                "else{\n" +
                "dx = 1.0/(hl_target_size.x);\n" +
                "dy = 1.0/(hl_target_size.y);\n" +
                "}\n" +

                "vec2 s[9];\n"+
                "s[0]=vec2(-dx,-dy);\n"+
                "s[1]=vec2(-dx,0);\n"+
                "s[2]=vec2(-dx,dy);\n"+
                "s[3]=vec2(0,-dy);\n"+
                "s[4]=vec2(0,0);\n"+
                "s[5]=vec2(0,dy);\n"+
                "s[6]=vec2(dx,-dy);\n"+
                "s[7]=vec2(dx,0);\n"+
                "s[8]=vec2(dx,dy);\n"+



                "sample1 = texture2D(hl_images[0],(uv+s[0])).rgb;\n" +
                "gray1 = dot(sample1, vec3(0.299, 0.587, 0.114));\n" +
                "inversegray1 = 1.0 - gray1;\n" +
                "sample2 = texture2D(hl_images[0],(uv+s[1])).rgb;\n" +
                "gray2 = dot(sample2, vec3(0.299, 0.587, 0.114));\n" +
                "inversegray2 = 1.0 - gray2;\n" +
                "sample3 = texture2D(hl_images[0],(uv+s[2])).rgb;\n" +
                "gray3 = dot(sample3, vec3(0.299, 0.587, 0.114));\n" +
                "inversegray3 = 1.0 - gray3;\n" +
                "sample4 = texture2D(hl_images[0],(uv+s[3])).rgb;\n" +
                "gray4 = dot(sample4, vec3(0.299, 0.587, 0.114));\n" +
                "inversegray4 = 1.0 - gray4;\n" +

                "sample6 = texture2D(hl_images[0],(uv+s[5])).rgb;\n" +
                "gray6 = dot(sample6, vec3(0.299, 0.587, 0.114));\n" +
                "inversegray6 = 1.0 - gray6;\n" +
                "sample7 = texture2D(hl_images[0],(uv+s[6])).rgb;\n" +
                "gray7 = dot(sample7, vec3(0.299, 0.587, 0.114));\n" +
                "inversegray7 = 1.0 - gray7;\n" +
                "sample8 = texture2D(hl_images[0],(uv+s[7])).rgb;\n" +
                "gray8 = dot(sample8, vec3(0.299, 0.587, 0.114));\n" +
                "inversegray8 = 1.0 - gray8;\n" +
                "sample9 = texture2D(hl_images[0],(uv+s[8])).rgb;\n" +
                "gray9 = dot(sample9, vec3(0.299, 0.587, 0.114));\n" +
                "inversegray9 = 1.0 - gray9;\n" +

                "sum = inversegray1 + 2.0*inversegray2 + inversegray3 +\n" +
                "2.0*inversegray4 + 4.0*inversegray + 2.0*inversegray6 +\n" +
                "inversegray7 + 2.0*inversegray8 + inversegray9;\n" +
                "guass_blur = sum /16.0;\n" +
                "b = guass_blur *255.0;\n" +
                "a = gray *255.0;\n" +
                "temp = a*b;\n" +
                "temp = temp/(256.0-b);\n" +
                "temp = a+temp;\n" +
                "ex = temp*temp;\n" +
                "ex = ex/255.0;\n" +
                "ex = ex/255.0;\n" +
                "ex = ex*temp;\n" +
                "ex = ex/255.0;\n" +
                "temp = temp *ex;\n" +

                "if(temp > 205.0){\n" +
                "output_color = colorBackgnd;\n" +
                "}\n" +
                "else{\n" +
                "temp = temp/255.0;\n" +
                "output_color = vec3(temp*0.625, temp*0.625, temp*0.625);\n" +
                "}\n" +
                "color.rgb=output_color;\n"+
                "gl_FragColor = color;\n" +

                "}\n";

        shader = new ShaderProgram("",fshaderstr);
        texture1 = new Texture();
        texture2 = new Texture();
    }

    @Override
    protected void render(float starttime)
    {
        // Every setter and the draw fall between bind() and unbind(). Slot 0 is what the shader
        // reads as hl_images[0], and the shader also reads hl_target_size to size its sampling
        // step.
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
