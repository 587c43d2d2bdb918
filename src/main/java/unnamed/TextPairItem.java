/*
 * Map marker with two text values that refreshItems copies into the info and details items, drawn
 * with a marker index worked out from size and mode at each draw.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

/**
   map marker carrying two text values
*/
public final class TextPairItem extends MapMarker {
	public String firstValue, secondValue;
	public int mode, size;

	public TextPairItem(final int size, final int mode,
	  final String text)
	{
		super(7, text, size+4, true);
		this.mode = mode;
		this.size = size;
		// Starting empty means refreshItems never sets null text before the values are filled in.
		firstValue = "";
		secondValue = "";
		super.infoItems = new Item[] {
			nameItem,infoItem,detailsItem,latItem,lngItem,
			nacItem
		};
		super.commands = new Command[] {
			CommandSet.backCommand, CommandSet.showOnMapCommand
		};
	}

	public final void refreshItems() {
		super.refreshItems();
		infoItem.setText(firstValue);
		detailsItem.setText(secondValue);
	}

	public final boolean drawMarker(final Graphics globals,
	  final TileCoords floatPoint, final boolean isDisabled)
	{
		// size 1 in mode 0 uses no marker index
		super.markerIndex = size==1&&mode==0?-1:size+4;
		return super.drawMarker(globals, floatPoint, isDisabled);
	}

}
