/*
 * An integer rectangle of GeoPoint coordinates; the four-argument constructor swaps edges so that
 * left ≤ right and top ≤ bottom, and the center point and zoom level are derived from the corners.
 */
package unnamed;

public class BoundingBox implements TrackingUrls {

    public int left;
    public int right;
    public int top;
    public int bottom;

    public BoundingBox(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        normalize();
    }

    /**
     * All edges stay 0 until the public fields are assigned; normalize is not called here.
     */
    public BoundingBox() {
    }

    /**
     * Swaps edges if necessary.
     */
    public final void normalize() {
        if (this.right < left) {
            int t = left;
            left = this.right;
            this.right = t;
        }
        if (this.bottom < top) {
            int t = top;
            top = this.bottom;
            this.bottom = t;
        }
    }

    /**
     * Calculates the center of this bounding box.
     * 
     * @return center point
     */
    public final GeoPoint center() {
        // Because + binds tighter than >>, each coordinate is the floored average of two edges.
        // For example, left 10 and right 21 give 15, and -3 and 0 give -2.
        return new GeoPoint(left + this.right >> 1, top + this.bottom >> 1);
    }

    /**
     * Determines a zoom level at which the bounding box fits within the
     * maximum span.
     * 
     * @return an appropriate zoom level
     */
    public final int zoomLevel() {
        TileCoords topLeft = GeoPoint.toTile(new GeoPoint(left, top),
                0,
                1);
        TileCoords bottomRight = GeoPoint.toTile(new GeoPoint(this.right,
                this.bottom),
                0,
                1);

        // Each pass halves the level-0 tile span until it fits the screen, capped at 17. For
        // example, spans 1000 by 300 on a 240x320 screen go 500, 250, 125, so the result is 3.
        int zoomLevel = 0;
        int spanX = Math.abs(topLeft.tileX - bottomRight.tileX);
        int spanY = Math.abs(topLeft.tileY - bottomRight.tileY);

        while (zoomLevel < 17 &&
                (spanX > SettingsManager.screenWidth ||
                spanY > SettingsManager.screenHeight)) {
            zoomLevel++;
            spanX >>= 1;
            spanY >>= 1;
        }

        return zoomLevel;
    }
}
