package unnamed;

import javax.microedition.lcdui.Graphics;

/** Map marker showing a text label. */
public final class LabelItem extends MapMarker {

	public LabelItem(int latitude, int longitude, String message) {
		super(6, "", 17, true);

		// GeoPoint takes longitude first, the reverse of this constructor's parameter order.
		point = new GeoPoint(longitude, latitude);
		wrapLabel(message);
	}

	public final boolean drawMarker(Graphics g, TileCoords c, boolean drawLabels) {
		// Use a different marker when selected.
		markerIndex = (selected == this) ? 18 : 17;
		return super.drawMarker(g, c, drawLabels);
	}
}
