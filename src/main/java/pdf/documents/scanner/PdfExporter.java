/*
 * Builds a multi-page PDF from image files. Each page entry names an image and its margins. The
 * image is decoded at reduced resolution, scaled to fit the area inside the margins with its
 * aspect ratio kept, and drawn centred on a 1190 by 1684 page. saveToFile walks the entries in
 * list order, renders each one through renderPage and drawPage, and then writes the whole document
 * to the given path.
 */
package pdf.documents.scanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class PdfExporter {

    public static class PageEntry {
        public PageEntry(String path, int num)
        {
            this.path = path;
            pageNumber = num;
        }

        final String path;

        /**
         * Margins only shrink the box the image is fitted into; drawPage centres on the full page,
         * so unequal margins do not shift the image.
         */
        public int marginLeft = 0;
        public int marginTop = 0;
        public int marginRight = 0;
        public int marginBottom = 0;

        /**
         * Passed as the page number to the PDF page builder.
         */
        private int pageNumber = 0;
    }

    public PdfExporter(List<PageEntry> pages)
    {
        this.pages = pages;
    }


    /**
     * 计算缩放比
     */
    private int calculateSampleSize(final BitmapFactory.Options options, int targetWidth, int targetHeight)
    {
        int sampleSize = 1;

        final int height = options.outHeight;
        final int width = options.outWidth;

        // Doubles the sample size while both halved sides still exceed the target, so the decoded
        // image stays at least target size. Example: a 4000x3000 image with a 1190x893 target
        // halves to 2000x1500; 1500>893 and 2000>1190 gives 2, then 750>893 fails, so it returns 2
        // and decodes 2000x1500.
        if (height > targetHeight || width > targetWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / sampleSize) > targetHeight && (halfWidth / sampleSize) > targetWidth)
            {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }

    private Bitmap scaleBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        float scaleWidth = ((float) targetWidth) / width;
        float scaleHeight = ((float) targetHeight) / height;
        matrix.postScale(scaleWidth, scaleHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    private Bitmap renderPage(PageEntry entry)
    {
        String path = entry.path;


        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(path, options);

        // Set after the bounds pass so it applies only to the real decode below; ARGB_4444 uses
        // two bytes per pixel.
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;

        int bitmapWidth = options.outWidth;
        int bitmapHeight = options.outHeight;

        int usableWidth = 1190 - entry.marginLeft - entry.marginRight;
        int usableHeight = 1684 - entry.marginTop - entry.marginBottom;

        int outputWidth = usableWidth;
        int outputHeight = usableHeight;

        // Compares cross products to find the limiting side without dividing. Example with no
        // margins and a 3000x4000 image: 1190*4000=4,760,000 is not above 3000*1684=5,052,000, so
        // the width stays 1190 and the height becomes 4000*1190/3000+0.5, truncated to 1587.
        if (usableWidth * bitmapHeight > bitmapWidth * usableHeight) {

            outputWidth = (int)((float) bitmapWidth * usableHeight / bitmapHeight + 0.5f);
        } else {
            outputHeight = (int)((float) bitmapHeight * usableWidth / bitmapWidth + 0.5f);
        }

        options.inSampleSize = calculateSampleSize(options, outputWidth, outputHeight);
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // Sampling only shrinks by powers of two, so this exact scale brings the bitmap to the
        // fitted size.
        bitmap = scaleBitmap(bitmap, outputWidth, outputHeight);

        return bitmap;
    }


    private void drawPage(Canvas canvas, PageEntry entry) {

        Bitmap bitmap = renderPage(entry);

        // The shift halves the leftover space on each axis, which centres the bitmap on the page.
        int top = (1684 - bitmap.getHeight()) >> 1;
        int left = (1190 - bitmap.getWidth()) >> 1;

        canvas.drawBitmap(bitmap, left, top, null);
    }


    public void saveToFile(String path) throws IOException
    {
        // create a new document
        PdfDocument document = new PdfDocument();

        for (PageEntry item: pages)
        {
            // create a page description
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(1190, 1684, item.pageNumber).create();
            // start a page
            PdfDocument.Page page = document.startPage(pageInfo);

            Canvas canvas = page.getCanvas();
            drawPage(canvas, item);

            // finish the page
            document.finishPage(page);

        }


        File file = new File(path);
        // The document is closed whether or not writing succeeds; an IOException from opening or
        // writing the file reaches the caller.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            document.writeTo(fos);
        } finally {
            document.close();
        }
    }

    List<PageEntry> pages;
}
