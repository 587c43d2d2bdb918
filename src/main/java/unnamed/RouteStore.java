/*
 * Keeps saved waypoints in the inherited places array, which add and remove replace with a copied
 * array one longer or shorter before asking the controller to reload layers. readRoutes and
 * writeRoutes store a count followed by label and "lat,lon" text pairs. drawOverlay joins
 * consecutive waypoints with lines, and onSelect fills and shows the list whose commands
 * commandAction dispatches by selected row.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * The waypoints saved from marker details: a layer of markers joined in saving order by a route
 * line on the map, listed on their own screen and kept in record 7.
 */
public final class RouteStore extends PlaceListScreen
{
    public boolean markersVisible = true;

    public RouteStore()
    {
        init(Messages.getMessage(493));
    }

    /**
     * Adds a waypoint; the point is "lat,lon" in degrees as GeoPoint.toText writes it.
     */
    public final void add(String label, String pointText)
    {
        // A point text without a comma throws here when parts[1] is read.
        String[] parts = StringUtil2.split(pointText, ',');
        MapMarker[] grown = new MapMarker[places.length + 1];
        System.arraycopy(places, 0, grown, 0, places.length);
        // A null label falls back to the point text, so every stored label is non-null for
        // writeUTF.
        grown[places.length] = new LabelItem(StringUtil2.parseFixed(parts[0], 6), StringUtil2.parseFixed(parts[1], 6),
            label == null ? pointText : label);
        places = grown;
        appController.reloadLayers(true, false);
    }

    /**
     * Removes the waypoint with this label at this point.
     */
    public final void remove(String label, String pointText)
    {
        for (int i = 0; i < places.length; i++)
        {
            // The point must match GeoPoint.toText output exactly; a null label matches any label
            // there, and only the first match is removed.
            if (GeoPoint.toText(places[i].point).equals(pointText) && (label == null || places[i].label.equals(label)))
            {
                MapMarker[] shrunk = new MapMarker[places.length - 1];
                System.arraycopy(places, 0, shrunk, 0, i);
                // Copies the tail past i down one slot. Example: length 4, i = 1 gives a length-3
                // array holding places 0, 2 and 3.
                System.arraycopy(places, i + 1, shrunk, i, shrunk.length - i);
                places = shrunk;
                appController.reloadLayers(true, false);
                return;
            }
        }
    }

    public final void readRoutes(DataInputStream input) throws IOException
    {
        // Clearing first makes a load replace the waypoints rather than append to them; each add
        // below reloads layers once.
        places = EMPTY_PLACES;
        int count = input.readInt();
        for (int i = 0; i < count; i++)
        {
            String label = input.readUTF();
            add(label, input.readUTF());
        }
    }

    public final void writeRoutes(DataOutputStream output) throws IOException
    {
        // The layout must stay in step with readRoutes: count, then label and point text for each
        // waypoint.
        output.writeInt(places.length);
        for (int i = 0; i < places.length; i++)
        {
            output.writeUTF(places[i].label);
            output.writeUTF(GeoPoint.toText(places[i].point));
        }
    }

    /**
     * Draws the route between the waypoints; the markers themselves are drawn with the layers.
     */
    public final void drawOverlay(Graphics g, TileCoords view)
    {
        g.setColor(0x0000c0);
        // Each pass draws the segment ending at waypoint i, so fewer than two waypoints draw
        // nothing.
        for (int i = 1; i < places.length; i++)
        {
            places[i - 1].updateScreenPos(view.zoom, view.index);
            places[i].updateScreenPos(view.zoom, view.index);
            GeoPoint from = view.pixelOffsetTo(places[i - 1].screenPos);
            GeoPoint to = view.pixelOffsetTo(places[i].screenPos);
            g.drawLine(from.x, from.y, to.x, to.y);
        }
    }

    public final void clearPlaces()
    {
        places = EMPTY_PLACES;
    }

    public final void refreshView()
    {
        onSelect();
    }

    /**
     * The waypoints do not depend on the visible area, so a move only needs them redrawn.
     */
    public final void reloadPlaces()
    {
    }

    public final String getTitle()
    {
        return title;
    }

    public final void onSelect()
    {
        setDetailCommands(CommandSet.showOnMapCommand, new Command[] {CommandSet.detailsCommand, CommandSet.removeWaypointCommand, CommandSet.backCommand});
        fillList();
        detailList.setCommandListener(this);
        appController.pushScreen(detailList);
    }

    private void fillList()
    {
        // Message 232 is used only for exactly one waypoint, and 231 for every other count,
        // including zero.
        showPlaces(title, places.length + " " + Messages.getMessage(places.length == 1 ? 232 : 231), places);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // The list row is one past the waypoint index, so row 0 gives -1 and is handled like Back.
        int selected = detailList.getSelectedIndex() - 1;
        if (command == CommandSet.backCommand || selected < 0)
        {
            appController.goBack();
        }
        else if (command == CommandSet.detailsCommand)
        {
            places[selected].refreshAndShow();
        }
        else if (command == CommandSet.removeWaypointCommand)
        {
            places[selected].removeWaypoint();
            // The list is rebuilt so its rows and count follow the changed places array.
            fillList();
        }
        else if (command == CommandSet.showOnMapCommand || command == List.SELECT_COMMAND)
        {
            places[selected].openMap();
        }
    }
}
