/*
 * Keeps the saved places, with entry 0 reserved as the start position, and serves the list and
 * form screens that view, add, edit and delete them. The constructor may replace the start entry
 * from the Position application property. load and saveEntries read and write the entries,
 * remapping each entry's index between stored and current settings orders. addEntry inserts in
 * label order after entry 0, and both addEntry and removeEntry keep the visible list rows in step.
 * Form flows pass through showEdit or confirmDelete and validateName to dialogs; saveEntry and
 * deleteEntry apply the change.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EmptyStackException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PlacesScreen extends PlaceListScreen implements TrackingUrls, CommandListener, ItemStateListener
{
    /**
     * Number of live entries; addEntry and removeEntry keep it equal to entries.length.
     */
    private int count;
    private DetailMarker[] entries;
    private final Form form = new Form("");
    private TextField nameField;
    private TextField yField;
    private TextField xField;
    private StringItem coordinatesItem;
    /**
     * Label of the place being edited when the caller passed that place in; null when the edit or
     * new place came from the list, and saveEntry then uses selectedIndex.
     */
    private String selectedName;
    /**
     * Position in entries of the place being edited or deleted, as found by showEdit or
     * confirmDelete.
     */
    private int selectedIndex;
    /**
     * Screen shown after deleteEntry's message; recorded by confirmDelete.
     */
    private Displayable returnScreen;
    /**
     * Set when the Position property is present, so load keeps the constructor's start entry
     * instead of the stored one.
     */
    private boolean hasStartupPosition;

    public PlacesScreen()
    {
        // Default single start entry, used until load replaces the array.
        entries = new DetailMarker[]
        {
            new DetailMarker(Messages.getMessage(196), new GeoPoint(-98350000, 39500000), 16, 0)
        };
        count = entries.length;
        
        {
            try
            {
                String position;
                // The property is read as y, x, zoom and an optional index, and zoom is stored as
                // 17 minus its value, so zoom 12 gives 5. Any parse error is logged and the
                // default start entry stays.
                if((position = appController.midlet.getAppProperty("Position")) != null && position.length() > 0)
                {
                    hasStartupPosition = true;
                    String[] parts;
                        parts = StringUtil2.split(position, ',');
                        int y = StringUtil2.parseMicroDegrees(parts[0].trim());
                        int x = StringUtil2.parseMicroDegrees(parts[1].trim());
                        int zoom = Integer.parseInt(parts[2].trim());
                        int index = 0;
                        if(parts.length > 3)
                        {
                            index = Integer.parseInt(parts[3].trim());
                        }
                        entries[0] = new DetailMarker(
                            Messages.getMessage(196), new GeoPoint(x, y), 17 - zoom, index);
                }
            }
            
            catch(Exception e1)
            {
                Logger.logException(e1, false, "Error setting startup position");
            }
        }
        
        nameField = new TextField((Messages.getMessage(194)) + ':', "", 100, TextField.ANY);
        yField = new TextField((Messages.getMessage(18)) + ':', "", 25, TextField.ANY);
        xField = new TextField((Messages.getMessage(19)) + ':', "", 25, TextField.ANY);
        coordinatesItem = new StringItem((Messages.getMessage(115)) + ':', "");
        
        if(SettingsManager.hasMidp2)
        {
            // Coordinate fields start in Latin digit input on MIDP 2, where setInitialInputMode is
            // available.
            yField.setInitialInputMode("IS_LATIN_DIGITS");
            xField.setInitialInputMode("IS_LATIN_DIGITS");
        }
        
        // One form serves the new, edit and start-entry flows; its title tells validateName and
        // saveEntry which flow is active.
        form.append(nameField);
        form.append(yField);
        form.append(xField);
        form.append(coordinatesItem);
        form.addCommand(CommandSet.confirmCommand);
        form.addCommand(CommandSet.cancelCommand);
        form.setCommandListener(this);
        form.setItemStateListener(this);
    }

    public final MapMarker[] getPlaces()
    {
        return entries;
    }

    public final DetailMarker getFirstEntry()
    {
        return entries[0];
    }

    /**
     * version is the stored format version. Layout: count, then the settings count (only from
     * version 52), then per entry a label, three ints (a, b, c) and a settings index.
     */
    public final void load(DataInputStream stream, int version) throws IOException
    {
        // Versions before 30 stored tile coordinates instead of a point
        boolean isOld = version < 30;
        count = stream.readInt();
        // The current start entry is set aside before the array is replaced, so a startup position
        // can survive the load.
        DetailMarker start = entries[0];
        entries = new DetailMarker[count];
        
        {
            // Before version 52 the settings count was not written, and 14 is assumed.
            int settingsCount = 14;
            if(version >= 52)
            {
                settingsCount = stream.readInt();
            }
            for(int i = 0; i < count; i++)
            {
                String label = stream.readUTF();
                int a = stream.readInt();
                int b = stream.readInt();
                int c = stream.readInt();
                int storedIndex = stream.readInt();

                // Map the stored index onto the current settings ordering
                int index = 0;
                // Versions before 51, or indexes past the current settings plus extras, fall back
                // to 0. Stored indexes below the stored settings count go through mapTypeIndexes. Later
                // ones shift by the change in count. For example, stored count 14, current count
                // 16, stored 15 gives 17.
                if(version >= 51 && storedIndex < SettingsManager.mapTypeCount + SettingsManager.customMapCount)
                {
                    if(storedIndex < settingsCount)
                    {
                        index = SettingsManager.mapTypeIndexes[storedIndex];
                    }
                    else
                    {
                        index = storedIndex + (SettingsManager.mapTypeCount - settingsCount);
                    }
                }
                GeoPoint point;
                if(isOld)
                {
                    // Old entries treat a, b and c as tile coordinates and convert them to a
                    // point; c is also kept as the entry's zoom.
                    TileCoords tile = new TileCoords(a, b, c, index);
                    point = GeoPoint.fromTile(tile);
                }
                else
                {
                    point = new GeoPoint(a, b);
                }
                // Entry 0 always gets the start label, whatever label was stored.
                if(i == 0)
                {
                    label = Messages.getMessage(196);
                }
                // With a startup Position property, the stored start entry is read and discarded
                // so the constructor's entry is kept.
                if(hasStartupPosition && i == 0)
                {
                    entries[i] = start;
                }
                else
                {
                    entries[i] = new DetailMarker(label, point, c, index);
                }
            }
        }
    }

    public final void saveEntries(DataOutputStream stream) throws IOException
    {
        // Writes the version 52 layout that load reads: count, the current settings count, then
        // label, x, y, zoom and mapped index for each entry.
        stream.writeInt(count);
        entries[0].wrapLabel(Messages.getMessage(196));
        stream.writeInt(SettingsManager.mapTypeCount);
        for(int i = 0; i < count; i++)
        {
            stream.writeUTF(entries[i].label);
            stream.writeInt(entries[i].point.x);
            stream.writeInt(entries[i].point.y);
            stream.writeInt(entries[i].zoom);
            // Inverse of load's remapping: indexes within the settings range go through mapTypeCodes,
            // and extra indexes are written unchanged.
            if(entries[i].mapType < SettingsManager.mapTypeCount)
            {
                stream.writeInt(SettingsManager.mapTypeCodes[entries[i].mapType]);
            }
            else
            {
                stream.writeInt(entries[i].mapType);
            }
        }
    }

    /**
     * For a row above 0, that place's label and point become the start entry. Otherwise the map's
     * getCachedPosition() point is used with the start label. In both cases the map's current zoom
     * and index are taken.
     */
    public final void useEntryAsStart(int index)
    {
        if(index > 0)
        {
            entries[0] = new DetailMarker(
                entries[index].label,
                entries[index].point,
                appController.mapScreen.viewPoint.zoom,
                appController.mapScreen.viewPoint.index);
        }
        else
        {
            entries[0] = new DetailMarker(
                Messages.getMessage(196),
                appController.mapScreen.getCachedPosition(),
                appController.mapScreen.viewPoint.zoom,
                appController.mapScreen.viewPoint.index);
        }
    }

    public final void applyEntries()
    {
        for(int i = 0; i < entries.length; i++)
        {
            entries[i].wrapLabel(entries[i].label);
        }
    }

    /**
     * Inserts target after every entry from 1 on whose label compares less than or equal to it, so
     * entry 0 stays first and the rest stay in label order. For labels Start, Bar, Foo and target
     * Cat, Bar is copied, Foo stops the scan, Cat goes to position 2 and Foo moves to 3. An equal
     * label goes after the existing one.
     */
    public final void addEntry(DetailMarker target)
    {
        DetailMarker[] oldArray = entries;
        entries = new DetailMarker[count + 1];
        entries[0] = oldArray[0];
        int i = 1;
        for(; i < count; i++)
        {
            if((oldArray[i]).label.compareTo((target).label) <= 0)
            {
                entries[i] = oldArray[i];
            }
            else
                break;
        }
        
        entries[i] = target;
        // The visible list gets the matching row only when its title shows it is this screen's
        // places list, so row indexes keep matching array indexes.
        if(detailList != null && (detailList).getTitle().equals(Messages.getMessage(195)))
        {
            detailList.insert(i, (target).label, (target).markerImage);
        }
        for(; i < count; i++)
        {
            entries[i + 1] = oldArray[i];
        }
        count++;
    }

    /**
     * Shifts later entries left over index. Entry 0 is always copied first, so index has to be at
     * least 1 for the right entry to go.
     */
    private void removeEntry(int index)
    {
        DetailMarker[] oldArray = entries;
        entries = new DetailMarker[count - 1];
        entries[0] = oldArray[0];
        int i = 1;
        for(; i < index; i++)
        {
            entries[i] = oldArray[i];
        }
        for(; i < count - 1; i++)
        {
            entries[i] = oldArray[i + 1];
        }
        if(detailList != null && (detailList).getTitle().equals(Messages.getMessage(195)))
        {
            detailList.delete(index);
        }
        count--;
    }

    /**
     * Linear exact match on labels. ignoreIndex -1 checks every entry, 0 skips the start entry,
     * and any other value skips the entry being edited.
     */
    private int indexOfName(String target, int ignoreIndex)
    {
        for(int i = 0; i < count; i++)
        {
            if(i != ignoreIndex && entries[i].label.equals(target))
            {
                return i;
            }
        }

        return -1;
    }

    public final String getTitle()
    {
        return Messages.getMessage(195);
    }

    /**
     * Sets the list commands, fills the list with all entries under the places title and pushes
     * it. addEntry, removeEntry and saveEntry check that same title before they touch the list.
     */
    public final void onSelect()
    {
        setDetailCommands(CommandSet.showCommand, new Command[]
            {
                CommandSet.detailsCommand, CommandSet.newPlaceCommand, CommandSet.editCommand, CommandSet.deleteCommand, CommandSet.setStartCommand, CommandSet.newPlaceAtGpsCommand, CommandSet.saveWaypointCommand, CommandSet.removeWaypointCommand, CommandSet.sendBySmsCommand, CommandSet.backCommand
            });
        showPlaces(Messages.getMessage(195), null, entries);
        (detailList).setCommandListener(this);
        appController.pushScreen(detailList);
    }

    /**
     * With a null target the list selection is edited, and its index is remembered. With a given
     * target its name is remembered and its index found by name; saveEntry looks the index up
     * again by name.
     */
    public final void showEdit(DetailMarker target, Displayable returnScreen)
    {
        if(target == null)
        {
            selectedIndex = (detailList).getSelectedIndex();
            target = (entries[selectedIndex]);
            selectedName = null;
        }
        else
        {
            selectedName = target.label;
            selectedIndex = indexOfName(selectedName, -1);
        }
        form.setTitle(Messages.getMessage(198));
        {
            nameField.setString((target).label);
            fillForm(target.point, returnScreen);
        }
    }

    /**
     * Finds the row to delete from the list selection or by name. Only rows above 0 go ahead, so
     * the start entry and unknown names are never deleted. The confirmation message appears only
     * when SettingsManager.confirmDelete is set; otherwise dialog 2 opens at once.
     */
    public final void confirmDelete(DetailMarker target, Displayable returnScreen)
    {
        this.returnScreen = returnScreen;
        if(target == null)
        {
            selectedIndex = (detailList).getSelectedIndex();
            target = (entries[selectedIndex]);
        }
        else
        {
            selectedIndex = indexOfName((target).label, -1);
        }
        if(selectedIndex > 0)
        {
            if(SettingsManager.confirmDelete)
            {
                appController.showMessage(2, Messages.getMessage(199),
                    (Messages.getMessage(200)) + (target).label + (Messages.getMessage(201)));
            }
            else
            {
                appController.pushScreen((Displayable)null);
                appController.openDialog(2);
            }
        }
    }

    /**
     * The trimmed name must not be empty. A name used by another entry raises a warning when
     * warnDuplicateNames is set; for an edit, the edited row is not counted. Both the warning and
     * the direct path use id 1.
     */
    private void validateName()
    {
        boolean isNew = form.getTitle().equals(Messages.getMessage(197));
        String tmp;
        if((tmp = nameField.getString().trim()).length() == 0)
        {
            appController.showError(Messages.getMessage(92));
        }
        else
        {
            if(indexOfName(tmp, isNew ? -1 : selectedIndex) >= 0 && SettingsManager.warnDuplicateNames)
            {
                appController.showMessage(1, Messages.getMessage(204),
                    (Messages.getMessage(205)) + tmp + (Messages.getMessage(206)));
            }
            else
            {
                appController.pushScreen((Displayable)null);
                appController.openDialog(1);
            }
        }
    }

    /**
     * Parses the form, then adds, replaces or moves the entry and shows a confirmation. An
     * unparsable coordinate shows an error and changes nothing.
     */
    public final void saveEntry()
    {
        GeoPoint newPoint;
        try
        {
            newPoint = new GeoPoint(StringUtil2.parseMicroDegrees(xField.getString()), StringUtil2.parseMicroDegrees(yField.getString()));
        }
        
        catch(NumberFormatException ex)
        {
            appController.showError(Messages.getMessage(125));
            return;
        }
        
        {
            PlacesScreen placeScreen;
            // Zoom and index for a moved start entry come from the map's view point, or from the
            // start entry's screenPos when the map has none; tile2 is used only for the start
            // entry.
            TileCoords tile = (appController.mapScreen.viewPoint == null ?
                ((placeScreen = SettingsManager.placeListScreen).entries[0]).screenPos :
                appController.mapScreen.viewPoint);
            TileCoords tile2 = GeoPoint.toTile(newPoint, tile.zoom, tile.index);
            boolean isNew = form.getTitle().equals(Messages.getMessage(197));
            // Worked out before any removal, because removals shift positions.
            int index = selectedName == null ? selectedIndex : indexOfName(selectedName, -1);
            String name = nameField.getString().trim();
            // A new place replaces any existing place with the same name. The start entry is
            // never replaced, so the search skips it.
            if(isNew)
            {
                int conflictIndex;
                if((conflictIndex = indexOfName(name, 0)) >= 0)
                {
                    removeEntry(conflictIndex);
                }
                // New places get zoom 0 and index 0.
                addEntry(new DetailMarker(name, newPoint, 0, 0));
            }
            else
            {
                if(index != 0)
                {
                    // The old entry is removed before the conflict search, so conflictIndex refers
                    // to the shortened array; the start entry is skipped. Re-adding puts a renamed
                    // place back in sorted order.
                    removeEntry(index);
                    int conflictIndex;
                    if((conflictIndex = indexOfName(name, 0)) >= 0)
                    {
                        removeEntry(conflictIndex);
                    }
                    addEntry(new DetailMarker(name, newPoint, 0, 0));
                }
                else
                {
                    // The start entry keeps the start label whatever name was typed.
                    entries[0] = new DetailMarker(
                        Messages.getMessage(196), newPoint, tile2.zoom, tile2.index);
                }
            }
            try
            {
                // Pops one screen from appController's stack; an empty stack is ignored.
                appController.screenStack.pop();
            }
            
            catch(EmptyStackException ex)
            {
            }
            List currentList = null;
            // The message returns to the list only when it is the places list; otherwise null is
            // passed.
            if(detailList != null && (detailList).getTitle().equals(Messages.getMessage(195)))
            {
                currentList = detailList;
            }
            appController.showMessage(Messages.getMessage(207), (Messages.getMessage(208)) + nameField.getString() + (Messages.getMessage(209)), currentList);
        }
    }

    public final void deleteEntry()
    {
        // Read before removal so the message can name the deleted place.
        String label = entries[selectedIndex].label;
        removeEntry(selectedIndex);
        try
        {
            appController.screenStack.pop();
        }
        
        catch(EmptyStackException ex)
        {
        }
        appController.showMessage(
            Messages.getMessage(210),
            (Messages.getMessage(211)) + label + (Messages.getMessage(212)),
            returnScreen);
    }

    private void fillForm(GeoPoint position, Displayable returnScreen)
    {
        // The coordinate labels get a suffix chosen by coordFormat: one text for 0, one for 1 and
        // one for any other value.
        String tmp = " (" + (SettingsManager.coordFormat == 0 ?
            Messages.getMessage(309) :
            (SettingsManager.coordFormat == 1 ?
                Messages.getMessage(310) :
                Messages.getMessage(292))) + ')';
        yField.setLabel((Messages.getMessage(18)) + tmp);
        xField.setLabel((Messages.getMessage(19)) + tmp);
        xField.setString(StringUtil2.formatMicroDegrees(position.x));
        yField.setString(StringUtil2.formatMicroDegrees(position.y));
        coordinatesItem.setText(PositionCodec.encodePosition(position));
        appController.pushScreen(returnScreen, form);
    }

    public final void itemStateChanged(Item item)
    {
        // Re-encodes the position whenever either coordinate field is edited; an unparsable value
        // shows a placeholder message instead.
        if(item == xField || item == yField)
        {
            try
            {
                int x = StringUtil2.parseMicroDegrees(xField.getString());
                int y = StringUtil2.parseMicroDegrees(yField.getString());
                coordinatesItem.setText(
                    PositionCodec.encodePosition(new GeoPoint(x, y)));
            }
            
            catch(NumberFormatException ex)
            {
                coordinatesItem.setText(Messages.getMessage(186));
            }
        }
    }

    public final void commandAction(Command cmd, Displayable displayable)
    {
        if(cmd == CommandSet.backCommand || cmd == CommandSet.cancelCommand)
        {
            appController.goBack();
        }
        else
        {
            if(displayable == detailList)
            {
                if(cmd == CommandSet.showCommand || cmd == List.SELECT_COMMAND)
                {
                    // List rows line up with entries because the list is filled from entries and
                    // kept in step by addEntry and removeEntry.
                    int selectedIndex = (detailList).getSelectedIndex();
                    (entries[selectedIndex]).openMap();
                }
                else
                {
                    if(cmd == CommandSet.newPlaceCommand)
                    {
                        form.setTitle(Messages.getMessage(197));
                        nameField.setString("");
                        selectedName = null;
                        // A new place starts at the map's getCachedPosition() point.
                        fillForm(appController.mapScreen.getCachedPosition(), detailList);
                    }
                    else
                    {
                        if(cmd == CommandSet.editCommand)
                        {
                            showEdit((DetailMarker)null, (Displayable)detailList);
                        }
                        else
                        {
                            if(cmd == CommandSet.deleteCommand)
                            {
                                confirmDelete((DetailMarker)null, (Displayable)detailList);
                            }
                            else
                            {
                                if(cmd == CommandSet.setStartCommand)
                                {
                                    int selectedIndex;
                                    // Row 0 is already the start entry, so choosing it here does
                                    // nothing.
                                    if((selectedIndex = (detailList).getSelectedIndex()) > 0)
                                    {
                                        useEntryAsStart(selectedIndex);
                                        appController.showAlert(Messages.getMessage(202),
                                            (entries[selectedIndex]).label + ' ' + (Messages.getMessage(203)),
                                            false);
                                        appController.scheduleTask(1);
                                    }
                                }
                                else
                                    if(cmd == CommandSet.newPlaceAtGpsCommand)
                                    {
                                        form.setTitle(Messages.getMessage(197));
                                        nameField.setString("");
                                        selectedName = null;
                                        GeoPoint point;
                                        // With no current GPS location, the form uses the map's
                                        // cached position.
                                        if((point = appController.gpsMenu.getCurrentLocation()) == null)
                                        {
                                            point = appController.mapScreen.getCachedPosition();
                                        }
                                        fillForm(point, detailList);
                                    }
                                    else
                                    {
                                        // The remaining commands act on the selected entry's own
                                        // methods.
                                        int selectedIndex = (detailList).getSelectedIndex();
                                        if(cmd == CommandSet.detailsCommand)
                                        {
                                        {
                                            (entries[selectedIndex]).refreshAndShow();
                                        }
                                        }
                                        else if(cmd == CommandSet.saveWaypointCommand)
                                        {
                                            (entries[selectedIndex]).saveWaypoint();
                                        }
                                        else if(cmd == CommandSet.removeWaypointCommand)
                                        {
                                            (entries[selectedIndex]).removeWaypoint();
                                        }
                                        else if(cmd == CommandSet.sendBySmsCommand)
                                        {
                                            (entries[selectedIndex]).showSmsForm();
                                        }
                                    }
                            }
                        }
                    }
                }
            }
            else if(displayable == form)
            {
                if(cmd == CommandSet.confirmCommand)
                {
                    validateName();
                }
            }
        }
    }
}
