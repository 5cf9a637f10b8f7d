/*
 * Base for pixel filters that turn a raw byte image into ARGB int pixels. filterBytes stores the
 * input, and filter sizes the output and calls the subclass prepare hook. It then splits the rows
 * into one chunk per CPU entry found under /sys and hands each chunk to processRows. The result
 * stays in outputPixels until toBitmap wraps it in an ARGB_8888 bitmap. release then drops all
 * buffers, so toBitmap works once per filter run.
 */
package pdf.documents.scanner.filter;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;

public abstract class ImageFilter {
    public boolean isPreview = false;
    protected int width, height;
    protected int[] outputPixels;
    protected int[] pixels;
    protected byte[] sourceBytes;
    protected double strength;

    protected abstract void processRows(int startRow, int endRow);

    int pendingThreads = 0;

    protected int[] filter(int sources_width, int sources_height, double strength) {
        Log.d("Filter", "Filter:" + getClass().getSimpleName());
        width = sources_width;
        height = sources_height;
        this.strength = strength;

        outputPixels = new int[sources_width * sources_height];

        prepare();

        // Falls back to 4 when the directory listing is refused or returns null.
        int cpuCount = 4;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            File[] files = dir.listFiles(cpuDirFilter);
            cpuCount = files.length;
        } catch (SecurityException e) {
            Log.e("Filter", "CPU Type Error:" + e);
        } catch (NullPointerException e) {
            Log.e("Filter", "CPU Type Error:" + e);
        }

        pendingThreads = cpuCount;
        // Example: 1000 rows on 3 CPUs gives 333 per chunk, so the chunks are rows 0-333, 333-666
        // and 666-1000, with the last chunk taking the remainder.
        int rowCount = sources_height / cpuCount;
        for (int i = 0; i < cpuCount - 1; i++) {
            new Thread(new RowWorker(rowCount * i, rowCount * (i + 1))).run();
        }
        // The last chunk takes the remaining rows
        new RowWorker(rowCount * (cpuCount - 1), sources_height).run();

        // Waits until each worker has decremented the counter back to zero.
        while (pendingThreads > 0) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return outputPixels;
    }

    public int[] filterBytes(byte[] data, int width, int height, double strength) {
        sourceBytes = data;
        pixels = null;
        return filter(width, height, strength);
    }

    class RowWorker implements Runnable {
        int startRow;
        int endRow;

        public RowWorker(int startRow, int endRow) {
            // Clamps the range to valid rows of the current image.
            this.startRow = startRow < 0 ? 0 : startRow;
            this.endRow = endRow > height ? height : endRow;
        }

        @Override
        public void run() {
            processRows(this.startRow, this.endRow);
            pendingThreads--;
        }
    }

    private static final FileFilter cpuDirFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            String path = pathname.getName();
            if (path.startsWith("cpu")) {
                // Accepts names like cpu0 or cpu12, where every character after the cpu prefix is
                // a digit, so entries such as cpufreq are left out; a bare cpu also passes.
                for (int i = 3; i < path.length(); i++) {
                    if (path.charAt(i) < '0' || path.charAt(i) > '9') {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
    };

    public Bitmap toBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(outputPixels, width, height, Bitmap.Config.ARGB_8888);
        release();
        return bitmap;
    }


    protected abstract void prepare();

    public void release() {
        pixels = null;
        outputPixels = null;
        sourceBytes = null;
    }
}
