/*
 * Marker that adds description, address and phone text to the inherited info rows and keeps them
 * current on refresh.
 */
package unnamed;

import javax.microedition.lcdui.Item;

/**
 * Marker whose info rows include three free-text fields: description, address and phone.
 */
public final class DetailRecord extends MapMarker
{
	public String description;
	public String address;
	public String phone;

	public DetailRecord()
	{
		super(4, "", 1, true);
		infoItems = new Item[]
		{
			nameItem, descriptionItem, addressItem, phoneItem, latItem, lngItem, nacItem, distanceItem, headingItem
		};
		// Start empty so a new record shows blank rows rather than null text.
		description = "";
		address = "";
		phone = "";
	}

	public final void refreshItems()
	{
		super.refreshItems();
		descriptionItem.setText(description);
		addressItem.setText(address);
		phoneItem.setText(phone);
		updateDistance();
	}
}
