/*
 * Finds the four corners of a document in an Android bitmap with OpenCV, and separately crops a
 * bitmap to a centered region matching a view's aspect ratio. For corners, the bitmap becomes a
 * Mat and downscale shrinks it so its longer side is at most maxSize, recording the ratio in
 * scaleFactor. extractCorners then runs grayscale conversion, Canny, an Otsu threshold and
 * probabilistic Hough line detection, and houghCorners intersects the outermost near-horizontal
 * and near-vertical segments. scalePoints multiplies the corners back to full size and resets
 * scaleFactor, so downscale must run before scalePoints. Corners come back as left-top, right-top,
 * left-bottom, right-bottom.
 */
package pdf.documents.scanner.hough;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class DocumentScanner {
    /**
     * Ratio of original to downscaled size, set by downscale and read, then reset to 1, by
     * scalePoints; 1 means no shrinking took place.
     */
    private static float scaleFactor = 1;
    /**
     * Longest side, in pixels, that corner detection works on.
     */
    private static int maxSize = 200;

    /**
     * Fractions of the width and height that inset the default corners and bound where a detected
     * line's midpoint may lie.
     */
    private static double marginX;
    private static double marginY;

    enum Corner {P_LT, P_RT, P_LB, P_RB}

    /**
     * Reverses the usual order, so sorting puts the right-most segment first; compareByMidY
     * likewise puts the bottom-most first.
     */
    private static int compareByMidX(LineSegment ls1, LineSegment ls2) {
        return Double.compare(ls2.midpoint.x, ls1.midpoint.x);
    }

    private static int compareByMidY(LineSegment ls1, LineSegment ls2) {
        return Double.compare(ls2.midpoint.y, ls1.midpoint.y);
    }

    /**
     * Crops a centered region with the aspect ratio view_w/view_wh. A landscape picture is first
     * turned a quarter clockwise. Example for the rotated branch: 400x300 turns to 300x400, and
     * with rs = 1 gives rt = 0.75 <= rs, so the region is 300x300 at x = 0, y = 50.
     */
    public static Bitmap cropBitmap(Bitmap srcBmp,double view_w,double view_wh) {
        if(srcBmp == null){
            throw new IllegalArgumentException("srcBmp cannot be null");
        }
        Mat mat = new Mat ();
        Utils.bitmapToMat (srcBmp, mat,true);
        double saveWidth, saveHeight;
        int x, y;


        Log.d("HoughScan", "cropImage: view_w = "+ view_w+"view_wh = "+ view_wh);
        Log.d("HoughScan", "cropImage: img_width = "+ mat.cols()+"img_height = "+ mat.rows());
        double rs = view_w/view_wh;
        // Portrait example: a 300x400 picture with rs = 0.5 first asks for height 600, which is
        // too tall, so the region becomes 200 wide and 400 tall at x = 50, y = 0.
        if (mat.width() < mat.height()){
            saveWidth = mat.width();
            saveHeight = mat.width()/rs;


            x = 0;
            if (saveHeight > mat.height()) {
                // The view is narrower than the picture: full height, centered horizontally.
                saveHeight = mat.height();
                saveWidth = saveHeight*rs;
                x = Math.abs ((int)(mat.width()-saveWidth))/2;
            }
            y = 0-(int)(mat.height()-saveHeight);
            y = Math.abs (y)/2;
        }
        else{
            Mat dstMat = new Mat(new Size(mat.height(),mat.width()), org.opencv.core.CvType.CV_8UC4);
            rotate90Into(mat,dstMat);
            Log.d("HoughScan", "cropImage:dstMat: cols = "+ dstMat.cols()+" rows = "+ dstMat.rows());
            // rotate90Into has overwritten mat with its transpose, so mat is replaced by the
            // rotated copy before its size is read.
            mat = dstMat.clone();
            saveWidth = mat.cols();
            saveHeight = mat.rows();
            double rt = saveWidth/saveHeight;
            Log.d("HoughScan", "cropImage: rt = "+rt+" rs = "+rs);

            if(rt > rs){
                saveHeight = mat.rows();
                saveWidth  = saveHeight*rs;

                x = (int)(mat.cols()-saveWidth);
                x = Math.abs (x)/2;
                y = 0;
            }
            else{
                saveHeight = saveWidth/rs;

                x = 0;
                y = 0-(int)(mat.rows()-saveHeight);
                y = Math.abs (y)/2;
            }
        }
        Log.d("HoughScan", "cropImage: saveWidth = "+saveWidth+" saveHeight = "+saveHeight);
        Log.d("HoughScan", "cropImage: x = "+x+" y= "+y);
        //截取指定區域
        Rect rect = new Rect(x,y,(int)saveWidth,(int)saveHeight);
        // The submatrix shares pixels with mat; matToBitmap copies them into the new bitmap.
        Mat dets = new Mat (mat,rect);
        Bitmap resultBmp = Bitmap.createBitmap (dets.cols(),dets.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap (dets,resultBmp,true);
        return resultBmp;
    }

    /**
     * Intersects the segments as infinite lines using the determinant form; nearly parallel lines
     * (|d| up to 1e-6) yield defaultPoint itself. Otherwise each coordinate is held no farther out
     * than defaultPoint: for P_LT with default (20,30), an intersection at (10,40) becomes
     * (20,40).
     */
    private static org.opencv.core.Point intersectClamped(LineSegment ls0, LineSegment ls1, Corner corner, org.opencv.core.Point defaultPoint) {
        double x1 = ls0.start.x;
        double x2 = ls0.end.x;
        double y1 = ls0.start.y;
        double y2 = ls0.end.y;

        double x3 = ls1.start.x;
        double x4 = ls1.end.x;
        double y3 = ls1.start.y;
        double y4 = ls1.end.y;
        double d = (x1 - x2) * (y3 - y4) - (y1 - y2) * (x3 - x4);
        org.opencv.core.Point p =new org.opencv.core.Point();

        if (Math.abs(d) > 0.000001) {
            double a = x1 * y2 - y1 * x2;
            double b = x3 * y4 - y3 * x4;
            double x = (a * (x3 - x4) - b * (x1 - x2)) / d;
            double y = (a * (y3 - y4) - b * (y1 - y2)) / d;


            switch (corner) {
                case P_LT:
                    p.x = x > defaultPoint.x ? x : defaultPoint.x;
                    p.y = y > defaultPoint.y ? y : defaultPoint.y;
                    break;
                case P_RT:
                    p.x = x < defaultPoint.x ? x : defaultPoint.x;
                    p.y = y > defaultPoint.y ? y : defaultPoint.y;
                    break;
                case P_LB:
                    p.x = x > defaultPoint.x ? x : defaultPoint.x;
                    p.y = y < defaultPoint.y ? y : defaultPoint.y;
                    break;
                case P_RB:
                    p.x = x < defaultPoint.x ? x : defaultPoint.x;
                    p.y = y < defaultPoint.y ? y : defaultPoint.y;
                    break;
                default:
                    break;
            }
        } else {
            p = defaultPoint;
        }
        return p;
    }


    /**
     * Rotates a quarter turn clockwise: transpose, then flip around the vertical axis; src is left
     * holding its transpose.
     */
    private static void rotate90Into(Mat src,Mat dst){
        Core.transpose (src,src);
        Core.flip (src,dst,1);
    }


    public static  org.opencv.core.Point[] detectCorners(Bitmap srcBmp){
        if(srcBmp == null){
            throw new IllegalArgumentException("srcBmp cannot be null");
        }
        Mat mat = new Mat ();
        Utils.bitmapToMat (srcBmp, mat,true);
       return detectCornersFromMat(mat);
    }

    private  static org.opencv.core.Point[] detectCornersFromMat(Mat mat) {
        Mat shrinked = downscale (mat);

        return scalePoints (extractCorners (shrinked));
    }

    private static org.opencv.core.Point[] houghCorners(Mat lines, int imgWidth, int imgHeight) {

        Log.d("HoughScan", "HoughLinesP: lines.rows() = "+lines.rows());
        Log.d("HoughScan", "HoughLinesP: imgWidth = "+imgWidth+" imgHeight = "+imgHeight);

        // Margin-inset corners that serve as the answer when no lines are found, as synthetic
        // border lines, and as clamping limits.
        org.opencv.core.Point cLT = new org.opencv.core.Point(marginX*imgWidth, marginY*imgHeight);
        org.opencv.core.Point cRT = new org.opencv.core.Point(imgWidth*(1-marginX), marginY*imgHeight);
        org.opencv.core.Point cLB = new org.opencv.core.Point(marginX*imgWidth, imgHeight*(1-marginY));
        org.opencv.core.Point cRB = new org.opencv.core.Point(imgWidth*(1-marginX), imgHeight*(1-marginY));

        if (lines.rows() < 1)
            return new org.opencv.core.Point[]{cLT, cRT, cLB, cRB};

        List<LineSegment> horizontals = new ArrayList<>();
        List<LineSegment> verticals = new ArrayList<>();

        for (int i = 0; i < lines.rows(); i++) {
            double []coords = lines.get (i, 0);
            org.opencv.core.Point p1 = new org.opencv.core.Point(coords[0], coords[1]);
            org.opencv.core.Point p2 = new org.opencv.core.Point(coords[2], coords[3]);
            LineSegment ls = new LineSegment(p1, p2);

            //切边
            double dx =coords[0]-coords[2];
            double dy =coords[1]-coords[3];
            // A segment counts as horizontal when its x extent exceeds four times its y extent
            // (under about 14 degrees), and vertical in the reverse case; steeper diagonals are
            // dropped, as are lines whose midpoint lies in the margin band.
            if(Math.abs(dx)>Math.abs(dy)*4){
            	if(ls.midpoint.y>marginY*imgHeight&&ls.midpoint.y<(1-marginY)*imgHeight) {
		            horizontals.add (ls);
	            }
            }else if(Math.abs (dy)>=Math.abs (dx)*4){
	            if(ls.midpoint.x>marginX*imgWidth&&ls.midpoint.x<(1-marginX)*imgWidth) {
		            verticals.add (ls);
	            }
            }
        }
        // Tops each list up to two lines with a border line on the uncovered side: a single
        // horizontal below the middle gets the top border, one above it gets the bottom border.
        // With none, the top border is added first and, lying in the upper half for margins up to
        // one half, then triggers the bottom border too.
        if (horizontals.size() < 2) {
            if (horizontals.size() == 0
                    || horizontals.get(0).midpoint.y > imgHeight / 2) {
                horizontals.add(new LineSegment(cLT, cRT));
            }
            if (horizontals.size() == 0
                    || horizontals.get(0).midpoint.y <= imgHeight / 2) {
                horizontals.add(new LineSegment(cLB, cRB));
            }
        }
        if (verticals.size() < 2) {
            if (verticals.size() == 0
                    || verticals.get(0).midpoint.x > imgWidth / 2) {
                verticals.add(new LineSegment(cLT, cLB));
            }
            if (verticals.size() == 0
                    || verticals.get(0).midpoint.x <= imgWidth / 2) {
                verticals.add(new LineSegment(cRT, cRB));
            }
        }
        // After these descending sorts, index 0 holds the bottom-most horizontal and right-most
        // vertical, the last index the top-most and left-most.
        Collections.sort(horizontals, (ls1, ls2) -> compareByMidY(ls1, ls2));
        Collections.sort(verticals, (ls1, ls2) -> compareByMidX(ls1, ls2));

        // Each corner pairs the outermost lines on its two sides and is clamped to its margin
        // corner.
        org.opencv.core.Point pLT = intersectClamped(horizontals.get(horizontals.size() - 1), verticals.get(verticals.size() - 1), Corner.P_LT, cLT);
        org.opencv.core.Point pRT = intersectClamped(horizontals.get(horizontals.size() - 1), verticals.get(0), Corner.P_RT, cRT);
        org.opencv.core.Point pLB = intersectClamped(horizontals.get(0), verticals.get(verticals.size() - 1), Corner.P_LB, cLB);
        org.opencv.core.Point pRB = intersectClamped(horizontals.get(0), verticals.get(0), Corner.P_RB, cRB);
        return new org.opencv.core.Point[]{pLT, pRT, pLB, pRB};
    }

    private static org.opencv.core.Point[] scalePoints(org.opencv.core.Point[] corners) {
        for (int i = 0; i < corners.length; i++) {
            // Example: with scaleFactor 5, a corner at (40,30) on the shrunk image becomes
            // (200,150).
            corners[i] = new org.opencv.core.Point(corners[i].x * scaleFactor, corners[i].y * scaleFactor);
            Log.d("HoughScan", "resizeOriginScalePoints: point = "+corners[i].toString());
        }
        // Reset so a later image small enough to skip shrinking is not scaled by this call's
        // factor.
        scaleFactor = 1;
        return corners;
    }

    /**
     * 縮小圖片的大小
     */
    private static Mat downscale(Mat mat) {
        int cols = mat.cols();
        int rows = mat.rows();
        int max = cols > rows ? cols : rows;
        // Example: a 1000x750 image gives scaleFactor 5 and is resized to 200x150; an image with
        // both sides at most 200 is returned as is.
        if (max > maxSize) {
            scaleFactor = max * 1f / maxSize;
            Size size = new Size((int) (cols / scaleFactor), (int) (rows / scaleFactor));
            Mat shrinked = new Mat(size, org.opencv.core.CvType.CV_8UC3);
            Imgproc.resize(mat, shrinked, size);
            return shrinked;
        }
        return mat;
    }

    /**
     * find the edge
     */
    private static org.opencv.core.Point[] extractCorners(Mat mat) {
        Mat binary = new Mat();
        Mat gray = new Mat();
        Mat canny = new Mat();
        Mat lines = new Mat();
        Imgproc.cvtColor(mat, gray, Imgproc.COLOR_RGB2GRAY);
        // Canny with thresholds 10 and 100, a 3x3 Sobel aperture and the L2 gradient norm; Otsu
        // then picks a binarisation level from the edge map.
        Imgproc.Canny(gray, canny, 10.0, 100.0, 3, true);
        Imgproc.threshold(canny, binary, 0.0, 255.0, Imgproc.THRESH_OTSU);

        // Probabilistic Hough with 1-pixel and 1-degree resolution, at least 30 votes, segments of
        // at least 5 pixels and gaps of up to 5 pixels bridged.
        Imgproc.HoughLinesP(binary, lines, 1.0, Math.PI / 180, 30, 5.0, 5.0);

        // Coordinates stay in the shrunk image's pixels until scalePoints.
        return houghCorners(lines, mat.cols(), mat.rows());
    }
}
