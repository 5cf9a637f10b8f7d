/*
 * Produces a contrast-stretched grayscale image. prepare samples luminance into one histogram and
 * builds levelTable from it. The table is 0 below the darkest level, ramps through the midpoint
 * and is 255 from the brightest-sixth bound upward. processRows sharpens each pixel's luminance
 * over a 5x5 window, clamps it, maps it through levelTable and writes opaque gray. prepare must
 * run first.
 */
package pdf.documents.scanner.filters;

import android.graphics.Color;
import pdf.documents.scanner.filter.ImageFilter;

public class HistogramLevelFilter extends ImageFilter {
    /**
     * The non-centre weights sum to 16; the centre -1 is never used, because the centre pixel is
     * added separately.
     */
    private static final int[] kernel = {0, 0, 1, 0, 0, 0, 1, 2, 1, 0, 1, 2, -1, 2, 1, 0, 1, 2, 1, 0, 0, 0, 1, 0, 0};
    /**
     * Static, so every instance shares the table and each prepare replaces it.
     */
    private static int[] levelTable;

    private int luminance(int pixelIndex) {
        int red;
        int green;
        int blue;

        if (pixels != null) {
            int pixel = pixels[pixelIndex];
            red = (pixel >> 16) & 0xff;
            green = (pixel >> 8) & 0xff;
            blue = pixel & 0xff;
        } else {
            int index = pixelIndex * 4;
            red = sourceBytes[index] & 0xff;
            green = sourceBytes[index + 1] & 0xff;
            blue = sourceBytes[index + 2] & 0xff;
        }

        return (red * 38 + green * 75 + blue * 15) >> 7;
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
        int[] histogram = new int[256];
        int totalPixels = width * height;
        int sampleSize = totalPixels > 40000 ? 40000 : totalPixels;
        int step = totalPixels / sampleSize;
        int offset = (totalPixels % step) / 2;

        // Sample at most 40000 pixels evenly across the image.
        for (int i = offset; i < totalPixels && sampleSize > 0; i += step) {
            histogram[luminance(i)]++;
        }

        // low is the darkest level that occurs, capped at 110. high is where the brightest sixth
        // of the samples taken begins, and it is never below 180.
        int threshold = (totalPixels - offset + step - 1) / step / 6;
        int low = percentileLow(histogram, 1, 110);
        int high = percentileHigh(histogram, threshold, 180);
        // Since low is at most 110 and high is at least 180, mid sits at least 35 from each, which
        // keeps the divisions below nonzero.
        int mid = (low + high) / 2;

        levelTable = new int[256];

        // Example with low 30, high 190 (mid 110) and strength 1: input 70 gives 40*128/80 = 64,
        // and input 150 gives 255 - 64 = 191.
        for (int i = 0; i < 256; i++) {
            if (i < low) {
                levelTable[i] = 0;
            } else if (i < mid) {
                levelTable[i] = (int) ((i - low) * strength * 128.0 / (mid - low));
            } else if (i < high) {
                levelTable[i] = (int) (255.0 - (i - high) * strength * 128.0 / (mid - high));
            } else {
                levelTable[i] = 255;
            }
        }
    }

    @Override
    protected void processRows(int startY, int endY) {
        for (int y = startY; y < endY; y++) {
            // Two border rows and columns are skipped so that the 5x5 window stays inside the
            // image; this method does not write those output pixels.
            if (y < 2 || y >= height - 2) {
                continue;
            }

            for (int x = 2; x < width - 2; x++) {
                int centerLuminance = 0;
                int neighborhoodSum = 0;
                int kernelIndex = 0;

                for (int dx = -2; dx <= 2; dx++) {
                    for (int dy = -2; dy <= 2; dy++) {
                        int currentIndex = (y + dy) * width + x + dx;
                        int currentLuminance = luminance(currentIndex);

                        if (dy == 0 && dx == 0) {
                            centerLuminance = currentLuminance;
                        } else {
                            neighborhoodSum += currentLuminance * kernel[kernelIndex];
                        }

                        kernelIndex++;
                    }
                }

                // A flat area of value v gives a neighbourhood sum of 16v and returns v. A centre
                // of 200 among neighbours of 100 gives 120 + 533 = 653.
                int sharpened = (centerLuminance * 4 + neighborhoodSum) / 20
                        + (-neighborhoodSum + centerLuminance * 16) / 3;

                // Clamping keeps the index inside levelTable, because the sharpen term can go far
                // outside 0..255.
                int clamped = Math.min(255, Math.max(0, sharpened));
                int leveled = levelTable[clamped];

                outputPixels[width * y + x] = Color.argb(255, leveled, leveled, leveled);
            }
        }
    }
}
