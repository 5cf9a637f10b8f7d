/*
 * Compresses an image read from a file path. processAndReply replies with the compressed bytes,
 * and saveAndReply writes them to an output file and replies with that path. Both run on a
 * five-thread pool shared by all instances, and both reply null when decoding, compressing or
 * writing throws.
 */
package com.c.imagetask

import android.graphics.BitmapFactory
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executors

class ImageFileTask(
        val call: MethodCall,
        val result: MethodChannel.Result) {

    fun processAndReply() {
        executor.execute {
            val args:List<*> = call.arguments as List<*>
            val path = args[0] as String
            val maxWidth = args[1] as Int
            val maxHeight = args[2] as Int
            val quality = args[3] as Int
            val mode = args[4] as Int
            try {
                val origin = BitmapFactory.decodeFile(path)
                val compressed = ImageCompressor.compress(origin, maxWidth, maxHeight, quality, mode)
                result.success(compressed)
            } catch (e: Exception) {
                result.success(null)
            }
        }
    }

    fun saveAndReply() {
        executor.execute {
            val args:List<*> = call.arguments as List<*>
            val path = args[0] as String
            val maxWidth = args[1] as Int
            val maxHeight = args[2] as Int
            val quality = args[3] as Int
            // The argument order differs from processAndReply: the output path is at index 4 and
            // mode moves to index 5.
            val out = args[4] as String
            val mode = args[5] as Int
            try {
                val origin = BitmapFactory.decodeFile(path)
                val compressed = ImageCompressor.compress(origin, maxWidth, maxHeight, quality, mode)
                // writeBytes replaces any file that already exists at out.
                File(out).writeBytes(compressed)
                result.success(out)
            } catch (e: Exception) {
                result.success(null)
            }
        }
    }

    companion object {
        private val executor = Executors.newFixedThreadPool(5)
    }
}
