/*
 * Parses one table definition line and writes records of that table. A record holds the id as a
 * short, then a block of bytes for all bit fields, then each non-bit field in definition order.
 * Every field must have a value in the supplied map, or a RuntimeException is thrown.
 */
package veltevia.cmflutterplugin.cmsinfoc;

import android.util.ArrayMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class InfocTable {
    private String name;
    private int id;
    private List<InfocField> fields;

    public InfocTable(String definition) {
        fields = new ArrayList<>();
        parseDefinition(definition);
    }

    // Definition line: "name:id field:type field:type ..."
    private void parseDefinition(String definition) {
        // Tokens are split on single spaces. A doubled space yields an empty token whose kv[1]
        // lookup throws, and the first token must be name:id with a decimal id.
        String[] tokens = definition.split(" ");

        int i = 0;
        for (String token : tokens) {
            String[] kv = token.split(":");
            if (i == 0) {
                name = kv[0];
                id = Integer.parseInt(kv[1]);
            } else {
                InfocField field = new InfocField(kv[0], kv[1]);
                fields.add(field);
            }
            i++;
        }

    }

    private int countBitFields() {
        int cnt = 0;
        for (InfocField field : fields) {
            if (field.getType().equals("bit")) {
                cnt++;
            }
        }
        return cnt;
    }

    public String getName() {
        return name;
    }

    public ByteBuffer writeRecord(ByteBuffer byteBuffer, ArrayMap<String, String> values) {
        int fieldCount = fields.size();

        byteBuffer = byteBuffer.putShort((short) id);
        int bitOffset = byteBuffer.position();
        int bc = countBitFields();
        // Rounds up: 10 bit fields need (10 + 7) / 8 = 2 bytes.
        int bytesForBit = (bc + 7) / 8;
        int i;
        long b = 0;

        // reserve room for the bit fields, filled in after the loop
        for (i = 0; i < bytesForBit; i++) {
            byteBuffer.put((byte) 0);
        }

        int filled = 0;
        int bitFields = 0;

        for (InfocField field : fields) {
            String key = field.getName();
            if (values.containsKey(key)) {
                String value = values.get(key);
                // writeValue writes nothing for bit fields; their values are only gathered into b.
                byteBuffer = field.writeValue(byteBuffer, value);
                if (field.getType().equals("bit")) {
                    if (value.equals("1")) {
                        // Only the exact text "1" sets a bit. Bits are numbered in the order the
                        // bit fields appear, so "1" on the third bit field adds 1 << 2 = 4.
                        b += 1L << bitFields;
                    }
                    bitFields++;
                }
                filled++;
            } else {
                throw new RuntimeException("No field match " + key);
            }

        }

        if (bitFields > 0) {
            // Absolute puts, so the position stays at the end of the record. Bit n, up to the
            // 64th, goes to reserved byte n / 8.
            for (i = 0; i < bytesForBit; i++) {
                // With b = 0x104 and two reserved bytes, bitOffset gets 0x04 and bitOffset + 1
                // gets 0x01.
                byteBuffer.put(bitOffset + i, (byte) (b >> 8 * i));
            }
        }

        if (filled < fieldCount) {
            throw new RuntimeException("Did not fill all fields for " + name);
        }

        return byteBuffer;
    }

}
