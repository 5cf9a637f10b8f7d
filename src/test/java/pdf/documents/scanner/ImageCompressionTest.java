/*
 * Drives the compression channel end to end from a PNG written to disk. Each reply is checked to
 * be a JPEG by its first two bytes, then decoded so its size can be compared. The cases cover byte
 * and file input, rotation by the mode argument, saving to a file, a zero bound and whole-factor
 * scaling.
 */
package pdf.documents.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ImageCompressionTest {
    private static final String CHANNEL = "pdf.documents.scanner/imageCompress";

    /**
     * 0xFF 0xD8 is the JPEG start-of-image marker, so this fails on a PNG passed through
     * unchanged.
     */
    private static Bitmap jpeg(Object reply) {
        byte[] bytes = (byte[]) reply;
        assertEquals((byte) 0xFF, bytes[0]);
        assertEquals((byte) 0xD8, bytes[1]);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void bytesAndFilesBecomeJpegsWithinTheBoundsTurnedByMode() throws Exception {
        MainActivity activity = DartSide.launch();
        File png = DartSide.png(Color.rgb(10, 120, 200), 400, 200);

        // The arguments are the data, max width, max height, quality and mode. For 400x200 within
        // 100x100, the factor max(4,2)=4 gives 100x50.
        Object fromBytes = DartSide.call(activity, CHANNEL, "compressWithList",
                Arrays.asList(Files.readAllBytes(png.toPath()), 100, 100, 80, 0)).value;
        assertSize(100, 50, jpeg(fromBytes));
        // The colours are compared as packed ints with a tolerance, which allows for JPEG loss.
        assertEquals(Color.rgb(10, 120, 200), jpeg(fromBytes).getPixel(50, 25), 0x060606);

        // Mode 90 swaps the sides, so 100x50 becomes 50x100.
        Object turned = DartSide.call(activity, CHANNEL, "compressWithFile", Arrays.asList(png.getPath(), 100, 100, 80, 90)).value;
        assertSize(50, 100, jpeg(turned));

        File out = new File(png.getPath() + ".jpg");
        assertEquals(out.getPath(), DartSide.call(activity, CHANNEL, "compressWithFileAndGetFile",
                Arrays.asList(png.getPath(), 200, 200, 80, out.getPath(), 0)).value);
        assertSize(200, 100, jpeg(Files.readAllBytes(out.toPath())));

        // a failed compression answers null; a zero bound is one
        assertNull(DartSide.call(activity, CHANNEL, "compressWithFile", Arrays.asList(png.getPath(), 0, 100, 80, 0)).value);
        assertEquals("notImplemented", DartSide.call(activity, CHANNEL, "compress", null).kind);
    }

    @Test
    public void scaleIsAWholeFactorWithinTheBoundsAndNeverEnlarges() throws Exception {
        MainActivity activity = DartSide.launch();
        File png = DartSide.png(Color.GRAY, 450, 300);

        // For 450x300 within 200x200, ceil(450/200)=3 and ceil(300/200)=2, so the factor 3 gives
        // 150x100. Within 1000x1000 the factor is 1, so the picture is not enlarged.
        assertSize(150, 100, jpeg(DartSide.call(activity, CHANNEL, "compressWithFile", Arrays.asList(png.getPath(), 200, 200, 80, 0)).value));
        assertSize(450, 300, jpeg(DartSide.call(activity, CHANNEL, "compressWithFile", Arrays.asList(png.getPath(), 1000, 1000, 80, 0)).value));
    }
}
