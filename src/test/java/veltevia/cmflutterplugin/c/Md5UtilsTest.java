/*
 * Checks Md5Utils: the MD5 of a file or stream as lowercase hex, and null in place of an exception
 * for input that cannot be read.
 */
package veltevia.cmflutterplugin.c;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class Md5UtilsTest {

    @Test
    public void md5OfFileAndStreamInHex() throws IOException {
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));

        // "abc" and empty input give their standard MD5 digests. toHex writes each byte as two
        // digits, so 0x0f, 0x05 gives "0f05".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5File(file));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Utils.md5Stream(new ByteArrayInputStream(new byte[0])));
        assertEquals("0f05", Md5Utils.toHex(new byte[]{0x0f, 0x05}));
    }

    @Test
    public void unreadableInputGivesNull() {
        // A directory, a null stream, a stream whose read throws and a null byte array all give
        // null.
        assertNull(Md5Utils.md5File(new File(System.getProperty("java.io.tmpdir"))));
        assertNull(Md5Utils.md5Stream(null));
        assertNull(Md5Utils.md5Stream(new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("gone");
            }
        }));
        assertNull(Md5Utils.toHex(null));
    }
}
