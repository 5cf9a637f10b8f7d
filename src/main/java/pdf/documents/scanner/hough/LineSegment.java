/*
 * Holds a segment's end points and the midpoint computed from them once, which the scanner filters
 * and sorts by.
 */
package pdf.documents.scanner.hough;

class LineSegment {
    org.opencv.core.Point start;
    org.opencv.core.Point end;
    org.opencv.core.Point midpoint;

    LineSegment(org.opencv.core.Point start, org.opencv.core.Point end) {
        this.start = start;
        this.end = end;
        this.midpoint = new org.opencv.core.Point((start.x+end.x)/2, (start.y+end.y)/2);
    }
}
