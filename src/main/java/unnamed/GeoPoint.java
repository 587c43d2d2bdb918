package unnamed;

/**
 * A position as two ints in microdegrees (10^-6 degrees): x is the longitude, y the latitude.
 * TileCoords.pixelOffsetTo and GeoMath.rotatePoint also use it for a pair of pixel values.
 */
public class GeoPoint {
    public int x;
    public int y;

    public GeoPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Converts TileCoords into GeoPoint holding the longitude and latitude values in
     * microdegrees (10^-6 degrees).
     **/
    public static GeoPoint fromTile(final TileCoords tile) {
        // At any zoom the world is 2^(25-zoom) units wide, and 2^(24-zoom) units is 180 degrees.
        // At zoom 0, x = 2^24 gives longitude 0 and x = 0 gives -180000000.
        final int shift = 24 - tile.zoom;
        final int wrap = 1 << (25 - tile.zoom);
        // The mask wraps x into one world width before conversion.
        final int lon = (int) new Decimal(tile.tileX & (wrap - 1)).divideByLong(1 << shift).subtract(Decimal.ONE)
                .multiplyByLong(180000000L).toLong();
        final int lat = -(int) (Decimal.toDegrees(Decimal.atan(Decimal.exp(new Decimal(tile.tileY).divideByLong(1 << shift)
                .subtract(Decimal.ONE).multiply(Decimal.PI))))
                .multiplyByLong(2000000L).toLong() - 90000000L);
        return new GeoPoint(lon, lat);
    }

    /**
     * Converts GeoPoint(longitude, latitude in microdegrees (10^-6 degrees)) to TileCoords.
     * The latitude of the given point is clamped to the mercator range.
     **/
    public static TileCoords toTile(final GeoPoint latLon, final int zoom, final int index) {
        final int shift = 24 - zoom;
        final int x = (int) new Decimal(latLon.x + 180000000L, -6L).divideByLong(180L)
                .multiplyByLong(1 << shift).toLong();
        // Clamps to the Mercator limit of ±85.051128°. This changes the caller's GeoPoint.
        if (latLon.y > 85051128) latLon.y = 85051128;
        if (latLon.y < -85051128) latLon.y = -85051128;
        final Decimal sin = Decimal.sin(Decimal.toRadians(new Decimal(-latLon.y, -6L)));
        final int y = (int) Decimal.ln(Decimal.ONE.add(sin).divide(Decimal.ONE.subtract(sin)))
                .divide(Decimal.TWO_PI).add(Decimal.ONE)
                .multiplyByLong(1 << shift).toLong();
        final int wrap = 1 << (25 - zoom);
        final int tileX = x < 0 ? ((wrap - x) & (wrap - 1)) : (x & (wrap - 1));
        return new TileCoords(tileX, y, zoom, index);
    }
    
    /** "lat,lon" in degrees with six decimals, e.g. "39.500000,-98.350000". */
    public static String toText(GeoPoint p) {
        return StringUtil2.formatFixed(p.y, 6) + ',' + StringUtil2.formatFixed(p.x, 6);
    }

    public boolean equals(Object o) {
        return o instanceof GeoPoint && ((GeoPoint) o).x == x && ((GeoPoint) o).y == y;
    }

    public int hashCode() {
        return x * 31 + y;
    }
}
