/*
 * Checks the binary record format. InfocTable parses a definition "name:id field:type ..." and
 * writeRecord writes a little-endian short id, then bytes of packed bit fields, then the other
 * fields in definition order. The last two tests go through InfocLogger after launching the app.
 * They check the header's timestamp and the messages for a missing field and an unknown table.
 */
package veltevia.cmflutterplugin.cmsinfoc;

import android.util.ArrayMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import pdf.documents.scanner.DartSide;
import veltevia.cmflutterplugin.CmFlutterPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class InfocRecordTest {

    /**
     * Builds an ArrayMap from alternating key and value arguments.
     */
    private static ArrayMap<String, String> values(String... pairs) {
        ArrayMap<String, String> values = new ArrayMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }

    @Test
    public void fieldsAreEncodedInDefinitionOrderWithBitsPackedAfterTheId() {
        InfocTable table = new InfocTable("t:7 a:int b:int64 on:bit c:byte d:short off:bit last:bit e:string f:binary");
        char[] longText = new char[4000];
        Arrays.fill(longText, 'x');
        // the long string does not fit even three times the record builder's buffer: it grows, keeping what was written
        ByteBuffer start = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);

        // Traced: a "" reads as 0, and c "300" wraps to 44 (300 − 256). d "40000" is clamped to
        // Short.MAX_VALUE. The bits on=1, off=0, last=1 pack in definition order into 0b101. The
        // string is prefixed by its length, with each byte XORed with 0x88. Binary "0a1bc" gives
        // length 2 and bytes 0x0a, 0x1b, with the odd last digit dropped. The returned buffer, not
        // start, holds the record, since growing replaces the buffer.
        ByteBuffer out = table.writeRecord(start, values("a", "", "b", "5000000000", "on", "1", "c", "300",
                "d", "40000", "off", "0", "last", "1", "e", new String(longText), "f", "0a1bc"));

        ByteBuffer in = ByteBuffer.wrap(InfocUtils.toByteArray(out)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(7, in.getShort());
        assertEquals(0b101, in.get());
        assertEquals(0, in.getInt());
        assertEquals(5000000000L, in.getLong());
        assertEquals(44, in.get());
        assertEquals(Short.MAX_VALUE, in.getShort());
        assertEquals(4000, in.getShort());
        byte[] text = new byte[4000];
        in.get(text);
        byte[] xored = new byte[4000];
        Arrays.fill(xored, (byte) ('x' ^ 0x88));
        assertArrayEquals(xored, text);
        assertEquals(2, in.getShort());
        assertEquals(0x0a, in.get());
        assertEquals(0x1b, in.get());
        assertEquals(0, in.remaining());

        // a ninth bit goes to a second byte
        InfocTable nine = new InfocTable("n:9 b1:bit b2:bit b3:bit b4:bit b5:bit b6:bit b7:bit b8:bit b9:bit");
        ByteBuffer flags = nine.writeRecord(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN), values("b1", "0",
                "b2", "0", "b3", "0", "b4", "0", "b5", "0", "b6", "0", "b7", "0", "b8", "1", "b9", "1"));
        // Id 9 as a little-endian short is 9, 0. b8 is the eighth bit, 0x80 of the first flag
        // byte, and b9 starts the second flag byte at 0x01.
        assertArrayEquals(new byte[]{9, 0, (byte) 0x80, 1}, InfocUtils.toByteArray(flags));
    }

    @Test
    public void headerCarriesTheTimeInSeconds() {
        DartSide.launch();
        byte[] record = InfocLogger.getInstance().buildRecord("cmiscan_action", "action=1&value=2&name=a&success=1",
                CmFlutterPlugin.infocDelegate.getInfocParams());
        // The time is read as a little-endian int at byte offset 3 and must be within 5 seconds of
        // the current time in seconds.
        assertEquals(System.currentTimeMillis() / 1000, ByteBuffer.wrap(record).order(ByteOrder.LITTLE_ENDIAN).getInt(3), 5);
    }

    @Test
    public void missingFieldAndUnknownTableAreRefused() {
        InfocTable table = new InfocTable("t:7 a:int b:string");
        ByteBuffer buffer = ByteBuffer.allocate(64);
        // A field in the definition that has no value fails with "No field match b".
        RuntimeException missing = assertThrows(RuntimeException.class, () -> table.writeRecord(buffer, values("a", "1")));
        assertEquals("No field match b", missing.getMessage());

        DartSide.launch();
        RuntimeException unknown = assertThrows(RuntimeException.class,
                () -> InfocLogger.getInstance().buildRecord("no_such_table", "a=1", ""));
        assertEquals("No table definition for no_such_table", unknown.getMessage());
    }
}
