/*
 * Routes calls on one channel by method name: byte input goes to ImageBytesTask, and file input
 * goes to ImageFileTask, which either answers with the result or saves it to a file and answers.
 * attach has to run before Dart sends anything, because it is what installs this object as the
 * handler.
 */
package pdf.documents.scanner;

import com.c.imagetask.ImageBytesTask;
import com.c.imagetask.ImageFileTask;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Serves the image compression channel: each call is handed to a new task, which replies from its
 * worker thread.
 */
public class ActivityPlugin implements MethodChannel.MethodCallHandler {

    public ActivityPlugin attach(MainActivity activity) {
        new MethodChannel(activity.getFlutterView(), "pdf.documents.scanner/imageCompress").setMethodCallHandler(this);
        return this;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Each call builds a fresh task, so calls share no state; an unknown name answers
        // notImplemented.
        switch (call.method) {
            case "compressWithList":
                new ImageBytesTask(call, result).processAndReply();
                break;
            case "compressWithFile":
                new ImageFileTask(call, result).processAndReply();
                break;
            case "compressWithFileAndGetFile":
                new ImageFileTask(call, result).saveAndReply();
                break;
            default:
                result.notImplemented();
        }
    }
}
