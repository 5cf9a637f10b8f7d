/*
 * Drives the app from a text script. It launches MainActivity through DartSide, then reads each
 * line of the file named by the system property "calls". A "broadcast" line is sent as an Intent;
 * any other line goes out as a method call on the named channel. dart turns the JSON arguments
 * into the shapes the channel handlers receive. Each reply is printed after "<<", and shown writes
 * any byte arrays in it to numbered files under target/replies.
 */
package pdf.documents.scanner;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches MainActivity and sends the calls listed in the file named by -Dcalls, one a
 * line: "<channel> <method> [JSON arguments]" or "broadcast <action> [JSON extras]".
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Counts the byte arrays written by shown across the whole run so each gets its own file: the
     * first is reply-1.bin, the second reply-2.bin.
     */
    private int replies;

    @Test
    public void run() throws Exception {
        // Sends the app's log output to the console, interleaved with the ">>" and "<<" lines.
        ShadowLog.stream = System.out;
        MainActivity activity = DartSide.launch();
        for (String line : Files.readAllLines(new File(System.getProperty("calls")).toPath())) {
            // Splitting into at most three parts keeps the spaces inside the JSON:
            // "cm_flutter_plugin cubeVal {\"section\": \"scan\"}" gives the channel, the method
            // and the whole JSON text. Blank lines, "#" lines and lines with fewer than two words
            // are skipped.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2 || parts[0].startsWith("#")) {
                continue;
            }
            Object arguments = parts.length > 2 ? dart(new JSONTokener(parts[2]).nextValue()) : null;
            System.out.println(">> " + line.trim());
            if (parts[0].equals("broadcast")) {
                Intent intent = new Intent(parts[1]);
                if (arguments != null) {
                    // Extras must be a JSON object, and each value goes in as its string form, so
                    // {"n": 5} puts the extra "5".
                    for (Map.Entry<String, Object> extra : ((Map<String, Object>) arguments).entrySet()) {
                        intent.putExtra(extra.getKey(), String.valueOf(extra.getValue()));
                    }
                }
                activity.sendBroadcast(intent);
                // Robolectric's main looper holds the broadcast until idled, so idle runs the
                // receivers before the next script line; the sleep then waits a further half
                // second.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(500);
                System.out.println("<< sent");
                continue;
            }
            // The last argument, 3000, is passed on to DartSide.call; a null reply prints as "no
            // reply".
            DartSide.Reply reply = DartSide.call(activity, parts[0], parts[1], arguments, 3000);
            System.out.println("<< " + (reply == null ? "no reply" : show(reply)));
        }
    }

    /** JSON as Dart's codec delivers it: lists, maps, Integer or Double, "@path" as the file's bytes. */
    private static Object dart(Object json) throws Exception {
        // Recurses through arrays and objects, keeping key order. org.json gives whole numbers as
        // Integer or Long, and these are kept as they are; any other number, such as 1.5, becomes
        // a Double.
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(dart(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, dart(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof Long) {
            return json;
        }
        if (json instanceof Number && !(json instanceof Integer)) {
            return ((Number) json).doubleValue();
        }
        // A string such as "@scan.png" is replaced by the bytes of the file scan.png, read
        // relative to the working directory.
        if (json instanceof String && ((String) json).startsWith("@")) {
            return Files.readAllBytes(new File(((String) json).substring(1)).toPath());
        }
        // JSON null becomes Java null; other strings and booleans pass through unchanged.
        return json == JSONObject.NULL ? null : json;
    }

    private String show(DartSide.Reply reply) throws Exception {
        // Only success replies have their value passed through shown; replies of any other kind
        // print by the reply's own toString.
        return reply.kind.equals("success") ? "success " + shown(reply.value) : reply.toString();
    }

    /** The value, with each byte[] written to a file and shown as that file's path. */
    private Object shown(Object value) throws Exception {
        if (value instanceof byte[]) {
            File file = new File("target/replies/reply-" + (++replies) + ".bin");
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (byte[]) value);
            return "bytes in " + file.getPath();
        }
        // Only maps are walked, and their order is kept; a byte array held inside a list is left
        // in the list and not written to a file.
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(entry.getKey(), shown(entry.getValue()));
            }
            return map;
        }
        return value;
    }
}
