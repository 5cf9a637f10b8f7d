/*
 * Compresses an encoded image passed as bytes over a Flutter method channel. processAndReply reads
 * the arguments and does the decoding and resizing through compressResized on a shared background
 * pool, then replies with the result bytes or null.
 */
package com.c.imagetask

import android.graphics.BitmapFactory
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class ImageBytesTask(
        val call: MethodCall,
        val result: MethodChannel.Result) {

    fun processAndReply() {
        executor.execute {
            val args = call.arguments as List<*>
            val bytes = args[0] as ByteArray
            val maxWidth = args[1] as Int
            val maxHeight = args[2] as Int
            val quality = args[3] as Int
            val mode = args[4] as Int
            try {
                // An exception from decoding or compressing is answered with a null result instead
                // of an error.
                result.success(compressResized(bytes, maxWidth, maxHeight, quality, mode))
            } catch (e: Exception) {
                result.success(null)
            }
        }
    }

    fun compressResized(arr: ByteArray, maxWidth: Int, maxHeight: Int, quality: Int, mode: Int): ByteArray {
        val origin = BitmapFactory.decodeByteArray(arr, 0, arr.size)
        return ImageCompressor.compress(origin, maxWidth, maxHeight, quality, mode)
    }

    companion object {
        /**
         * All instances share this pool, so at most five requests are processed at once and the
         * rest wait in the queue.
         */
        private val executor = Executors.newFixedThreadPool(5)
    }
}
