/*
 * Checks the cm_flutter_plugin channel: device queries derived from the SIM operator, Android ID
 * and locale, and cubeVal lookups in configs read from a JSON file. configs writes that file and
 * points the system property "cloudconfig.file" at it before the app is launched. The @After step
 * clears the property so a later test starts with no configs. The last test calls
 * CloudConfigReader directly to show how the fallback's type decides the type of the value
 * returned.
 */
package veltevia.cmflutterplugin;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import pdf.documents.scanner.DartSide;
import pdf.documents.scanner.MainActivity;
import veltevia.cmflutterplugin.a.CloudConfigReader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CmFlutterPluginTest {

    @After
    public void clearConfigFile() {
        System.clearProperty("cloudconfig.file");
    }

    private static File configs(String json) throws Exception {
        File file = File.createTempFile("cloudconfig", ".json");
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        System.setProperty("cloudconfig.file", file.getPath());
        return file;
    }

    /**
     * Collects the three arguments cubeVal expects into a map. It returns the error code when the
     * call fails and the value otherwise, so one assertEquals covers both outcomes.
     */
    private static Object cubeVal(MainActivity activity, String section, String key, Object fallback) throws Exception {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("section", section);
        arguments.put("key", key);
        arguments.put("fallback", fallback);
        DartSide.Reply reply = DartSide.call(activity, "cm_flutter_plugin", "cubeVal", arguments);
        return reply.kind.equals("error") ? reply.code : reply.value;
    }

    @Test
    public void deviceQueriesAnswerFromTheDevice() throws Exception {
        MainActivity activity = DartSide.launch();
        // The operator "46001" splits into mcc "460", the first three digits, and mnc "01", the
        // rest.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setSimOperator("46001");
        Settings.System.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");

        assertEquals("460", DartSide.call(activity, "cm_flutter_plugin", "mcc", null).value);
        assertEquals("01", DartSide.call(activity, "cm_flutter_plugin", "mnc", null).value);
        // The 16-character Android ID comes back left-padded with zeros to 32 characters.
        assertEquals("00000000000000009774d56d682e549c", DartSide.call(activity, "cm_flutter_plugin", "uuid", null).value);
        assertEquals(Locale.getDefault().toString(), DartSide.call(activity, "cm_flutter_plugin", "getLocale", null).value);
    }

    @Test
    public void cubeValPrefersTheConfigHoldingTheKeyAndFollowsReloads() throws Exception {
        File file = configs("[{\"functionType\": 1, \"section\": \"scan\", \"content\": {\"title\": \"Scanner\"}},"
                + " {\"functionType\": 1, \"section\": \"scan\", \"content\": {\"maxPages\": 50}}]");
        MainActivity activity = DartSide.launch();

        // Both configs share the section "scan", and each key is answered by the config that holds
        // it: maxPages 50 from the second, title from the first. An unknown section gives the
        // fallback 20, and a null section is refused with "Invalid Arg".
        assertEquals(50, cubeVal(activity, "scan", "maxPages", 20));
        assertEquals("Scanner", cubeVal(activity, "scan", "title", ""));
        assertEquals(20, cubeVal(activity, "other", "maxPages", 20));
        assertEquals("Invalid Arg", cubeVal(activity, null, "maxPages", 20));

        Files.write(file.toPath(), "[{\"functionType\": 1, \"section\": \"scan\", \"content\": {\"maxPages\": 80}}]".getBytes("UTF-8"));
        // This broadcast makes the app reread the rewritten file. The main looper must be idled so
        // the receiver runs before the next query, which then sees 80.
        activity.sendBroadcast(new Intent("com.ijinshan.krcmd.deepcloudconfig.CloudDataChangeReceiver.datachange"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(80, cubeVal(activity, "scan", "maxPages", 20));
    }

    @Test
    public void valuesAreTypedByTheFallback() throws Exception {
        configs("[{\"functionType\": 2, \"section\": \"s\", \"content\": {\"n\": \"12\", \"big\": 5000000000,"
                + " \"off\": \"0\", \"on\": \"yes\"}}]");
        DartSide.launch();
        CloudConfigReader reader = CloudConfigReader.INSTANCE;

        // The same content "12" reads as the string "12" or the int 12, but with a Double fallback
        // only the fallback 1.5 comes back. A boolean reads false only for "0". Function type 3
        // has no config, so the fallback 7 is returned.
        assertEquals("12", reader.getValue(2, "s", "n", "fallback"));
        assertEquals(12, (int) reader.getValue(2, "s", "n", 0));
        // 5000000000 does not fit in an int, so a Long fallback is needed to read it.
        assertEquals(5000000000L, (long) reader.getValue(2, "s", "big", 0L));
        assertEquals(false, reader.getValue(2, "s", "off", true));
        assertEquals(true, reader.getValue(2, "s", "on", false));
        // a missing key reads as text "", which is not "0"
        assertEquals(true, reader.getValue(2, "s", "missing", false));
        assertEquals(1.5, reader.getValue(2, "s", "n", 1.5), 0);
        assertEquals(7, (int) reader.getValue(3, "s", "n", 7));
    }
}
