/*
 * Stretches the contrast of each colour channel separately. prepare samples the image into red,
 * green and blue histograms. For each channel it finds the darkest level present and the level
 * where the brightest twentieth begins, and it builds a 256-entry lookup table. processRows maps
 * every pixel through the three tables with alpha 255. prepare must run first, because mappedColor
 * indexes channelTables directly.
 */
package pdf.documents.scanner.filters;

import android.graphics.Color;
import pdf.documents.scanner.filter.ImageFilter;

public class ColorLevelsFilter extends ImageFilter {
    /**
     * Static, so all instances share one set of tables and each prepare replaces them; index 0 is
     * red, 1 is green and 2 is blue.
     */
    private static int[][] channelTables;

    private int mappedColor(int pixelIndex) {
        int red;
        int green;
        int blue;

        if (pixels != null) {
            int pixel = pixels[pixelIndex];
            red = channelTables[0][(pixel >> 16) & 0xff];
            green = channelTables[1][(pixel >> 8) & 0xff];
            blue = channelTables[2][pixel & 0xff];
        } else {
            int index = pixelIndex * 4;
            red = channelTables[0][sourceBytes[index] & 0xff];
            green = channelTables[1][sourceBytes[index + 1] & 0xff];
            blue = channelTables[2][sourceBytes[index + 2] & 0xff];
        }

        return Color.argb(255, red, green, blue);
    }

    // First level from the bottom at which the cumulative count reaches target, capped at maxValue.
    private int percentileLow(int[] histogram, int target, int maxValue) {
        int sum = 0;
        int level = 0;

        while (true) {
            sum += histogram[level];
            if (sum >= target || level >= maxValue) {
                return level;
            }
            level++;
        }
    }

    // First level from the top at which the cumulative count reaches target, capped at minValue.
    private int percentileHigh(int[] histogram, int target, int minValue) {
        int sum = 0;
        int level = 255;

        while (true) {
            sum += histogram[level];
            if (sum >= target || level <= minValue) {
                return level;
            }
            level--;
        }
    }

    @Override
    protected void prepare() {
        int[] redHistogram = new int[256];
        int[] greenHistogram = new int[256];
        int[] blueHistogram = new int[256];
        int totalPixels = width * height;
        int sampleSize = totalPixels > 40000 ? 40000 : totalPixels;
        int step = totalPixels / sampleSize;
        int offset = (totalPixels % step) / 2;

        // Sample at most 40000 pixels evenly across the image.
        for (int i = offset; i < totalPixels && sampleSize > 0; i += step) {
            if (pixels != null) {
                int pixel = pixels[i];
                redHistogram[(pixel >> 16) & 0xff]++;
                greenHistogram[(pixel >> 8) & 0xff]++;
                blueHistogram[pixel & 0xff]++;
            } else {
                int index = i * 4;
                redHistogram[sourceBytes[index] & 0xff]++;
                greenHistogram[sourceBytes[index + 1] & 0xff]++;
                blueHistogram[sourceBytes[index + 2] & 0xff]++;
            }
        }

        // The number of samples taken is ceil((totalPixels - offset) / step), so the target is 5%
        // of them, e.g. 2000 of 40000 for a 1000x1000 image.
        int threshold = (totalPixels - offset + step - 1) / step / 20;
        int redLow = percentileLow(redHistogram, 1, 110);
        int greenLow = percentileLow(greenHistogram, 1, 110);
        int blueLow = percentileLow(blueHistogram, 1, 110);
        int redHigh = percentileHigh(redHistogram, threshold, 180);
        int greenHigh = percentileHigh(greenHistogram, threshold, 180);
        int blueHigh = percentileHigh(blueHistogram, threshold, 180);

        // Since each low is at most 110 and each high is at least 180, each mid lies at least 35
        // from both ends, so the divisions below never divide by zero.
        int redMid = (redLow + redHigh) / 2;
        int greenMid = (greenLow + greenHigh) / 2;
        int blueMid = (blueLow + blueHigh) / 2;

        channelTables = new int[3][];
        channelTables[0] = new int[256];
        channelTables[1] = new int[256];
        channelTables[2] = new int[256];

        // Each table is 0 below low and climbs linearly from 0 toward strength*128 up to mid. It
        // then runs from 255 - strength*128 at mid to 255 at high, and stays 255 above. With low
        // 20, high 220 (mid 120) and strength 1, input 70 maps to 64 and input 170 maps to 191.
        for (int i = 0; i < 256; i++) {
            if (i < redLow) {
                channelTables[0][i] = 0;
            } else if (i < redMid) {
                channelTables[0][i] = (int) ((i - redLow) * strength * 128.0 / (redMid - redLow));
            } else if (i < redHigh) {
                // Both (i - high) and (mid - high) are negative here, so their ratio is positive
                // and the output falls as i moves down from high.
                channelTables[0][i] = (int) (255.0 - (i - redHigh) * strength * 128.0 / (redMid - redHigh));
            } else {
                channelTables[0][i] = 255;
            }

            if (i < greenLow) {
                channelTables[1][i] = 0;
            } else if (i < greenMid) {
                channelTables[1][i] = (int) ((i - greenLow) * strength * 128.0 / (greenMid - greenLow));
            } else if (i < greenHigh) {
                channelTables[1][i] = (int) (255.0 - (i - greenHigh) * strength * 128.0 / (greenMid - greenHigh));
            } else {
                channelTables[1][i] = 255;
            }

            if (i < blueLow) {
                channelTables[2][i] = 0;
            } else if (i < blueMid) {
                channelTables[2][i] = (int) ((i - blueLow) * strength * 128.0 / (blueMid - blueLow));
            } else if (i < blueHigh) {
                channelTables[2][i] = (int) (255.0 - (i - blueHigh) * strength * 128.0 / (blueMid - blueHigh));
            } else {
                channelTables[2][i] = 255;
            }
        }
    }

    @Override
    protected void processRows(int startY, int endY) {
        // Borders are included, since no neighbourhood window is read.
        for (int y = startY; y < endY; y++) {
            for (int x = 0; x < width; x++) {
                outputPixels[width * y + x] = mappedColor(width * y + x);
            }
        }
    }
}
