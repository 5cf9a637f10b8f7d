/*
 * A named, typed field of a binary record that serializes one text value into a growing
 * ByteBuffer. writeValue picks the encoding from the type: int, int64, byte and short are parsed
 * as decimal, string is XOR-masked and prefixed with its length, binary is hex-decoded and
 * prefixed with its length, and bit writes nothing. Each write method may return a new, larger
 * buffer, so callers must keep using the returned reference.
 */
package veltevia.cmflutterplugin.cmsinfoc;

import android.text.TextUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

public class InfocField {
    private String name;
    private String type;

    public InfocField(String name, String type) {
        this.name = name;
        this.type = type;
    }

    // Turns pairs of hex digit characters into bytes
    private static byte[] hexToBytes(byte[] bytes) {
        // An odd length drops the final character. Each pair, such as "7f", is parsed in base 16
        // and narrowed to a byte, and a pair that fails to parse leaves 0 in that slot.
        byte[] rlt = new byte[bytes.length / 2];

        for (int i = 0; i < rlt.length; i++) {
            byte h = bytes[2 * i];
            byte l = bytes[2 * i + 1];
            String binStr = String.format(Locale.US, "%c%c", h, l);
            try {
                rlt[i] = InfocUtils.parseByte(binStr, 16);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return rlt;
    }

    private static ByteBuffer ensureCapacity(ByteBuffer byteBuffer, int incrLen) {
        // Grows to three times the capacity, or to what incrLen needs when that is more; for
        // example 1024 becomes 3072.
        if (byteBuffer.capacity() < byteBuffer.position() + incrLen) {
            ByteBuffer newBuffer = ByteBuffer.allocate(Math.max(byteBuffer.capacity() + byteBuffer.capacity() * 2,
                    byteBuffer.position() + incrLen));
            // keep the bytes written so far, at the same offsets and in the same byte order
            newBuffer.order(byteBuffer.order());
            ((Buffer) byteBuffer).flip();
            newBuffer.put(byteBuffer);
            return newBuffer;
        } else {
            return byteBuffer;
        }
    }

    public String getName() {
        return this.name;
    }

    public ByteBuffer writeByte(ByteBuffer byteBuffer, byte b) {
        // Room for 8 bytes is checked although put writes one, so the buffer grows somewhat before
        // it is actually full.
        byteBuffer = ensureCapacity(byteBuffer, 8);
        byteBuffer.put(b);
        return byteBuffer;
    }

    public ByteBuffer writeInt(ByteBuffer byteBuffer, int i) {
        byteBuffer = ensureCapacity(byteBuffer, 32);
        byteBuffer.putInt(i);
        return byteBuffer;
    }

    public ByteBuffer writeLong(ByteBuffer byteBuffer, long l) {
        byteBuffer = ensureCapacity(byteBuffer, 64);
        byteBuffer.putLong(l);
        return byteBuffer;
    }

    public ByteBuffer writeValue(ByteBuffer byteBuffer, String value) {
        String tmpStr;

        if (type.equals("int")) {
            // Null or empty text is written as 0.
            tmpStr = TextUtils.isEmpty(value) ? "0" : value;
            byteBuffer = writeInt(byteBuffer, InfocUtils.parseIntSafe(tmpStr, 10));
        } else if (type.equals("int64")) {
            tmpStr = TextUtils.isEmpty(value) ? "0" : value;
            // Text that is not a number throws NumberFormatException out of writeValue.
            byteBuffer = writeLong(byteBuffer, Long.parseLong(tmpStr));
        } else if (type.equals("byte")) {
            tmpStr = TextUtils.isEmpty(value) ? "0" : value;
            // parseByte narrows the value, so "200" is written as -56; text that is not a number
            // throws.
            byteBuffer = writeByte(byteBuffer, InfocUtils.parseByte(tmpStr, 10));
        } else if (type.equals("bit")) {
            // bit fields are packed by the table, not written here
        } else if (type.equals("short")) {
            tmpStr = TextUtils.isEmpty(value) ? "0" : value;
            // Text that is not a valid short, such as "40000", is written as Short.MAX_VALUE.
            byteBuffer = writeShort(byteBuffer, InfocUtils.parseShortOrMax(tmpStr, 10));
        } else if (type.equals("string")) {
            if (TextUtils.isEmpty(value)) {
                byteBuffer = writeShort(byteBuffer, (short) 0);
            } else {
                // getBytes uses the platform default charset, and the prefix counts bytes, not
                // characters.
                byte[] bytes = value.getBytes();

                // strings are stored XOR-ed with 0x88
                for (int i = 0; i < bytes.length; i++) {
                    bytes[i] ^= 0x88;
                }

                byteBuffer = writeShort(byteBuffer, (short) bytes.length);
                byteBuffer = writeBytes(byteBuffer, bytes);
            }
        } else if (type.equals("binary")) {
            if (TextUtils.isEmpty(value)) {
                byteBuffer = writeShort(byteBuffer, (short) 0);
            } else {
                // The value is hex text, so "0aff" becomes the two bytes 0x0a and 0xff, preceded
                // by the length 2.
                byte[] bytes = hexToBytes(value.getBytes());
                byteBuffer = writeShort(byteBuffer, (short) bytes.length);
                byteBuffer = writeBytes(byteBuffer, bytes);
            }
        }
        // A type that matches no branch writes nothing and returns the buffer unchanged.
        return byteBuffer;
    }

    public ByteBuffer writeShort(ByteBuffer byteBuffer, short s) {
        byteBuffer = ensureCapacity(byteBuffer, 16);
        byteBuffer.putShort(s);
        return byteBuffer;
    }

    public ByteBuffer writeBytes(ByteBuffer byteBuffer, byte[] bytes) {
        byteBuffer = ensureCapacity(byteBuffer, bytes.length);
        byteBuffer.put(bytes);
        return byteBuffer;
    }

    public String getType() {
        return type;
    }
}
