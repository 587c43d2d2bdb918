package unnamed;

import javax.microedition.lcdui.Item;

/**
 * MapMarker subclass storing its own details.
 */
public final class PlaceInfoItem extends MapMarker {

	/** Text shown in the extra details item */
	public String title;

	/**
	 * Basic constructor.
	 */
	public PlaceInfoItem() {
		// The label is message 447, a space, then the application title.
		super(9,
				new StringBuffer().append(
						Messages.getMessage(447)).append(
								' ').append(
										SettingsManager.carUnitId).toString(),
						34);
		this.infoItems = new Item[] {
				MapMarker.nameItem, MapMarker.latItem,
				MapMarker.lngItem, MapMarker.statusItem,
				MapMarker.nacItem, MapMarker.distanceItem,
				MapMarker.headingItem
		};
		this.title = "";
	}

	/**
	 * Push the title to the details form and update distance.
	 */
	public final void refreshItems() {
		// The title and distance are written after the inherited refresh.
		super.refreshItems();
		// Force state and distance update
		MapMarker.statusItem.setText(this.title);
		this.updateDistance();
	}
}
