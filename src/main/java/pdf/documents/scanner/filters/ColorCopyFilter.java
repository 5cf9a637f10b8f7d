/*
 * Copies the source into outputPixels, forcing alpha to 255. It reads pixels when present, or
 * otherwise sourceBytes at four bytes per pixel with red, green and blue first.
 */
package pdf.documents.scanner.filters;

import android.graphics.Color;
import pdf.documents.scanner.filter.ImageFilter;

public class ColorCopyFilter extends ImageFilter {
    private int pixelToColor(int pixelIndex) {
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

        return Color.argb(255, red, green, blue);
    }

    /**
     * No statistics or buffers are needed, so there is nothing to set up.
     */
    @Override
    protected void prepare() {

    }

    @Override
    protected void processRows(int startY, int endY) {
        // Every row of the band and every column is written, with no border skipped.
        for (int y = startY; y < endY; y++) {
            for (int x = 0; x < width; x++) {
                outputPixels[width * y + x] = pixelToColor(width * y + x);
            }
        }
    }
}
