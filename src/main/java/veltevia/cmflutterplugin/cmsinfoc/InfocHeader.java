/*
 * A fixed 13-byte record header holding size, version, timestamp, type and checksum in that order,
 * taking 2, 1, 4, 2 and 4 bytes.
 */
package veltevia.cmflutterplugin.cmsinfoc;

import java.nio.ByteBuffer;

public class InfocHeader {
    public short size = 0;
    public byte version = 0;
    public int timestamp = 0;
    public short type = 0;
    public int checksum = 0;

    /**
     * Relative puts with no capacity check, leaving the buffer positioned just past the header.
     */
    public ByteBuffer write(ByteBuffer byteBuffer) {
        byteBuffer.putShort(this.size);
        byteBuffer.put(this.version);
        byteBuffer.putInt(this.timestamp);
        byteBuffer.putShort(this.type);
        byteBuffer.putInt(this.checksum);
        return byteBuffer;
    }

    // Overwrites the header at the start of the buffer
    public ByteBuffer writeAt(ByteBuffer dst) {
        // Offsets 0, 2, 3, 7 and 9 follow the field widths used by write. Absolute puts leave the
        // position unchanged.
        dst.putShort(0, this.size);
        dst.put(2, this.version);
        dst.putInt(3, this.timestamp);
        dst.putShort(7, this.type);
        dst.putInt(9, this.checksum);
        return dst;
    }
}
