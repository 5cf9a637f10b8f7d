/*
 * Covers the image filter channel and three filters called directly on RGBA bytes. The channel
 * test stores one image with setImage, asks generate for each type from 0 to 3, and then releases
 * the image. Each filter test builds a small picture with rgba and checks chosen pixels of the
 * returned ARGB array.
 */
package pdf.documents.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import pdf.documents.scanner.filters.BinarizeFilter;
import pdf.documents.scanner.filters.ColorLevelsFilter;
import pdf.documents.scanner.filters.HistogramLevelFilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {

    /** RGBA bytes of a picture whose pixels take the given colours in turn. */
    private static byte[] rgba(int width, int height, int... colours) {
        // Each pixel takes four bytes in R, G, B, A order, with alpha always 255. Colours repeat
        // by pixel index, so three colours over a width of 3 give one column each.
        byte[] data = new byte[width * height * 4];
        for (int i = 0; i < width * height; i++) {
            int colour = colours[i % colours.length];
            data[i * 4] = (byte) Color.red(colour);
            data[i * 4 + 1] = (byte) Color.green(colour);
            data[i * 4 + 2] = (byte) Color.blue(colour);
            data[i * 4 + 3] = (byte) 255;
        }
        return data;
    }

    @Test
    public void everyFilterAnswersAJpegOfTheAskedSize() throws Exception {
        MainActivity activity = DartSide.launch();
        Map<String, Object> image = new HashMap<>();
        image.put("data", rgba(8, 8, Color.rgb(200, 120, 60)));
        image.put("width", 8);
        image.put("height", 8);
        assertEquals("Success", DartSide.call(activity, "plugins.iscan/image_filter", "setImage", image).value);

        // Types 0 to 2 ask for width and height 0 and answer the stored width of 8. Type 3 asks
        // for 4x4 and answers a width of 4.
        for (int type = 0; type < 4; type++) {
            Map<String, Object> generate = new HashMap<>();
            generate.put("type", type);
            generate.put("par1", 1.0);
            generate.put("width", type == 3 ? 4 : 0);
            generate.put("height", type == 3 ? 4 : 0);
            generate.put("filePath", "page-" + type);
            generate.put("compress", true);
            generate.put("isPreview", false);
            DartSide.Reply generated = DartSide.call(activity, "plugins.iscan/image_filter", "generate", generate);
            // the filtering runs off the platform thread, which stays free
            assertNotSame(Thread.currentThread(), generated.thread);
            Map<String, Object> reply = (Map<String, Object>) generated.value;
            assertEquals("page-" + type, reply.get("filePath"));
            byte[] jpeg = (byte[]) reply.get("pixels");
            Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(type == 3 ? 4 : 8, picture.getWidth());
            // Type 0 should keep the colour, with red and blue within 7 of 200 and 60 after JPEG
            // loss.
            if (type == 0) {
                int copy = picture.getPixel(4, 4);
                assertTrue(Math.abs(Color.red(copy) - 200) < 8 && Math.abs(Color.blue(copy) - 60) < 8);
            }
        }
        assertEquals("Success", DartSide.call(activity, "plugins.iscan/image_filter", "releaseImage", null).value);
    }

    @Test
    public void incContrastStretchesEachChannelByItsOwnLevels() {
        // per channel: the darkest level, one between the middle and the brightest, the brightest
        byte[] data = rgba(3, 10, Color.rgb(50, 100, 60), Color.rgb(200, 180, 170), Color.rgb(230, 200, 190));

        // Worked through for red: low 50, high 230, mid 140, so 200 gives 255 -
        // (200-230)*0.5*128/(140-230) ≈ 233.7, cut to 233. Green 180 and blue 170 give 229 and 235
        // the same way.
        int[] out = new ColorLevelsFilter().filterBytes(data, 3, 10, 0.5);

        assertEquals(Color.rgb(0, 0, 0), out[0]);
        // 255 - (value - high) * strength * 128 / (mid - high), mid halfway between low and high
        assertEquals(Color.rgb(233, 229, 235), out[1]);
        assertEquals(Color.rgb(255, 255, 255), out[2]);
    }

    @Test
    public void grayLeavesTwoPixelBordersAndLevelsTheRest() {
        // On a uniform grey 6x6 picture, the pixel at row 1, column 1 lies in the two-pixel border
        // and stays as the ARGB value 0, while the inner pixels turn black.
        int[] out = new HistogramLevelFilter().filterBytes(rgba(6, 6, Color.rgb(100, 100, 100)), 6, 6, 1);

        assertEquals(0, out[6 + 1]);
        assertEquals(Color.BLACK, out[2 * 6 + 2]);
        assertEquals(Color.BLACK, out[3 * 6 + 3]);
    }

    @Test
    public void blackWhitePreviewThresholdsWhileFullRenderErodes() {
        // tall, so that row 10 and its neighbours fall in the first band of rows on any machine
        byte[] white = rgba(8, 200, Color.WHITE);
        // This is the index of the first pixel of row 10 in a picture 8 pixels wide.
        int row = 10 * 8;
        BinarizeFilter preview = new BinarizeFilter();
        preview.isPreview = true;
        int[] quick = preview.filterBytes(white, 8, 200, 0);
        assertEquals(0, quick[row + 1]);
        assertEquals(Color.WHITE, quick[row + 2]);

        // On an all-white picture, the full render turns column 1 of the row and the pixel at row
        // 1, column 2 black, while the preview leaves column 1 at 0.
        int[] full = new BinarizeFilter().filterBytes(white, 8, 200, 0);
        assertEquals(Color.BLACK, full[row + 1]);
        assertEquals(Color.WHITE, full[row + 2]);
        assertEquals(Color.BLACK, full[8 + 2]);
    }
}
