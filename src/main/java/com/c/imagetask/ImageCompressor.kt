package com.c.imagetask

import android.graphics.Bitmap
import android.graphics.Matrix
import java.io.ByteArrayOutputStream

object ImageCompressor {

    /** Turns the bitmap by mode degrees; 0 returns it as it is. */
    fun prepare(bitmap: Bitmap, mode: Int): Bitmap {
        if (mode == 0) {
            return bitmap
        }
        val matrix = Matrix()
        matrix.postRotate(mode.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Scales down by a whole factor, turns by mode degrees and gives the JPEG bytes at quality,
     * whatever the source format. Division rounded up gives a factor that is never below 1 and
     * keeps both sides within their bounds: for 4000x3000 with a 1080x1080 limit, max(4,3)=4 gives
     * 1000x750. A zero max throws.
     */
    fun compress(bitmap: Bitmap, maxWidth: Int, maxHeight: Int, quality: Int, mode: Int): ByteArray {
        val scale = Math.max(1, Math.max((bitmap.width + maxWidth - 1) / maxWidth,
                (bitmap.height + maxHeight - 1) / maxHeight))
        val stream = ByteArrayOutputStream()
        prepare(Bitmap.createScaledBitmap(bitmap, bitmap.width / scale, bitmap.height / scale, true), mode)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream)
        return stream.toByteArray()
    }
}
