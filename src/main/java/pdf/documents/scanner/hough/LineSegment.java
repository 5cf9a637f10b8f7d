package pdf.documents.scanner.hough;

class LineSegment {
    org.opencv.core.b start;
    org.opencv.core.b end;
    org.opencv.core.b midpoint;

    LineSegment(org.opencv.core.b start, org.opencv.core.b end) {
        this.start = start;
        this.end = end;
        // Midpoint is fixed at construction; later changes to start or end don't update it.
        this.midpoint = new org.opencv.core.b((start.a+end.a)/2, (start.b+end.b)/2);
    }
}
