/*
 * Sends install-referrer broadcasts and checks what lands in the preferences file that Flutter
 * reads, under keys prefixed "flutter.". Each delivery clears the forward flag and then polls
 * until the receiver sets it again. Because of this, no check runs before the receiver's thread is
 * done.
 */
package pdf.documents.scanner;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import veltevia.cmflutterplugin.CmFlutterPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    private static Intent referrer(String action, String referrer) {
        return new Intent(action).putExtra("referrer", referrer);
    }

    /** Sends the broadcast as Play would and waits for the receiver's thread to set the forward flag. */
    private void deliver(Intent intent) throws InterruptedException {
        // Clearing the flag first makes the wait meaningful, since a flag left over from an
        // earlier delivery would pass at once.
        prefs.edit().remove("installReferralIntentForward").commit();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        awaitForwardFlag();
    }

    private void awaitForwardFlag() throws InterruptedException {
        // Polls at most 100 times 50 ms, about five seconds, before failing.
        for (int i = 0; i < 100 && !prefs.getBoolean("installReferralIntentForward", false); i++) {
            Thread.sleep(50);
        }
        assertTrue(prefs.getBoolean("installReferralIntentForward", false));
    }

    @Test
    public void campaignIsStoredAndShowsInTheNextReport() throws Exception {
        DartSide.launch();

        // The referrer is URL-encoded: %3D is = and %26 is &, so it reads
        // utm_source=news&utm_content=spring.
        deliver(referrer("com.android.vending.INSTALL_REFERRER", "utm_source%3Dnews%26utm_content%3Dspring"));

        assertEquals("news", prefs.getString("flutter.utm_source", null));
        assertEquals("spring", prefs.getString("flutter.utm_content", null));
        String common = CmFlutterPlugin.infocDelegate.getInfocParams();
        // The stored campaign appears in the common report fields as cn and cn2.
        assertTrue(common, common.contains("&cn=news&cn2=spring&"));
    }

    @Test
    public void aStoredSourceOtherThanTheDefaultIsKept() throws Exception {
        // A stored source other than "10" blocks the whole referrer, so nothing is written, not
        // even the content. A stored "10" is replaced.
        prefs.edit().putString("flutter.utm_source", "organic").commit();
        deliver(referrer("com.android.vending.INSTALL_REFERRER", "utm_source%3Dnews%26utm_content%3Dspring"));
        assertEquals("organic", prefs.getString("flutter.utm_source", null));
        assertFalse(prefs.contains("flutter.utm_content"));

        prefs.edit().putString("flutter.utm_source", "10").commit();
        deliver(referrer("com.android.vending.INSTALL_REFERRER", "utm_source%3Dnews"));
        assertEquals("news", prefs.getString("flutter.utm_source", null));
    }

    @Test
    public void emptyReferrersAndOtherActionsStoreNothingAndValuelessParametersAreSkipped() throws Exception {
        deliver(referrer("com.android.vending.INSTALL_REFERRER", ""));
        assertFalse(prefs.contains("flutter.utm_source"));

        prefs.edit().remove("installReferralIntentForward").commit();
        // Called directly with another action, the receiver still sets the forward flag but stores
        // nothing.
        new InstallReferrerReceiver().onReceive(app, referrer("android.intent.action.VIEW", "utm_source%3Dnews"));
        awaitForwardFlag();
        assertFalse(prefs.contains("flutter.utm_source"));

        // gclid has no value and the doubled & leaves an empty part. Both are skipped, and the
        // other parameters are still stored.
        deliver(referrer("com.android.vending.INSTALL_REFERRER", "utm_source%3Dnews%26gclid%26%26utm_content%3Dspring"));
        assertEquals("news", prefs.getString("flutter.utm_source", null));
        assertEquals("spring", prefs.getString("flutter.utm_content", null));
    }
}
