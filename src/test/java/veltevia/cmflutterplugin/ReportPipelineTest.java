/*
 * Sends report calls through the app to a local ReportServer and checks what arrives there. Each
 * test points the app at the server, either with changeInfocUrl or by setting the system property
 * "infoc.url" before launch. nextRecord returns the next record the server decoded, as a map from
 * table name to field values, or null when none arrives within the given time. The tests cover the
 * common fields taken from the settings channel, reports stored in shared preferences and sent at
 * start, unforced reports being held, and failed reports being resent.
 */
package veltevia.cmflutterplugin;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import pdf.documents.scanner.DartSide;
import pdf.documents.scanner.MainActivity;
import reportserver.ReportServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportPipelineTest {
    private ReportServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets a free port be chosen, so the URL is built afterwards from server.port().
        // The server is given the kfmt.dat file from the app's Flutter assets.
        server = new ReportServer(0, "src/main/assets/flutter_assets/assets/kfmt.dat");
        server.start();
        url = "http://127.0.0.1:" + server.port() + "/c/v2/";
    }

    @After
    public void stopServer() {
        server.stop();
        // Cleared so a URL set by one test does not carry into the next.
        System.clearProperty("infoc.url");
    }

    private static Map<String, Object> report(String name, boolean force) {
        // A LinkedHashMap keeps action, value, name and success in the order the record assertions
        // expect.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("action", 3);
        payload.put("value", 42);
        payload.put("name", name);
        payload.put("success", 1);
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("table", "cmiscan_action");
        arguments.put("payload", payload);
        arguments.put("force", force);
        return arguments;
    }

    @Test
    public void reportReachesTheServerWithTheSettingsInItsCommonFields() throws Exception {
        MainActivity activity = DartSide.launch();
        // "31026" gives mcc "310" and mnc "26". These appear in the cmiscan_public fields
        // alongside the language and screen size set on the settings channel.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("31026");
        assertEquals(url, DartSide.call(activity, "cm_flutter_plugin", "changeInfocUrl", url).value);
        assertEquals("success", DartSide.call(activity, "infoc.cmreport/settings", "setLanguage", Map.of("language", "de_DE")).kind);
        assertEquals("success", DartSide.call(activity, "infoc.cmreport/settings", "setScreenSize", Map.of("resolution", 1080, "size", "6.1")).kind);
        assertEquals("310", DartSide.call(activity, "infoc.cmreport/settings", "getMCC", null).value);

        assertEquals("success", DartSide.call(activity, "cm_flutter_plugin", "report", report("scan", true)).kind);

        Map<String, Map<String, String>> record = server.nextRecord(10000);
        Map<String, String> common = record.get("cmiscan_public");
        assertEquals("de_DE", common.get("cl"));
        assertEquals("1080", common.get("resolution"));
        assertEquals("6.1", common.get("screensize"));
        assertEquals("310", common.get("mcc"));
        assertEquals("26", common.get("mnc"));
        assertEquals("{action=3, value=42, name=scan, success=1}", record.get("cmiscan_action").toString());
    }

    @Test
    public void backgroundItemsAreReportedAtStart() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // Each stored item has the form "<table> <query>". The trailing empty item produces no
            // record, which the final nextRecord(500) returning null checks.
            out.writeObject(new ArrayList<>(Arrays.asList("cmiscan_action action=1&value=7&name=later&success=0", "")));
        }
        // The preference value is a fixed prefix followed by the Base64 of the Java-serialized
        // list. It is committed before launch, which is when the items are sent.
        RuntimeEnvironment.getApplication().getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.backgroundReportItems", "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu"
                        + Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT))
                .commit();
        System.setProperty("infoc.url", url);

        DartSide.launch();

        Map<String, Map<String, String>> record = server.nextRecord(10000);
        assertEquals("{action=1, value=7, name=later, success=0}", record.get("cmiscan_action").toString());
        assertNull(server.nextRecord(500));
    }

    @Test
    public void unforcedRecordsWaitAndFailedOnesGoWithTheNextSend() throws Exception {
        MainActivity activity = DartSide.launch();
        DartSide.call(activity, "cm_flutter_plugin", "changeInfocUrl", "http://127.0.0.1:1/c/v2/");
        DartSide.call(activity, "cm_flutter_plugin", "report", report("failed", true));
        // Nothing listens on port 1, so the forced send fails. The loop waits up to ten seconds
        // (100 × 100 ms) until something is logged under the InfocClient tag, then switches back
        // to the real URL.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("InfocClient").isEmpty(); i++) {
            Thread.sleep(100);
        }
        DartSide.call(activity, "cm_flutter_plugin", "changeInfocUrl", url);
        DartSide.call(activity, "cm_flutter_plugin", "report", report("waiting", false));
        // An unforced report is held: nothing reaches the server within one second.
        assertNull(server.nextRecord(1000));

        // This forced send also carries the held records, which arrive in order: the failed one
        // first, then the waiting one, then this one.
        DartSide.call(activity, "cm_flutter_plugin", "report", report("forced", true));

        assertEquals("failed", server.nextRecord(10000).get("cmiscan_action").get("name"));
        assertEquals("waiting", server.nextRecord(10000).get("cmiscan_action").get("name"));
        assertEquals("forced", server.nextRecord(10000).get("cmiscan_action").get("name"));
    }

    @Test
    public void reportWithoutForceIsAnInvalidArg() throws Exception {
        Map<String, Object> arguments = report("scan", true);
        arguments.remove("force");
        // force is required; without it the call fails with the code "Invalid Arg".
        assertEquals("Invalid Arg", DartSide.call(DartSide.launch(), "cm_flutter_plugin", "report", arguments).code);
    }
}
