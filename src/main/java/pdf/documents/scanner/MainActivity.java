/*
 * Starts the Flutter host activity and wires each native channel handler to its Flutter view in
 * onCreate. On each resume it makes sure OpenCV is loaded before the scanning code needs it. It
 * first tries the library packaged in the app, and only if that fails does it load through the
 * external manager asynchronously. The same callback is told the outcome either way.
 */
package pdf.documents.scanner;

import android.os.Bundle;
import android.util.Log;

import io.flutter.app.FlutterActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.opencv.android.BaseLoaderCallback;

import pdf.documents.scanner.filter.ImageFilterManager;

public class MainActivity extends FlutterActivity {

    public static String pendingPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Plugins are registered first and the custom channels after, and all of them use the
        // Flutter view that exists only once super.onCreate has run.
        GeneratedPluginRegistrant.registerWith(this);

        AppsFlyerHandler.Companion.register(getFlutterView());
        ScannerConfig.ScannerConfigCompanion.attachToActivity(this);
        imageCompressPlugin = new ActivityPlugin().attach(this);
        SmartScanHandler.getInstance().register(this);
        ChannelService.getInstance().register(this);
        ImageFilterManager.register(this);
    }


    private static ActivityPlugin imageCompressPlugin;

    private BaseLoaderCallback opencvCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            // 0 is the value onResume passes when the packaged library loaded; any other status
            // goes to the base callback for its default handling.
            switch (status) {
                case 0: {
                    // OpenCV loaded, nothing else to do here.
                }
                break;
                default: {
                    super.onManagerConnected(status);
                }
                break;
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (!org.opencv.android.OpenCVLoader.initDebug()) {
            // OpenCV library isn't included as internal one.
            // Trying to load it by OpenCV Manger
            Log.d("", "Internal OpenCV library not found. Using OpenCV manger for initialization");
            org.opencv.android.OpenCVLoader.initAsync("4.0.1", this, opencvCallback);
        } else {
            // OpenCV library found inside package. Using it!
            Log.d("", "OpenCV library found inside package. Using it!");
            opencvCallback.onManagerConnected(0);
        }
    }
}
