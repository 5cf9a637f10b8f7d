/*
 * Exports PNG pictures through the PDF channel and checks the result in two ways. It searches the
 * written file's text for page boxes, and it reads where each page's canvas drew, as recorded by
 * ShadowPdfDocument. Missing margins count as zero.
 */
package pdf.documents.scanner;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import pdfshadow.ShadowPdfDocument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PdfExportTest {
    private static final String CHANNEL = "pdf.documents.scanner/pdf";

    private static Map<String, Object> export(String output, File... pictures) {
        Map<String, Object> arguments = new HashMap<>();
        // paths is a list of path strings, one per picture, in page order.
        arguments.put("paths", Arrays.asList(Arrays.stream(pictures).map(File::getPath).toArray()));
        arguments.put("outputPath", output);
        return arguments;
    }

    /** Where the page's canvas got its picture, as Robolectric's canvas describes it. */
    private static String drawn(int page) {
        return shadowOf(ShadowPdfDocument.lastCanvases.get(page)).getDescription();
    }

    @Test
    public void eachPictureBecomesAPageOfItsOwn() throws Exception {
        MainActivity activity = DartSide.launch();
        File landscape = DartSide.png(Color.BLUE, 300, 200);
        File portrait = DartSide.png(Color.RED, 100, 400);
        File pdf = File.createTempFile("export", ".pdf");

        assertEquals(pdf.getPath(), DartSide.call(activity, CHANNEL, "exportPdf", export(pdf.getPath(), landscape, portrait)).value);

        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.US_ASCII);
        assertTrue(text.startsWith("%PDF-"));
        // Every page gets a 1190x1684 media box whatever the picture's shape. Splitting on that
        // box with limit -1 gives one more piece than there are matches.
        assertEquals(2, text.split("/MediaBox \\[0 0 1190 1684]", -1).length - 1);
        // A directory that does not exist makes the write fail, which answers an error reply.
        assertEquals("error", DartSide.call(activity, CHANNEL, "exportPdf", export("/no/such/dir/out.pdf", landscape)).kind);
    }

    @Test
    public void picturesAreFittedInsideTheMarginsAndCentredOnThePage() throws Exception {
        MainActivity activity = DartSide.launch();
        Map<String, Object> arguments = export(File.createTempFile("export", ".pdf").getPath(),
                DartSide.png(Color.BLUE, 300, 200), DartSide.png(Color.RED, 100, 400));
        arguments.put("marginLeft", 100);
        arguments.put("marginRight", 300);

        // The horizontal position is x = (1190 - 790) / 2 = 200 and the vertical one is y = (1684
        // - 527) / 2 ≈ 578. For the portrait picture, x = (1190 - 421) / 2 ≈ 384. Centring uses
        // the whole page rather than the area inside the margins.
        DartSide.call(activity, CHANNEL, "exportPdf", arguments);

        // 790 wide at most: 300x200 becomes 790x527, centred on the whole page
        assertTrue(drawn(0), drawn(0).endsWith("at (200,578)"));
        // 1684 high: 100x400 becomes 421x1684
        assertTrue(drawn(1), drawn(1).endsWith("at (384,0)"));
    }
}
