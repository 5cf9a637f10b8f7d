package veltevia.cmflutterplugin.cmsinfoc;

import android.util.ArrayMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import pdf.documents.scanner.DartSide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class InfocRecordTest {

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
        char[] longText = new char[1500];
        Arrays.fill(longText, 'x');
        // the long string does not fit the record builder's buffer: it grows, keeping what was written
        ByteBuffer start = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);

        ByteBuffer out = table.writeRecord(start, values("a", "", "b", "5000000000", "on", "1", "c", "300",
                "d", "40000", "off", "0", "last", "1", "e", new String(longText), "f", "0a1bc"));

        ByteBuffer in = ByteBuffer.wrap(InfocUtils.toByteArray(out)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(7, in.getShort());
        assertEquals(0b101, in.get());
        assertEquals(0, in.getInt());
        assertEquals(5000000000L, in.getLong());
        assertEquals(44, in.get());
        assertEquals(Short.MAX_VALUE, in.getShort());
        assertEquals(1500, in.getShort());
        byte[] text = new byte[1500];
        in.get(text);
        byte[] xored = new byte[1500];
        Arrays.fill(xored, (byte) ('x' ^ 0x88));
        assertArrayEquals(xored, text);
        assertEquals(2, in.getShort());
        assertEquals(0x0a, in.get());
        assertEquals(0x1b, in.get());
        assertEquals(0, in.remaining());
    }

    @Test
    public void missingFieldAndUnknownTableAreRefused() {
        InfocTable table = new InfocTable("t:7 a:int b:string");
        ByteBuffer buffer = ByteBuffer.allocate(64);
        RuntimeException missing = assertThrows(RuntimeException.class, () -> table.writeRecord(buffer, values("a", "1")));
        assertEquals("No field match b", missing.getMessage());

        DartSide.launch();
        RuntimeException unknown = assertThrows(RuntimeException.class,
                () -> InfocLogger.getInstance().buildRecord("no_such_table", "a=1", ""));
        assertEquals("No table definition for no_such_table", unknown.getMessage());
    }
}
