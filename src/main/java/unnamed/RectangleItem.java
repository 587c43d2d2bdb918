/*
 * Parses a rectangle from '|'-separated text, keeps its bounds and centre, and draws it as a
 * two-tone outline on the map. updateScreenPos converts the corners to tile coordinates for a zoom
 * and index and caches them; drawMarker and isTouching call it first, so they always use corners
 * for the requested view.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

/**
   rectangular map marker parsed from a '|'-separated description
*/
public final class RectangleItem extends MapMarker {
	private BoundingBox bounds;
	private TileCoords minCorner, maxCorner;

	public RectangleItem(final String args) {
		super(5, "", 16, true);
		super.infoItems = new Item[] {
			MapMarker.nameItem, MapMarker.areaItem, MapMarker.nacItem
		};
		// Needs at least seven fields; fields 0 and 5 must be integers, fields 1 to 4 are top,
		// left, bottom and right, and field 6 is the label.
		final String[] xargs = StringUtil2.split(args, '|');
		// The value is discarded; the parse only makes a non-numeric field throw.
		Integer.parseInt(xargs[0]);
		int latTop, longLeft, latBtm, longRite;
		latTop = StringUtil2.parseFixed(xargs[1], 6);
		longLeft = StringUtil2.parseFixed(xargs[2], 6);
		latBtm = StringUtil2.parseFixed(xargs[3], 6);
		longRite = StringUtil2.parseFixed(xargs[4], 6);
		// BoundingBox takes left, top, right, bottom, so the arguments are reordered from the
		// field order.
		bounds = new BoundingBox(longLeft, latTop, longRite, latBtm);
		Integer.parseInt(xargs[5]);
		super.wrapLabel(xargs[6]);
		super.point = bounds.center();
	}

	public final void refreshItems() {
		super.refreshItems();
		areaItem.setText(new StringBuffer(StringUtil2.formatCoord(bounds.top,
		  true, true)).append(",\n").
		  append(StringUtil2.formatCoord(bounds.left, false, true)).
		  append(",\n").append(StringUtil2.formatCoord(bounds.bottom,
		  true, true)).append(",\n").append(StringUtil2.formatCoord(
		  bounds.right, false, true)).toString());
		nacItem.setText(PositionCodec.encodeRange(bounds,
		  -1));
	}

	public final void updateScreenPos(final int expectedZoom,
	  final int index)
	{
		// recompute only when the cached screen position is stale
		if (super.screenPos!=null&&super.screenPos.zoom==
		  expectedZoom&& super.screenPos.index==index)
			return;
		super.screenPos = GeoPoint.toTile(super.point,
		  expectedZoom, index);
		minCorner = GeoPoint.toTile(new GeoPoint(bounds.left,
		  bounds.top), expectedZoom, index);
		maxCorner = GeoPoint.toTile(new GeoPoint(bounds.right,
		  bounds.bottom), expectedZoom, index);
		// Only Y is swapped, so afterwards minCorner holds the smaller tile Y and the height
		// computed in drawMarker is not negative.
		if (maxCorner.tileY<minCorner.tileY) {
			int tmp = minCorner.tileY;
			minCorner.tileY = maxCorner.tileY;
			maxCorner.tileY = tmp;
		}
	}

	public final boolean drawMarker(final Graphics globals,
	  final TileCoords floatPoint, final boolean isDisabled)
	{
		updateScreenPos(floatPoint.zoom, floatPoint.index);
		// Example: minCorner (100, 200), view (90, 180), centre (120, 160) gives a top-left at
		// (130, 180) on screen.
		int x = minCorner.tileX-floatPoint.tileX+SettingsManager.centerX,
			y = minCorner.tileY-floatPoint.tileY+SettingsManager.centerY,
			x2 = maxCorner.tileX-minCorner.tileX, y2 = maxCorner.tileY-
			minCorner.tileY;
		// The outer outline is highlighted when selected and black otherwise; the white inner
		// outline sits one pixel inside it.
		globals.setColor(MapMarker.selected==this?0x00fba723:0);
		globals.drawRect(x, y, x2, y2);
		globals.setColor(0x00ffffff);
		globals.drawRect(x+1, y+1, x2-2, y2-2);
		return isDisabled;
	}

	public final boolean isTouching(TileCoords point) {
		updateScreenPos(point.zoom, point.index);
		// Overlap test against a window centred on the point that is centerX wide and centerY high
		// on each side; the lower edges are inclusive and the upper exclusive.
		return maxCorner.tileX>=point.tileX-SettingsManager.centerX&&
		  minCorner.tileX<point.tileX+SettingsManager.centerX&&
		  maxCorner.tileY>=point.tileY-SettingsManager.centerY&&
		  minCorner.tileY<point.tileY+SettingsManager.centerY;
	}

}
