package veltevia.cmflutterplugin.kinfoc;

import android.util.Log;

import veltevia.cmflutterplugin.CmFlutterPlugin;
import veltevia.cmflutterplugin.cmsinfoc.InfocLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a record for each report and posts records, one request each, to the report URL that
 * CmFlutterPlugin.appConfig holds at sending time. Unforced records wait until limit of them wait;
 * a forced one is sent at once with all that wait. A record whose sending failed waits for the
 * next send.
 */
public class InfocClient {
    private static InfocClient instance;

    private final List<byte[]> waiting = new ArrayList<>();
    private int limit = 1;
    private boolean sendRequested;

    public static void init() {
        instance = new InfocClient();
    }

    public static InfocClient getInstance() {
        return instance;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /** Starts the sending thread, then has the app report what it kept for later. */
    public void start() {
        Thread sender = new Thread(this::sendLoop, "infoc-sender");
        sender.setDaemon(true);
        sender.start();
        CmFlutterPlugin.infocDelegate.reportBackgroundItems();
    }

    public void report(String table, String data, boolean force) {
        byte[] record = InfocLogger.getInstance().buildRecord(table, data, CmFlutterPlugin.infocDelegate.getInfocParams());
        if (record == null) {
            return;
        }
        synchronized (this) {
            waiting.add(record);
            if (force || waiting.size() >= limit) {
                sendRequested = true;
                notifyAll();
            }
        }
    }

    private void sendLoop() {
        while (true) {
            List<byte[]> batch;
            synchronized (this) {
                while (!sendRequested) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                sendRequested = false;
                batch = new ArrayList<>(waiting);
                waiting.clear();
            }
            for (byte[] record : batch) {
                if (!post(record)) {
                    synchronized (this) {
                        waiting.add(record);
                    }
                }
            }
        }
    }

    private static boolean post(byte[] record) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(CmFlutterPlugin.appConfig.getUrl()).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(record);
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.w("InfocClient", "record not sent: " + e);
            return false;
        }
    }
}
