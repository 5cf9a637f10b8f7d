/*
 * Converts the image to pure black and white. prepare samples luminance to choose a threshold
 * midway between the darkest level present and the level where the brightest twentieth of samples
 * begins, and allocates two byte buffers. processRows then sharpens each pixel over a 5x5 window
 * and compares the result with that threshold. In preview mode the result goes straight to
 * outputPixels; otherwise it fills binaryBuffer, is eroded into erodedBuffer and spread back into
 * outputPixels. prepare must run before processRows.
 */
package pdf.documents.scanner.filters;

import android.graphics.Color;
import pdf.documents.scanner.filter.ImageFilter;

public class BinarizeFilter extends ImageFilter {
    /**
     * The centre -1 is never used, since the centre pixel is handled apart; the other weights sum
     * to 16, which the non-preview formula balances.
     */
    private static final int[] kernelSoft = {0, 0, 1, 0, 0, 0, 1, 2, 1, 0, 1, 2, -1, 2, 1, 0, 1, 2, 1, 0, 0, 0, 1, 0, 0};
    /**
     * Only the four direct neighbours weigh 1, summing to 4 for the preview formula.
     */
    private static final int[] kernelSharp = {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, -1, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] kernelBlur = {1, 1, 1, 1, 1, 1, 1, 1, 1};
    /**
     * Holds 1 where the sharpened luminance exceeds threshold, else 0; cells in the two-pixel
     * border are never written and stay 0.
     */
    private byte[] binaryBuffer;
    private byte[] erodedBuffer;
    private int threshold;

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

        // The weights 38+75+15 sum to 128, so the shift by 7 keeps the result within 0..255, and
        // pure white gives 255.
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

        // The numerator is the number of samples taken, ceil((totalPixels - offset) / step), so
        // the target is 5% of them: 1000x1000 gives step 25, 40000 samples and a target of 2000.
        // Fewer than 20 samples gives 0, and percentileHigh then returns 255.
        int threshold = (totalPixels - offset + step - 1) / step / 20;
        int low = percentileLow(histogram, 1, 110);
        int high = percentileHigh(histogram, threshold, 180);
        // For example, low 20 and high 230 give 125.
        this.threshold = (low + high) / 2;

        binaryBuffer = new byte[width * height];
        erodedBuffer = new byte[width * height];
    }

    @Override
    protected void processRows(int startY, int endY) {
        int[] activeKernel = isPreview ? kernelSharp : kernelSoft;

        for (int y = startY; y < endY; y++) {
            // Two rows at the top and bottom, and two columns on each side below, are skipped so
            // that the 5x5 window stays inside the image.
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
                            neighborhoodSum += currentLuminance * activeKernel[kernelIndex];
                        }

                        kernelIndex++;
                    }
                }

                int sharpened;

                // Both formulas average a local blur with a centre-minus-neighbours term, and a
                // flat area of value v comes out as v. Non-preview example: a centre of 200 among
                // neighbours of 100 gives ((1600+800)/20 + (3400-1600))/2 = 960, which is far
                // above threshold.
                if (isPreview) {
                    sharpened = ((neighborhoodSum + centerLuminance * 2) / 6
                            + (-neighborhoodSum + centerLuminance * 4 + centerLuminance)) / 2;
                } else {
                    sharpened = ((neighborhoodSum + centerLuminance * 4) / 20
                            + (-neighborhoodSum + centerLuminance * 16 + centerLuminance)) / 2;
                }

                if (!isPreview) {
                    binaryBuffer[y * width + x] = sharpened > threshold ? (byte) 1 : 0;
                } else {
                    outputPixels[width * y + x] = sharpened > threshold ? Color.WHITE : Color.BLACK;
                }
            }
        }

        // At the band's first and last rows, these 3x3 passes read buffer rows outside [startY,
        // endY), which only the calls covering those rows fill.
        if (!isPreview) {
            // Keep a pixel only when its whole 3x3 neighbourhood is set.
            for (int y = startY; y < endY; y++) {
                if (y < 1 || y >= height - 1) {
                    continue;
                }

                for (int x = 1; x < width - 1; x++) {
                    int sum = 0;
                    int kernelIndex = 0;

                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            sum += binaryBuffer[(y + dy) * width + x + dx] * kernelBlur[kernelIndex];
                            kernelIndex++;
                        }
                    }

                    erodedBuffer[y * width + x] = sum > 8 ? (byte) 1 : 0;
                }
            }

            // White when more than one neighbour survived erosion, else black.
            for (int y = startY; y < endY; y++) {
                if (y < 1 || y >= height - 1) {
                    continue;
                }

                for (int x = 1; x < width - 1; x++) {
                    int sum = 0;
                    int kernelIndex = 0;

                    for (int dy = -1; dy <= 1; dy++) {
                        for (int dx = -1; dx <= 1; dx++) {
                            sum += erodedBuffer[(y + dy) * width + x + dx] * kernelBlur[kernelIndex];
                            kernelIndex++;
                        }
                    }

                    // The centre cell counts toward the sum, so an isolated eroded pixel with no
                    // set neighbours stays black.
                    outputPixels[width * y + x] = sum > 1 ? Color.WHITE : Color.BLACK;
                }
            }
        }
    }

    @Override
    public void release() {
        binaryBuffer = null;
        erodedBuffer = null;
        // The buffers are dropped before the base release; the next prepare allocates them again.
        super.release();
    }
}
