/*
 * A map marker whose details page adds NAC, distance and heading rows and offers show, edit and
 * delete actions. Edit and delete go to the place list screen, show opens the map, and every other
 * command falls through to MapMarker.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

/**
 * A marker with NAC, distance and heading rows. Its two extra actions go to
 * SettingsManager.placeListScreen.
 */
public final class DetailMarker extends MapMarker
{
    public int zoom;
    public int mapType;

    public DetailMarker (String  label, GeoPoint point, int zoom, int mapType)
    {
        // Image index 2 is strip 0, picture 2, so the icon is anchored on its bottom row.
        super(1, label, 2);
        this.infoItems = new Item[] { nameItem, latItem, lngItem, nacItem, distanceItem, headingItem };
        this.commands = new Command[] {backCommand, CommandSet.showCommand, editCommand, deleteCommand, saveWaypointCommand, removeWaypointCommand, sendBySmsCommand };
        this.point = point;
        this.zoom = zoom;
        this.mapType = mapType;
        // The point is assigned first because the projection reads it.
        this.updateScreenPos(zoom, mapType);
    }

    public final void refreshItems()
    {
        super.refreshItems();
        this.updateDistance();
    }

    public final void commandAction ( Command  command, Displayable  displayable)
    {
        if (command == editCommand)
        {
            SettingsManager.placeListScreen.showEdit(this, displayable);
        }
        else if (command == deleteCommand)
        {
            SettingsManager.placeListScreen.confirmDelete(this, displayable);
        }
        else if (command == CommandSet.showCommand)
        {
            this.openMap();
        }
        else
        {
            super.commandAction(command, displayable);
        }
    }
}
