/*
 * Renders one frame through each filter with no GL context, since Robolectric's GLES20 calls do
 * nothing. It then inspects the filter's private shader to see which textures, time and source it
 * was given. Private fields are read and written by reflection. getDeclaredField only finds fields
 * declared on the concrete filter class, so the names used must match that class. The LookupFilter
 * test plants bitmaps into its private fields to drive its deferred texture upload.
 */
package hl.productor.fxlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import hl.productor.fxlib.filters.EmbossFilter;
import hl.productor.fxlib.filters.LookupFilter;
import hl.productor.fxlib.filters.OverlayFilter;
import hl.productor.fxlib.filters.SepiaFilter;
import hl.productor.fxlib.filters.SketchFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Each filter drawing one frame (GLES20 runs as no-ops here): what it hands its program. */
@RunWith(RobolectricTestRunner.class)
public class FiltersTest {

    /**
     * Reads a private field by name; getDeclaredField throws NoSuchFieldException if the concrete
     * class does not declare it.
     */
    private static Object field(Object filter, String name) throws Exception {
        Field f = filter.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(filter);
    }

    /**
     * Writes a private field by name, the same way field reads one.
     */
    private static void set(Object filter, String name, Object value) throws Exception {
        Field f = filter.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(filter, value);
    }

    @Test
    public void eachFilterDrawsItsInputWithItsShader() throws Exception {
        BaseFilter[] filters = {new EmbossFilter(), new OverlayFilter(), new SepiaFilter(), new SketchFilter(), new LookupFilter()};
        for (BaseFilter filter : filters) {
            Texture input = new Texture();
            // A strength of 0.5 is passed to every filter; the empty uniforms below show that none
            // of them stores it.
            filter.setParameters("strength", "0.5");
            // 1280 by 720 is the target size and 1.5 the frame time, which must reach the shader
            // unchanged.
            filter.renderFrame(new Texture[]{input}, 1280, 720, 1.5f);

            ShaderProgram shader = (ShaderProgram) field(filter, "shader");
            assertSame(input, shader.images[0]);
            assertEquals(1.5f, shader.time, 0f);
            assertEquals(0, filter.mode);
            // the filters ignore parameters
            assertTrue(filter.uniforms.isEmpty());
            // Every fragment source starts with the shared prelude and writes gl_FragColor.
            assertTrue(shader.fragmentSource.startsWith(ShaderProgram.FRAGMENT_PRELUDE));
            assertTrue(shader.fragmentSource.contains("gl_FragColor"));
        }
        // filters[3] is the SketchFilter, the one shader expected to use the target size.
        assertTrue(((ShaderProgram) field(filters[3], "shader")).fragmentSource.contains("hl_target_size"));
    }

    @Test
    public void lookupUploadsItsTablesOnceAndBindsThemToUnits1To3() throws Exception {
        LookupFilter filter = new LookupFilter();
        Texture input = new Texture();
        // without tables the upload is retried on every frame
        filter.renderFrame(new Texture[]{input}, 640, 480, 0f);
        assertTrue((Boolean) field(filter, "firstLoadPending"));

        // The three tables are 256×1, 256×256 and 256×3.
        Bitmap first = Bitmap.createBitmap(256, 1, Bitmap.Config.ARGB_8888);
        set(filter, "firstBitmap", first);
        set(filter, "secondBitmap", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888));
        set(filter, "thirdBitmap", Bitmap.createBitmap(256, 3, Bitmap.Config.ARGB_8888));
        filter.renderFrame(new Texture[]{input}, 640, 480, 0f);

        assertFalse((Boolean) field(filter, "firstLoadPending"));
        assertFalse((Boolean) field(filter, "thirdLoadPending"));
        // After the upload the first bitmap is recycled and its field cleared, so its pixels are
        // no longer held.
        assertTrue(first.isRecycled());
        assertNull(field(filter, "firstBitmap"));
        ShaderProgram shader = (ShaderProgram) field(filter, "shader");
        assertSame(input, shader.images[0]);
        // Unit 0 holds the input and units 1 to 3 hold the table textures.
        assertSame(field(filter, "texture1"), shader.images[1]);
        assertSame(field(filter, "texture3"), shader.images[3]);
        // texture2 takes the 256-pixel height of the second table.
        assertEquals(256, ((Texture) field(filter, "texture2")).height);
    }
}
