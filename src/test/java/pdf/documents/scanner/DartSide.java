package pdf.documents.scanner;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.graphics.Bitmap;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** Plays the Dart side: starts MainActivity and sends method calls on its channels. */
public class DartSide {

    /** A reply: its kind ("success", "error" or "notImplemented"), value, and error code. */
    public static class Reply {
        public final String kind;
        public final Object value;
        public final String code;
        /** The thread that replied. */
        public final Thread thread = Thread.currentThread();

        Reply(String kind, Object value, String code) {
            this.kind = kind;
            this.value = value;
            this.code = code;
        }

        @Override
        public String toString() {
            return kind.equals("error") ? "error " + code + ": " + value : kind + (value == null ? "" : " " + value);
        }
    }

    /** Starts MainActivity (onCreate, onStart, onResume) as a new process of the app would. */
    public static MainActivity launch() {
        // ScannerConfig initialises once per process; each launch here stands for a new process.
        ReflectionHelpers.setStaticField(ScannerConfig.class, "initialized", false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Sends a call and waits up to waitMillis for its reply; null when none came. */
    public static Reply call(MainActivity activity, String channel, String method, Object arguments, long waitMillis)
            throws Exception {
        CompletableFuture<Reply> reply = new CompletableFuture<>();
        activity.getFlutterView().send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply.complete(new Reply("success", result, null));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                reply.complete(new Reply("error", errorMessage, errorCode));
            }

            @Override
            public void notImplemented() {
                reply.complete(new Reply("notImplemented", null, null));
            }
        });
        try {
            return reply.get(waitMillis, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            return null;
        }
    }

    public static Reply call(MainActivity activity, String channel, String method, Object arguments) throws Exception {
        return call(activity, channel, method, arguments, 10000);
    }

    /** Writes an ARGB picture as a PNG file, as a camera or gallery would leave it. */
    public static File png(int[] pixels, int width, int height) throws Exception {
        File file = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A picture of one colour. */
    public static File png(int argb, int width, int height) throws Exception {
        int[] pixels = new int[width * height];
        java.util.Arrays.fill(pixels, argb);
        return png(pixels, width, height);
    }
}
