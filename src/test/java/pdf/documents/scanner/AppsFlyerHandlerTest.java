/*
 * Checks that the event channel tracks only the subscribe and start-trial events and reports any
 * other method as not implemented. What was sent is read from the log under the tag AppsFlyer.
 */
package pdf.documents.scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerHandlerTest {

    @Test
    public void subscribeAndTrialAreTrackedOthersAreNotImplemented() throws Exception {
        MainActivity activity = DartSide.launch();
        Map<String, Object> purchase = new HashMap<>();
        purchase.put("revenue", 4.99);
        purchase.put("currency", "USD");

        assertEquals(Boolean.TRUE, DartSide.call(activity, "pdf.documents.scanner/appsFlyer", "af_subscribe", purchase).value);
        assertEquals(Boolean.TRUE, DartSide.call(activity, "pdf.documents.scanner/appsFlyer", "af_start_trial", null).value);
        assertEquals("notImplemented", DartSide.call(activity, "pdf.documents.scanner/appsFlyer", "af_purchase", null).kind);

        // Only the two tracked events should log under this tag. The purchase map's keys appear
        // renamed with an af_ prefix, and a null argument logs as an empty map.
        List<String> events = ShadowLog.getLogsForTag("AppsFlyer").stream().map(log -> log.msg).collect(Collectors.toList());
        assertEquals(2, events.size());
        assertEquals("event af_subscribe {af_currency=USD, af_revenue=4.99}", events.get(0));
        assertEquals("event af_start_trial {}", events.get(1));
    }
}
