// Stand-in for OpenCV's Android loader: initDebug loads the native library that the openpnp
// package ships for this machine. There is no OpenCV Manager app here, so initAsync loads the same
// way and reports the outcome to the callback.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    public static boolean initDebug() {
        try {
            nu.pattern.OpenCV.loadLocally();
            return true;
        } catch (Throwable e) {
            Log.e("OpenCVLoader", "OpenCV native library not loaded: " + e);
            return false;
        }
    }

    public static boolean initAsync(String version, Context appContext, BaseLoaderCallback callback) {
        boolean loaded = initDebug();
        // 0 is success, 255 is an initialisation failure
        callback.onManagerConnected(loaded ? 0 : 255);
        return loaded;
    }
}
