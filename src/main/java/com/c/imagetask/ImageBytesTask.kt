package com.c.imagetask

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

class ImageBytesTask(
        val call: MethodCall,
        val result: MethodChannel.Result) {

    fun processAndReply() {
        executor.execute {
            // The casts are outside the try, so bad arguments leave the call without a reply.
            val args = call.arguments as List<*>
            val bytes = args[0] as ByteArray
            val maxWidth = args[1] as Int
            val maxHeight = args[2] as Int
            val quality = args[3] as Int
            val mode = args[4] as Int
            try {
                result.success(compressResized(bytes, maxWidth, maxHeight, quality, mode))
            } catch (e: Exception) {
                result.success(null)
            }
        }
    }

    fun compressResized(arr: ByteArray, maxWidth: Int, maxHeight: Int, quality: Int, mode: Int): ByteArray {
        // Undecodable bytes give a null bitmap. The resulting exception becomes a null reply.
        val origin = BitmapFactory.decodeByteArray(arr, 0, arr.size)
        val stream = ByteArrayOutputStream()
        val ow = origin.width
        val oh = origin.height
        // Division rounded up gives a whole downscale factor that is never below 1 and keeps both
        // sides within their bounds. For 4000x3000 with a 1080x1080 limit, max(4,3)=4 gives
        // 1000x750. A zero max throws.
        val scale = Math.max(1, Math.max((ow + maxWidth - 1) / maxWidth, (oh + maxHeight - 1) / maxHeight))
        // The output is always JPEG, whatever the source format.
        ImageCompressor.prepare(Bitmap.createScaledBitmap(origin, ow / scale, oh / scale, true), mode)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream)
        return stream.toByteArray()
    }

    companion object {
        private val executor = Executors.newFixedThreadPool(5)
    }
}
