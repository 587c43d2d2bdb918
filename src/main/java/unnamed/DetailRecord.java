package unnamed;

import javax.microedition.lcdui.Item;

/**
 * Marker whose info rows include three free-text fields: name, type and value.
 */
public final class DetailRecord extends MapMarker
{
	public String nameText;
	public String typeText;
	public String valueText;

	public DetailRecord()
	{
		super(4, "", 1, true);
		infoItems = new Item[]
		{
			nameItem, extraItemH, extraItemF, extraItemG, latItem, lngItem, altitudeItem, distanceItem, headingItem
		};
		nameText = "";
		typeText = "";
		valueText = "";
	}

	public final void refreshItems()
	{
		super.refreshItems();
		// Copied after super.refreshItems().
		extraItemH.setText(nameText);
		extraItemF.setText(typeText);
		extraItemG.setText(valueText);
		updateDistance();
	}
}
