package unnamed;

/** POJO with numeric values identifying a map tile index and viewport. */
public class TileCoords {
	public int tileX;
	public int tileY;
	public int zoom;
	public int index;

									// constructors ----------

	public TileCoords(final int tileX, final int tileY, final int zoom, final int index) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoom = zoom;
		this.index = index;
	}

	/** Returns the screen position (x, y) of newPos while this location is the screen centre. */
	public final GeoPoint pixelOffsetTo(final TileCoords newPos) {
		return new GeoPoint(
				newPos.tileX - this.tileX + SettingsManager.centerX,
				newPos.tileY - this.tileY + SettingsManager.centerY);
	}

	/**
	 * Creates a clone of this object.
	 * 
	 * @return new object with equal tileX, tileY, zoom, and index values.
	 */
	public final TileCoords copy() {
		return new TileCoords(
				this.tileX,
				this.tileY,
				this.zoom,
				this.index);
	}
	
	public boolean equals(final Object o) {
		if (o == null || !(o instanceof TileCoords)) return false;
		final TileCoords pos = (TileCoords) o;
		if (this.tileX != pos.tileX
				|| this.tileY != pos.tileY
				|| this.zoom != pos.zoom
				|| this.index != pos.index)
			return false;
		return true;
	}
}
