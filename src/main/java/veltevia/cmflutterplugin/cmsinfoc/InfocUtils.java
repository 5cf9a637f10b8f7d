/*
 * Helpers for the record format. Lenient number parsers map bad or out-of-range text to fixed
 * values, a reader hands an asset's lines to a Listener one at a time, and a copy step returns a
 * buffer's written bytes.
 */
package veltevia.cmflutterplugin.cmsinfoc;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class InfocUtils {

    public static short parseShortOrMax(String content, int radix) {
        short rlt;
        try {
            rlt = Short.parseShort(content, radix);
        } catch (Exception e) {
            // Any failure gives 32767, including null, empty, non-numeric or out-of-range text
            // such as "40000".
            rlt = Short.MAX_VALUE;
        }
        return rlt;
    }

    public static void readAssetLines(Context context, String assetName, Listener listener) throws IOException {
        AssetManager am = context.getAssets();
        // InputStreamReader uses the platform default charset. onFinish runs only if every line
        // was read without an exception, and the reader is closed either way.
        BufferedReader reader = new BufferedReader(new InputStreamReader(am.open(assetName)));
        String text;

        try {
            while ((text = reader.readLine()) != null) {
                if (listener != null) {
                    listener.onLine(text);
                }
            }

            if (listener != null) {
                listener.onFinish();
            }
        } finally {
            reader.close();
        }
    }

    // Copies the written part of the buffer into an array of exactly that size
    public static byte[] toByteArray(ByteBuffer byteBuffer) {
        byte[] rlt = byteBuffer.array();
        ((Buffer) byteBuffer).limit(byteBuffer.position());
        ByteBuffer result = ByteBuffer.allocate(byteBuffer.position());
        result.order(ByteOrder.LITTLE_ENDIAN);
        // Only the first position bytes are copied, so a 1024-byte buffer holding 63 bytes gives a
        // 63-byte array.
        result.put(rlt, 0, byteBuffer.position());
        rlt = result.array();
        return rlt;
    }

    public static byte parseByte(String content, int radix) {
        int i;
        // Narrowing keeps the low 8 bits, so "255" gives -1. Text that is not an int throws.
        i = Integer.parseInt(content, radix);
        return (byte) i;
    }

    /**
     * Text above the int range gives Integer.MAX_VALUE, and below it Integer.MIN_VALUE. Text that
     * is not a number, or that exceeds the long range such as "99999999999999999999", gives 0.
     */
    public static int parseIntSafe(String content, int radix) {
        int rlt;
        try {
            rlt = Integer.parseInt(content, radix);
        } catch (Exception e) {
            long l;
            try {
                l = Long.parseLong(content, radix);
            } catch (Exception e1) {
                l = 0;
            }
            if (l >= Integer.MAX_VALUE) {
                rlt = Integer.MAX_VALUE;
            } else if (l <= Integer.MIN_VALUE) {
                rlt = Integer.MIN_VALUE;
            } else {
                rlt = (int) l;
            }
        }
        return rlt;
    }

    public static interface Listener {
        /**
         * Called once for each line, in file order, without the line terminator.
         */
        public void onLine(String line);

        public void onFinish();
    }

}
