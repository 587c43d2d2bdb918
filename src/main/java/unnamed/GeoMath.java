package unnamed;

import javax.microedition.lcdui.Graphics;

/** Handy geographical math functions for tiling and map positioning. */
public final class GeoMath implements TrackingUrls {
	/**
	 * Equatorial circumference in metres (mantissa × 10^-6).
	 */
	private static Decimal earthCircumference = new Decimal(40075016685578L, -6L);
	private static final Decimal earthRadius;

	static {
		// Earth's diameter; the value is not kept
		new Decimal(12756274000L, -6L);
		// Earth radius in metres, used by distanceBetween.
		earthRadius = new Decimal(6367454L);
	}
	
									// static methods ----------

	/** Returns the truncated square root of the given value. */
	public static int sqrtInt(final long value) {
		return (int) Decimal.sqrt(new Decimal(value)).toLong();
	}

	/**
	 * Returns the ground size of one mercator unit at the given latitude and zoom,
	 * in millionths of a metre, or scaled to imperial units when metric units are off.
	 * 
	 * @param lat approximate latitude in microdegrees (10^-6 degrees) to scale at.
	 * @param zoom current zoom factor.
	 */
	public static long scaleInMeters(final int lat, final int zoom) {
		final Decimal rad =
				Decimal.toRadians(new Decimal(lat < 0 ? -lat : lat, -6L));
		// One unit is circumference × cos(lat) / 2^(25-zoom) metres, scaled by 10^6. For example,
		// zoom 25 at the equator gives 40075016685578.
		long size =
				earthCircumference.multiply(Decimal.cos(rad)).divideByLong(1 << (25 - zoom)).multiplyByLong(1000000).toLong();
		// 1 ft = 304800 millionths of a metre, so this converts to millionths of a foot.
		if (!SettingsManager.metric) size = new Decimal(size).divideByLong(304800).multiplyByLong(1000000).toLong();
		return size;
	}
	
	/**
	 * Computes the great-circle distance between two points given in microdegrees.
	 * The result is in thousandths of a metre, or scaled to imperial units when
	 * metric units are off.
	 */
	public static long distanceBetween(final GeoPoint a, final GeoPoint b) {
		final Decimal rlata = Decimal.toRadians(new Decimal(a.y, -6L));
		final Decimal rlatb = Decimal.toRadians(new Decimal(b.y, -6L));
		
		final Decimal rdlat = rlatb.subtract(rlata).divideByLong(2);
		final Decimal rdlon = Decimal.toRadians(new Decimal(b.x - a.x, -6L)).divideByLong(2);
		
		final Decimal sinRdlat = Decimal.sin(rdlat);
		final Decimal sinRdlon = Decimal.sin(rdlon);
		
		final Decimal sarc = Decimal.sqrt(
				sinRdlat.multiply(sinRdlat)
				.add(Decimal.cos(rlata).multiply(Decimal.cos(rlatb)).multiply(sinRdlon).multiply(sinRdlon)));
		final Decimal cdist = Decimal.asin(sarc).multiplyByLong(2);
		
		Decimal meters = cdist.multiply(earthRadius);
		if (!SettingsManager.metric) meters = meters.divideByLong(304800).multiplyByLong(1000000);
		return meters.multiplyByLong(1000).toLong();
	}

	/**
	 * Rotates the provided pos around center by degrees.
	 * 
	 * @param x base absolute x coordinates in mercator units.
	 * @param y base absolute y coordinates in mercator units.
	 * @param center coordinates in mercator units. X is used as longitude, y as latitude.
	 * @param degrees milli-degrees, not microdegrees.
	 * @return new coords rotated around center. The returned coordinates are in mercator units.
	 */
	public static GeoPoint rotatePoint(final int x, final int y, final GeoPoint center, final int degrees) {
		final Decimal rad = Decimal.toRadians(new Decimal(degrees, -3L));
		final Decimal cos = Decimal.cos(rad);
		final Decimal sin = Decimal.sin(rad);
		// Expands center + R·(p − center) for a rotation by the given angle, so the center point
		// maps to itself. With degrees = 90000 (90°), x−cx becomes y−cy.
		final Decimal newX =
				cos.multiplyByLong(x).subtract(sin.multiplyByLong(y)).add(Decimal.ONE.subtract(cos).multiplyByLong(center.x)).add(sin.multiplyByLong(center.y));
		final Decimal newY =
				cos.multiplyByLong(y).add(sin.multiplyByLong(x)).add(Decimal.ONE.subtract(cos).multiplyByLong(center.y)).subtract(sin.multiplyByLong(center.x));
		return new GeoPoint(
				(int) newX.toLong(),
				(int) newY.toLong());
	}

	/** Draws an emphasized line, together with two copies offset diagonally by one pixel. */
	public static void drawThickLine(final Graphics g, final int x, final int y, final int x2, final int y2) {
		g.drawLine(x - 1, y - 1, x2 - 1, y2 - 1);
		g.drawLine(x, y, x2, y2);
		g.drawLine(x + 1, y + 1, x2 + 1, y2 + 1);
	}
}
