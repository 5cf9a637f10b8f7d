package pdf.documents.scanner;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves the "pdf.documents.scanner/appsFlyer" channel. Each known method tracks one event and
 * replies true.
 */
public final class AppsFlyerHandler implements MethodChannel.MethodCallHandler {


    private FlutterView flutterView;


    /**
     * Companion class declaration with register function
     */
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final void register(FlutterView flutterView) {
            (new MethodChannel((BinaryMessenger) flutterView, "pdf.documents.scanner/appsFlyer")).setMethodCallHandler(new AppsFlyerHandler(flutterView));
        }
    }


    /**
     * onMethodCall override
     */
    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result methodChannelResultInterface) {
        String method = methodCall.method;
        if (method != null) {
            // Each case pairs a hash constant with an equals check, so a matching hash alone never
            // tracks an event. Renaming a method means changing both.
            switch (method.hashCode()) {
                case 56605104:
                    if (method.equals("af_subscribe")) {
                        Log.d("af_subscribe", "revenue: " + methodCall.argument("revenue"));
                        Log.d("af_subscribe", "currency: " + methodCall.argument("currency"));
                        Map<String, Object> eventValues = (Map) (new HashMap());
                        // Missing arguments are stored as null values, not rejected.
                        eventValues.put("af_revenue", methodCall.argument("revenue"));
                        eventValues.put("af_currency", methodCall.argument("currency"));
                        AppsFlyerLib.getInstance().trackEvent(this.flutterView.getContext(), "af_subscribe", eventValues);
                        methodChannelResultInterface.success(true);
                        return;
                    }
                    break;
                case 493436895:
                    if (method.equals("af_start_trial")) {
                        Map<String, Object> eventValue = (Map) (new HashMap());
                        Log.d("af_start_trial", "1");
                        AppsFlyerLib.getInstance().trackEvent(this.flutterView.getContext(), "af_start_trial", eventValue);
                        methodChannelResultInterface.success(true);
                        return;
                    }
            }
        }

        // Reached for a null method name, an unknown name, or a hash match that fails equals.
        methodChannelResultInterface.notImplemented();
    }

    public AppsFlyerHandler(FlutterView flutterView) {
        this.flutterView = flutterView;
    }
}
