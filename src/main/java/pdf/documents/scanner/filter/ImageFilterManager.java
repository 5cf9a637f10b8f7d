/*
 * Runs image filters for Flutter over one channel and keeps shared static state. setImage stores
 * the raw bytes and size, and releaseImage drops the image. generate filters the stored image on a
 * single background worker and replies with a JPEG. The last result bitmap and its config are
 * cached, so generate calls with the same type and strength only rescale and re-encode. setImage
 * and releaseImage both clear that cache, so the next generate recomputes.
 */
package pdf.documents.scanner.filter;

import android.graphics.Bitmap;
import android.util.Log;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pdf.documents.scanner.MainActivity;

public class ImageFilterManager {

    private static String channelName = "plugins.iscan/image_filter";
    /**
     * Written by setImage on the channel thread and read by generate when its worker task runs.
     */
    private static byte[] imageData;
    private static int imageWidth;
    private static int imageHeight;
    private static Bitmap resultBitmap;
    /**
     * Together with resultBitmap, decides whether generate can reuse the last output.
     */
    private static FilterConfig currentConfig;
    // One worker, so generate calls run one after another off the platform thread.
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();


    public static void register(MainActivity activity){
        MethodChannel channel = new MethodChannel(activity.getFlutterView(), channelName);
        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler(){
            @Override
            public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
                if( call.method.equals("setImage") )
                {
                    Map<String,Object> map = call.arguments();
                    imageData = (byte[]) map.get("data");
                    imageWidth = (int) map.get("width");
                    imageHeight = (int) map.get("height");
                }
                // Clear the image
                else if( call.method.equals("releaseImage") )
                {
                    imageData = null;

                    if( resultBitmap != null )
                    {
                        resultBitmap.recycle();
                    }
                }
                else if( call.method.equals("generate") )
                {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Map<String,Object> args = call.arguments();

                            // type is an ordinal into FilterType, so a value outside its range
                            // throws.
                            int type = (int) args.get("type");
                            double par1 = (double) args.get("par1");
                            int width = (int)args.get("width");
                            int height = (int)args.get("height");

                            String filePath = (String)args.get("filePath");
                            boolean compress =  (boolean)args.get("compress");

                            // isPreview is optional and defaults to false; the other keys are cast
                            // directly and must be present.
                            boolean isPreview= args.containsKey("isPreview")?(boolean)args.get("isPreview"):false;
                            FilterConfig config = new FilterConfig(FilterConfig.FilterType.values()[type],par1);

                            // Recalculate if the config changed or no result is cached
                            if (!config.equals(currentConfig) || resultBitmap == null) {

                                Log.d("ImageFilterManager", "needCalc" + config);

                                currentConfig = config;
                                currentConfig.filter.isPreview = isPreview;

                                currentConfig.filter.filterBytes(imageData,imageWidth,imageHeight,par1);
                                resultBitmap = currentConfig.filter.toBitmap();
                            }

                            Log.d("ImageFilterManager", "CalcOver:" + (resultBitmap != null));

                            Map<String, Object> ret = new HashMap<>();

                            ret.put("filePath", filePath);
                            Bitmap outputBitmap = resultBitmap;
                            // Rescales only when a nonzero size differs from the source. Example:
                            // a 2000x1500 source with a 400x300 request gets a scaled copy; a 0x0
                            // or 2000x1500 request reuses the cached bitmap.
                            if (height != 0 && width != 0 && (height != imageHeight || width != imageWidth)) {
                                outputBitmap = Bitmap.createScaledBitmap(resultBitmap, width, height, true);
                            }
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            // Encodes at JPEG quality 40, and the reply carries these bytes with
                            // the requested filePath echoed back.
                            outputBitmap.compress(Bitmap.CompressFormat.JPEG, 40, byteArrayOutputStream);
                            ret.put("pixels", byteArrayOutputStream.toByteArray());

                            result.success(ret);

                        }
                    });
                    // Returns at once; the worker replies later, so the cache clearing below never
                    // runs for generate.
                    return;
                }
                else {
                    result.notImplemented();
                    return;
                }

                // Reached only after setImage or releaseImage, so the next generate cannot reuse
                // output made from another image.
                resultBitmap =null;
                currentConfig = null;
                result.success("Success");
            }
        });
    }
}
