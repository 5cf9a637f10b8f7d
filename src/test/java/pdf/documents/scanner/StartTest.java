/*
 * Smoke test that launches the app once, then sends one call on each of several channels and
 * checks only the kind, code or value of each reply. The calls use missing or empty input, such as
 * an image path that does not exist or an empty page list, so they exercise each handler's answer
 * path rather than real work. It also checks the library-loading log written during launch.
 */
package pdf.documents.scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void everyChannelAnswersAndOpenCvLoadsOnResume() throws Exception {
        MainActivity activity = DartSide.launch();

        // The launch itself must already have logged that the native library was found inside the
        // package.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.startsWith("OpenCV library found inside package")));
        assertEquals(Boolean.TRUE, DartSide.call(activity, "pdf.documents.scanner/appsFlyer", "af_start_trial", null).value);
        assertEquals("success", DartSide.call(activity, "infoc.cmreport/settings", "getMCC", null).kind);
        Map<String, Object> scan = new HashMap<>();
        scan.put("imagePath", "/no/such/picture.png");
        scan.put("isFromCamera", false);
        // An image path that cannot be read yields an error whose code is "BITMAP IS NULL".
        assertEquals("BITMAP IS NULL", DartSide.call(activity, "pdf.documents.scanner/smartScan", "smart_scan", scan).code);
        assertEquals("Success", DartSide.call(activity, "plugins.iscan/image_filter", "releaseImage", null).value);
        DartSide.Reply compressed = DartSide.call(activity, "pdf.documents.scanner/imageCompress", "compressWithList",
                Arrays.asList(new byte[]{1, 2, 3}, 100, 100, 80, 0));
        assertEquals("success", compressed.kind);
        Map<String, Object> export = new HashMap<>();
        export.put("paths", Collections.emptyList());
        export.put("outputPath", java.io.File.createTempFile("empty", ".pdf").getPath());
        assertEquals("success", DartSide.call(activity, "pdf.documents.scanner/pdf", "exportPdf", export).kind);
        assertEquals("success", DartSide.call(activity, "cm_flutter_plugin", "getLocale", null).kind);
        // A channel with no handler answers notImplemented rather than an error.
        assertEquals("notImplemented", DartSide.call(activity, "no/such/channel", "anything", null).kind);
    }
}
