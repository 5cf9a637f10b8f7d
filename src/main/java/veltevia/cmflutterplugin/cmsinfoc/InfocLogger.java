/*
 * Builds binary log records from table definitions read from an asset, one definition per line.
 * buildRecord initializes from a stored context when needed and writes a placeholder header. It
 * then writes the common table and the named data table, each filled from a "k=v&k=v" string. Last
 * it rewrites the header with size, version, timestamp, type and a CRC32 of the body. Tables live
 * in one map owned by the singleton and filled once by init.
 */
package veltevia.cmflutterplugin.cmsinfoc;

import android.content.Context;
import android.util.ArrayMap;

import veltevia.cmflutterplugin.CmFlutterPlugin;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

public class InfocLogger {

    private Context context;
    private ArrayMap<String, InfocTable> tables;
    /**
     * Set once loading has run, even if loading failed. A failed asset read therefore leaves an
     * empty map, and buildRecord then reports a missing table.
     */
    private AtomicBoolean initialized;

    private InfocLogger() {
        initialized = new AtomicBoolean(false);
        tables = new ArrayMap<>();
    }

    private ArrayMap<String, String> parseQuery(String content) {
        ArrayMap<String, String> rlt = new ArrayMap<>();
        String[] parts = content.split("&");
        if (parts != null && parts.length > 0) {
            for (String p : parts) {
                if (p == null) {
                    continue;
                }
                // Later parts are dropped: "a=b=c" stores "a" with "b", while "a=" or "a" stores
                // "a" with "". A repeated key keeps its last value.
                String[] v = p.split("=");
                if (v == null || v.length <= 0) {
                    continue;
                }
                try {
                    rlt.put(v[0], v.length > 1 ? v[1] : "");
                } catch (Exception ignored) {
                }
            }
        }
        return rlt;
    }

    public static InfocLogger getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private void loadTables() {
        if (context == null) {
            return;
        }

        try {
            InfocUtils.readAssetLines(context, CmFlutterPlugin.infocDelegate.getAssetPath(), new InfocUtils.Listener() {
                @Override
                public void onLine(String line) {
                    if (line == null) {
                        return;
                    }

                    // A malformed line throws from the InfocTable constructor outside the inner
                    // try, which ends the read; tables loaded before it remain. A later line with
                    // the same name replaces the earlier table.
                    InfocTable table = new InfocTable(line);

                    try {
                        tables.put(table.getName(), table);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public byte[] buildRecord(String dataTable, String dataContent, String commonContent) {
        // Initialization happens only if a context was supplied through setContext or an earlier
        // init; otherwise the next check throws.
        if (!initialized.get() && context != null) {
            init(context);
        }

        if (!initialized.get()) {
            throw new RuntimeException("Infoc lib has not been initialized");
        }

        if (!tables.containsKey(dataTable)) {
            throw new RuntimeException("No table definition for " + dataTable);
        }

        InfocHeader header = new InfocHeader();
        // Starts at 1024 bytes in little-endian order. Growth keeps the order and the offsets, so
        // the header stays at offset 0.
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer = header.write(buffer);

        // The common table, named by appConfig, is written first. If it is not defined, null is
        // returned instead of throwing.
        InfocTable table = tables.get(CmFlutterPlugin.appConfig.getCommonTableName());
        ArrayMap<String, String> values = parseQuery(commonContent);

        if (table == null) {
            return null;
        }

        buffer = table.writeRecord(buffer, values);

        table = tables.get(dataTable);
        values = parseQuery(dataContent);
        buffer = table.writeRecord(buffer, values);

        // the checksum covers everything after the 13-byte header
        CRC32 crc32 = new CRC32();
        crc32.update(buffer.array(), 13, buffer.position() - 13);
        long checksum = crc32.getValue();

        // The size includes the header, so a 50-byte body gives 63.
        header.size = (short) buffer.position();
        header.version = CmFlutterPlugin.appConfig.getInfocVersion();
        header.timestamp = (int) CmFlutterPlugin.appConfig.getTimestamp();
        header.type = 2;
        header.checksum = (int) checksum;
        buffer = header.writeAt(buffer);

        return InfocUtils.toByteArray(buffer);
    }

    public void init(Context ctx) {
        if (initialized.get()) {
            return;
        }
        context = ctx;
        loadTables();
        initialized.set(true);
    }

    /**
     * The instance is created on the first getInstance call, through class initialization.
     */
    private static class InstanceHolder {
        private static final InfocLogger INSTANCE = new InfocLogger();
    }

}
