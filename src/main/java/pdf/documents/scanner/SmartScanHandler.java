/*
 * Answers the smart-scan channel call. It loads the image at the given path, downsampled to
 * roughly 1000 pixels on the longer side. A camera image is first cropped by the scanner and the
 * file is overwritten with that crop as PNG. The handler then asks the scanner for document
 * corners and replies with their coordinates divided by the bitmap width, followed by the width
 * and height. With no four corners the reply is an empty list; with an unreadable image the call
 * fails with the path. One lazily created instance is registered on the activity's Flutter view.
 */
package pdf.documents.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import pdf.documents.scanner.hough.DocumentScanner;

public class SmartScanHandler {
    private static SmartScanHandler instance;
    SmartScanHandler(){

    }

    void register(MainActivity activity){
        new MethodChannel(activity.getFlutterView(), "pdf.documents.scanner/smartScan").setMethodCallHandler((methodCall, result) -> handleCall(methodCall, result));
    }

    private void handleCall(MethodCall methodCall, MethodChannel.Result result){
        if (methodCall.method.equals("smart_scan")) {
            Log.d("******SmartScan*****", "init: methodCall = " + "smart_scan");
            Map<String, Object> args = methodCall.arguments();
            String path = (String) args.get("imagePath");
            // The cast unboxes the value, so a missing isFromCamera key throws instead of counting
            // as false.
            boolean isFromCamera = (boolean) args.get("isFromCamera");
            Log.d("******SmartScan*****", "init: imagePath= " + path + " isFromCamera= " + isFromCamera);
            List<Double> reply = new ArrayList<>();

            Bitmap bitmap = loadBitmap(path);
            if (bitmap != null) {
                if (isFromCamera) {
                    // w and h must arrive as doubles, since this cast does not accept an integer
                    // value.
                    double width = (double) args.get("w");
                    double height = (double) args.get("h");
                    bitmap = DocumentScanner.cropBitmap(bitmap, width, height);
                    // Overwrites the source file with the cropped and downsampled image, so later
                    // reads of this path see the crop.
                    saveBitmap(bitmap, path);
                }
                org.opencv.core.Point[] points = DocumentScanner.detectCorners(bitmap);
                Log.d("******SmartScan*****", "init: points = " + Arrays.toString(points));
                if (points != null && points.length == 4) {
                    // Reply layout: x0, y0 through x3, y3, each divided by the width, then the
                    // width and height in pixels. For example, a corner at (500, 250) on a
                    // 1000-wide bitmap gives 0.5 and 0.25.
                    reply.add(points[0].x / bitmap.getWidth());
                    reply.add(points[0].y / bitmap.getWidth());
                    reply.add(points[1].x / bitmap.getWidth());
                    reply.add(points[1].y / bitmap.getWidth());
                    reply.add(points[2].x / bitmap.getWidth());
                    reply.add(points[2].y / bitmap.getWidth());
                    reply.add(points[3].x / bitmap.getWidth());
                    reply.add(points[3].y / bitmap.getWidth());
                    reply.add((double) bitmap.getWidth());
                    reply.add((double) bitmap.getHeight());
                }

                // Also sent when detection found no four corners, in which case the list is empty.
                result.success(reply);
            } else {
                result.error("BITMAP IS NULL", path, null);
            }

        } else {
            result.notImplemented();
        }
    }

    public static SmartScanHandler getInstance() {
        // Created on first use; later calls return the same instance.
        if (instance == null) {
            instance = new SmartScanHandler();
        }
        return instance;
    }

    private void saveBitmap(Bitmap bitmap, String path) {
        File file = new File(path);
        try {
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file));
            // PNG is lossless, so the quality value has no effect; write errors are only printed,
            // and the caller continues with the bitmap it already holds.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Bitmap loadBitmap(String path) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options optionsCropped = new BitmapFactory.Options();
            optionsCropped.inJustDecodeBounds = true;
            // The first pass only reads the dimensions, and it consumes its stream, so a fresh
            // stream is opened for the real decode.
            try (FileInputStream in = new FileInputStream(path)) {
                BitmapFactory.decodeStream(in, new Rect(), optionsCropped);
            }
            optionsCropped.inJustDecodeBounds = false;
            optionsCropped.inSampleSize = calculateSampleSize(optionsCropped);
            try (FileInputStream in = new FileInputStream(path)) {
                bitmap = BitmapFactory.decodeStream(in, new Rect(), optionsCropped);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when the file cannot be opened or decoded, which the caller turns into a channel
        // error.
        return bitmap;
    }


    private int calculateSampleSize(final BitmapFactory.Options options) {

        // Only the larger side decides the result. Example: 4032x3024 gives 4032/1000 = 4. Sides
        // up to 1000 give 1.
        int width = options.outWidth;
        int height = options.outHeight;

        int sampleSize = 1;
        if (width > 1000 || height > 1000) {
            if (width > height) {
                sampleSize = width / 1000;
            } else {
                sampleSize = height / 1000;
            }
        }

        return sampleSize < 1 ? 1 : sampleSize;
    }
}
