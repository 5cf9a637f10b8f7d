// Stand-in for the report server (a server that can't be had here). It takes the records that
// InfocClient posts, decodes each with the table definitions of kfmt.dat, checks its CRC, prints
// its fields by name and keeps it. A record that fails a check is answered 400 and not kept.
// Run: java -cp target/classes reportserver.ReportServer [port] [kfmt.dat]
package reportserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class ReportServer {
    private static final int HEADER_SIZE = 13;

    /** Table definitions by id: the name, then "field:type" for each field. */
    private final Map<Integer, String[]> tables = new HashMap<>();
    private final BlockingQueue<Map<String, Map<String, String>>> records = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public ReportServer(int port, String kfmtPath) throws IOException {
        for (String line : Files.readAllLines(Paths.get(kfmtPath), StandardCharsets.UTF_8)) {
            if (line.isEmpty()) {
                continue;
            }
            String[] tokens = line.split(" ");
            String[] head = tokens[0].split(":");
            tokens[0] = head[0];
            tables.put(Integer.parseInt(head[1]), tokens);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int status = 200;
            try (InputStream in = exchange.getRequestBody()) {
                Map<String, Map<String, String>> record = decode(in.readAllBytes());
                System.out.println("report " + record);
                records.add(record);
            } catch (RuntimeException e) {
                System.out.println("report rejected: " + e.getMessage());
                status = 400;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        String kfmt = args.length > 1 ? args[1] : "src/main/assets/flutter_assets/assets/kfmt.dat";
        ReportServer server = new ReportServer(port, kfmt);
        server.start();
        System.out.println("report server on http://127.0.0.1:" + server.port() + "/c/v2/");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The next record received, by table name and then field name, or null after the wait. */
    public Map<String, Map<String, String>> nextRecord(long timeoutMillis) throws InterruptedException {
        return records.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private Map<String, Map<String, String>> decode(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        try {
            int size = buffer.getShort() & 0xffff;
            buffer.get();
            buffer.getInt();
            buffer.getShort();
            int checksum = buffer.getInt();
            if (size != data.length) {
                throw new IllegalArgumentException("size " + size + " but " + data.length + " bytes");
            }
            CRC32 crc = new CRC32();
            crc.update(data, HEADER_SIZE, data.length - HEADER_SIZE);
            if ((int) crc.getValue() != checksum) {
                throw new IllegalArgumentException("CRC mismatch");
            }
            Map<String, Map<String, String>> record = new LinkedHashMap<>();
            while (buffer.hasRemaining()) {
                int id = buffer.getShort();
                String[] table = tables.get(id);
                if (table == null) {
                    throw new IllegalArgumentException("unknown table id " + id);
                }
                record.put(table[0], decodeTable(buffer, table));
            }
            return record;
        } catch (BufferUnderflowException e) {
            throw new IllegalArgumentException("record too short");
        }
    }

    private static Map<String, String> decodeTable(ByteBuffer buffer, String[] table) {
        List<String[]> fields = new ArrayList<>();
        int bitCount = 0;
        for (int i = 1; i < table.length; i++) {
            String[] field = table[i].split(":");
            fields.add(field);
            if (field[1].equals("bit")) {
                bitCount++;
            }
        }
        byte[] bits = new byte[(bitCount + 7) / 8];
        buffer.get(bits);
        int bitIndex = 0;
        Map<String, String> values = new LinkedHashMap<>();
        for (String[] field : fields) {
            String value;
            switch (field[1]) {
                case "int":
                    value = String.valueOf(buffer.getInt());
                    break;
                case "int64":
                    value = String.valueOf(buffer.getLong());
                    break;
                case "byte":
                    value = String.valueOf(buffer.get());
                    break;
                case "short":
                    value = String.valueOf(buffer.getShort());
                    break;
                case "bit":
                    value = String.valueOf((bits[bitIndex / 8] >> (bitIndex % 8)) & 1);
                    bitIndex++;
                    break;
                case "string":
                    byte[] text = new byte[buffer.getShort()];
                    buffer.get(text);
                    for (int i = 0; i < text.length; i++) {
                        text[i] ^= (byte) 0x88;
                    }
                    value = new String(text, StandardCharsets.UTF_8);
                    break;
                case "binary":
                    byte[] binary = new byte[buffer.getShort()];
                    buffer.get(binary);
                    StringBuilder hex = new StringBuilder();
                    for (byte b : binary) {
                        hex.append(String.format("%02x", b));
                    }
                    value = hex.toString();
                    break;
                default:
                    throw new IllegalArgumentException("unknown type " + field[1]);
            }
            values.put(field[0], value);
        }
        return values;
    }
}
