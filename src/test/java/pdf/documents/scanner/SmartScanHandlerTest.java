/*
 * Checks document detection and cropping on made-up pictures. A light sheet on a dark desk goes
 * through the smart_scan channel, while a plain desk and row- or column-coloured pictures go to
 * DocumentScanner directly. A smart_scan reply lists eight corner coordinates as ratios, followed
 * by the picture's width and height.
 */
package pdf.documents.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pdf.documents.scanner.hough.DocumentScanner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SmartScanHandlerTest {
    private static final int DESK = Color.rgb(40, 45, 50);
    private static final int SHEET = Color.rgb(230, 230, 225);

    /** A light sheet from (80, 60) to (320, 240) on a dark desk, 400x300. */
    private static int[] sheetOnDesk() {
        // Pixels are in row order, so index i is column i % 400 and row i / 400.
        int[] pixels = new int[400 * 300];
        for (int i = 0; i < pixels.length; i++) {
            int x = i % 400;
            int y = i / 400;
            pixels[i] = x >= 80 && x < 320 && y >= 60 && y < 240 ? SHEET : DESK;
        }
        return pixels;
    }

    private static Map<String, Object> scan(File picture, boolean fromCamera) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("imagePath", picture.getPath());
        arguments.put("isFromCamera", fromCamera);
        arguments.put("w", 3.0);
        arguments.put("h", 4.0);
        return arguments;
    }

    @Test
    public void smartScanFindsTheSheetCornersAndCropsCameraShots() throws Exception {
        MainActivity activity = DartSide.launch();
        File picture = DartSide.png(sheetOnDesk(), 400, 300);

        List<Double> found = (List<Double>) DartSide.call(activity, "pdf.documents.scanner/smartScan", "smart_scan", scan(picture, false)).value;

        // The corners come as x,y pairs: top-left, top-right, bottom-left, bottom-right. Every
        // value, y included, is divided by the width 400, so 60 becomes 0.15.
        double[] expected = {80, 60, 320, 60, 80, 240, 320, 240};
        for (int i = 0; i < 8; i++) {
            assertEquals("ratio " + i, expected[i] / 400, found.get(i), 0.02);
        }
        assertEquals(400.0, found.get(8), 0);
        assertEquals(300.0, found.get(9), 0);

        // From the camera, the picture is cropped to the w:h view shape of 3:4 and written back
        // over the same file.
        List<Double> cropped = (List<Double>) DartSide.call(activity, "pdf.documents.scanner/smartScan", "smart_scan", scan(picture, true)).value;
        // the landscape shot is turned upright, which is already 3:4
        assertEquals(10, cropped.size());
        assertEquals(300.0, cropped.get(8), 0);
        assertEquals(400.0, cropped.get(9), 0);
        Bitmap overwritten = BitmapFactory.decodeFile(picture.getPath());
        assertEquals(300, overwritten.getWidth());
        assertEquals(400, overwritten.getHeight());

        assertEquals("BITMAP IS NULL", DartSide.call(activity, "pdf.documents.scanner/smartScan", "smart_scan",
                scan(new File(picture.getPath() + ".missing"), false)).code);
    }

    @Test
    public void withoutLinesTheCornersAreTheImageBorders() {
        DartSide.launch();
        int[] pixels = new int[400 * 300];
        java.util.Arrays.fill(pixels, DESK);

        // With no edges in the picture, the corners fall back to the image's own corners, in the
        // same order.
        Point[] corners = DocumentScanner.detectCorners(Bitmap.createBitmap(pixels, 400, 300, Bitmap.Config.ARGB_8888));

        assertEquals("[{0.0, 0.0}, {400.0, 0.0}, {0.0, 300.0}, {400.0, 300.0}]", java.util.Arrays.toString(corners));
    }

    @Test
    public void cropKeepsTheCentreAtTheViewShape() {
        DartSide.launch();
        // portrait: full width, centred vertically; each row has its own colour
        int[] rows = new int[300 * 400];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Color.rgb(i / 300 / 2, 0, 0);
        }
        // 300x400 fitted to a 1:1 view keeps the width 300 and takes 300 rows from offset (400 -
        // 300) / 2 = 50. The top row is therefore row 50, with red 25, and the bottom row is row
        // 349, with red 174.
        Bitmap portrait = DocumentScanner.cropBitmap(Bitmap.createBitmap(rows, 300, 400, Bitmap.Config.ARGB_8888), 1, 1);
        assertEquals(300, portrait.getWidth());
        assertEquals(300, portrait.getHeight());
        assertEquals(Color.rgb(25, 0, 0), portrait.getPixel(0, 0));
        assertEquals(Color.rgb(174, 0, 0), portrait.getPixel(299, 299));
        // portrait, the view narrower than the picture: full height, centred horizontally
        Bitmap narrow = DocumentScanner.cropBitmap(Bitmap.createBitmap(rows, 300, 400, Bitmap.Config.ARGB_8888), 1, 2);
        // A 1:2 view is taller than the picture's 3:4, so the height 400 is kept and the width
        // becomes 400 / 2 = 200.
        assertEquals(200, narrow.getWidth());
        assertEquals(400, narrow.getHeight());

        // landscape: turned a quarter clockwise, so that column 125 becomes the top row; the view
        // wider: full width, centred vertically
        int[] columns = new int[400 * 300];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = Color.rgb(i % 400 / 2, 0, 0);
        }
        // Turned upright to 300x400 and fitted to a 2:1 view, the picture gives width 300 and
        // height 150 from offset (400 - 150) / 2 = 125. Column 125 has red 125 / 2 = 62.
        Bitmap wide = DocumentScanner.cropBitmap(Bitmap.createBitmap(columns, 400, 300, Bitmap.Config.ARGB_8888), 2, 1);
        assertEquals(300, wide.getWidth());
        assertEquals(150, wide.getHeight());
        assertEquals(Color.rgb(62, 0, 0), wide.getPixel(0, 0));
    }
}
