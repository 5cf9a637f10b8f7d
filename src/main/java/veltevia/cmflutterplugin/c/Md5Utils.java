/*
 * Computes MD5 digests of a file or a stream by reading 1024-byte chunks, and renders them as
 * lowercase hex through toHex. Both digest methods return null instead of throwing when the input
 * is missing or reading fails.
 */
package veltevia.cmflutterplugin.c;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class Md5Utils {
    public static String md5File(File file) {
        // Directories and missing paths return null before any stream is opened.
        if (!file.isFile()) {
            return null;
        } else {
            FileInputStream fileInputStream = null;
            byte[] buffer = new byte[1024];

            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                fileInputStream = new FileInputStream(file);

                int numRead;
                while ((numRead = fileInputStream.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, numRead);
                }

                return toHex(digest.digest());
            } catch (Exception e) {
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException ignored) {
                    }
                }

            }

            // Reached only after an exception was swallowed above; by then the finally block has
            // closed the stream.
            return null;
        }
    }

    public static String md5Stream(InputStream stream) {
        if (stream == null) {
            return null;
        } else {
            byte[] buffer = new byte[1024];

            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");

                int numRead;
                while ((numRead = stream.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, numRead);
                }

                // The caller's stream is closed by this method once it has been read to the end.
                stream.close();
                return toHex(digest.digest());
            } catch (Exception e) {
                return null;
            }
        }
    }

    public static String toHex(byte[] b) {
        if (b == null) {
            return null;
        } else {
            int len = b.length;
            // Each byte becomes two characters, so the builder is sized to twice the length; a
            // 16-byte MD5 gives 32 characters.
            StringBuilder stringBuilder = new StringBuilder(len << 1);

            for (int i = 0; i < len; ++i) {
                // The high nibble comes first. The byte 0xA5 masks to 0xA0, shifts to 10 and gives
                // 'a', then the low nibble 5 gives '5', so "a5". Masking before the shift stops
                // negative bytes from carrying sign bits.
                stringBuilder.append("0123456789abcdef".charAt((b[i] & 240) >>> 4));
                stringBuilder.append("0123456789abcdef".charAt(b[i] & 15));
            }

            return stringBuilder.toString();
        }
    }
}
