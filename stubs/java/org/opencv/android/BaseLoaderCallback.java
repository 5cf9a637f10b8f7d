// Stand-in for OpenCV's Android loader callback: a status other than success (0) is logged.
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public abstract class BaseLoaderCallback {
    public BaseLoaderCallback(Context appContext) {
    }

    public void onManagerConnected(int status) {
        if (status != 0) {
            Log.e("OpenCVLoader", "OpenCV initialisation failed, status " + status);
        }
    }
}
