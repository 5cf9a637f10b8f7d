/*
 * Receives Flutter method-channel calls on one named channel and forwards two of them as analytics
 * events through the AppsFlyer SDK, using the context of the Flutter view given at registration. A
 * subscribe call passes its revenue and currency arguments on as event values, and a trial call
 * sends an empty value map. Each handled call answers true, and any other name answers
 * not-implemented. Registration goes through the companion once the view exists, because the
 * handler keeps that view for every later call.
 */
package pdf.documents.scanner;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterView;

import java.util.HashMap;
import java.util.Map;

public final class AppsFlyerHandler implements MethodChannel.MethodCallHandler {


    /**
     * Kept only to supply a Context to each tracking call; nothing reassigns it after
     * construction.
     */
    private FlutterView flutterView;


    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Creates the channel on this view's messenger and installs a new handler bound to the
         * same view, so events are tracked against that view's context.
         */
        public final void register(FlutterView flutterView) {
            new MethodChannel(flutterView, "pdf.documents.scanner/appsFlyer").setMethodCallHandler(new AppsFlyerHandler(flutterView));
        }
    }


    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        String method = methodCall.method;
        if (method != null) {
            switch (method) {
                case "af_subscribe":
                    Log.d("af_subscribe", "revenue: " + methodCall.argument("revenue"));
                    Log.d("af_subscribe", "currency: " + methodCall.argument("currency"));
                    Map<String, Object> eventValues = new HashMap<>();
                    // Arguments are passed on as received, so a missing revenue or currency key
                    // puts null under its event key.
                    eventValues.put("af_revenue", methodCall.argument("revenue"));
                    eventValues.put("af_currency", methodCall.argument("currency"));
                    AppsFlyerLib.getInstance().trackEvent(this.flutterView.getContext(), "af_subscribe", eventValues);
                    result.success(true);
                    return;
                case "af_start_trial":
                    Map<String, Object> eventValue = new HashMap<>();
                    Log.d("af_start_trial", "1");
                    AppsFlyerLib.getInstance().trackEvent(this.flutterView.getContext(), "af_start_trial", eventValue);
                    result.success(true);
                    return;
            }
        }

        // Reached for a null method name or an unknown name.
        result.notImplemented();
    }

    public AppsFlyerHandler(FlutterView flutterView) {
        this.flutterView = flutterView;
    }
}
