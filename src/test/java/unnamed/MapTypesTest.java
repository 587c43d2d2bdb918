/*
 * Drives a started app through its map screen and on-screen menu, then checks the map type index,
 * the settings arrays and the tiles that reach the map screen's tile buffer. Helpers open the
 * map-type list or a layer form with simulated key presses, pick list rows by their text, and wait
 * for screens by polling the display every 100 ms, up to 100 times. centreTile polls the tile
 * buffer for the tile at the centre of the view. The tests share static SettingsManager state, so
 * the cloned arrays and the closing setMapType or moveTo calls put that state back for later
 * tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Map types (built-in and custom, the editor), the traffic overlay and the transit layers. */
public class MapTypesTest
{
    /**
     * Sets every built-in index in turn and waits for each one's centre tile, except 15 to 19. It
     * then checks type 9 at zoom 5, whose key must be a single address that arrives as one part.
     */
    @Test
    public void everyBuiltInTypeShowsItsTiles() throws Exception
    {
        MainMidlet app = TestPhone.start();
        // Kept so the final moveTo returns to this type rather than to the last index the loop
        // set.
        int start = app.mapScreen.viewPoint.index;
        // Cloned because the whole array is assigned back at the end; keeping only the reference
        // would keep the loop's changes as well.
        boolean[] saved = (boolean[]) SettingsManager.mapTypeEnabled.clone();
        for (int i = 0; i < SettingsManager.mapTypeCount; i++)
        {
            app.mapScreen.setMapType(i);
            // 15 to 19 are read from the memory card only, which holds no tiles here.
            if (i < 15 || i > 19)
            {
                // With parts 0 any number of parts is accepted; the assert only needs the first
                // part to be present.
                byte[][] data = centreTile(app, 0);
                assertTrue("type " + i + " shows its tile", data != null && data[0] != null);
            }
        }
        // The Brazil map is its own only at zoom 6 and less, and its key is one address.
        TileCoords view = app.mapScreen.viewPoint.copy();
        // Moves to zoom 5 with type 9. The arguments are point, zoom, type index and two flags, in
        // the same order as the moveTo at the end.
        app.mapScreen.moveTo(new GeoPoint(-46633000, -23550000), 5, 9, true, false);
        // Built the same way centreTile builds its lookup key, from the viewPoint after the move.
        String key = new MapTile(app.mapScreen.viewPoint.tileX, app.mapScreen.viewPoint.tileY, 5, 9).getKey();
        assertTrue(key, key.indexOf('|') < 0 && key.indexOf("$t&call=") > 0);
        // One part is expected because a single-address key fetches one data entry.
        byte[][] data = centreTile(app, 1);
        assertTrue("the Brazil tile came whole", data != null && data.length == 1 && data[0] != null);
        // Returns to the saved position and zoom with the type index from the start.
        app.mapScreen.moveTo(GeoPoint.fromTile(view), view.zoom, start, true, false);
        SettingsManager.mapTypeEnabled = saved;
    }

    /**
     * Leaves only types 7 and 21 checked, then expects '0' to step from 7 to 21 and then wrap back
     * to 7.
     */
    @Test
    public void zeroCyclesOnlyThroughTheTypesCheckedInTheList() throws Exception
    {
        MainMidlet app = TestPhone.start();
        boolean[] saved = (boolean[]) SettingsManager.mapTypeEnabled.clone();
        boolean[] savedCustom = (boolean[]) SettingsManager.tileEnabled.clone();
        // Type 7 is shown first, so the list marks it checked, as the first assert requires.
        app.mapScreen.setMapType(7);
        List list = openMapTypes(app);
        RankedLabel[] entries = SettingsManager.mapTypes.getEntries();
        assertTrue("the type on show is checked", entries[7].checked);
        for (int i = 0; i < entries.length; i++)
        {
            // Unchecks all entries but 7, so the '0' cycle can only reach 7 and whatever is
            // checked next.
            entries[i].setChecked(i == 7);
        }
        // "Select" on "OSM Osmarender", type 21, in the folder "Open maps".
        selectRow(app, list, "Open maps", "OSM Osmarender");
        // Select on the chosen row marks it checked; the assert confirms entry 21.
        app.commandAction(CommandSet.selectCommand, list);
        assertTrue(entries[21].checked);
        // OK closes the list with the checks as set, and the '0' presses follow it.
        app.commandAction(CommandSet.okCommand, list);
        // From 7, the next checked type is 21.
        app.mapScreen.keyPressed('0');
        assertEquals(21, app.mapScreen.viewPoint.index);
        // No checked type comes after 21, so the cycle wraps to the lowest checked type, 7.
        app.mapScreen.keyPressed('0');
        assertEquals(7, app.mapScreen.viewPoint.index);
        SettingsManager.mapTypeEnabled = saved;
        SettingsManager.tileEnabled = savedCustom;
        app.mapScreen.setMapType(0);
        app.showMainScreen();
    }

    /**
     * Adds the custom type "Relief" through the editor form, shows it, renames it, and checks that
     * a built-in type refuses editing. It then reads the stored names into a new editor, the way
     * the next start fills one.
     */
    @Test
    public void customTypeIsAddedShownEditedAndComesBackAtTheNextStart() throws Exception
    {
        MainMidlet app = TestPhone.start();
        MapTypeEditor editor = SettingsManager.mapTypes;
        List list = openMapTypes(app);
        app.commandAction(CommandSet.newMapTypeCommand, list);
        // In the new-type form, field 0 holds the name and field 1 the URL, which starts with the
        // prefix asserted.
        Form form = (Form) await(app, Form.class);
        assertEquals("http://", ((TextField) form.get(1)).getString());
        ((TextField) form.get(0)).setString("Relief");
        ((TextField) form.get(1)).setString("http://tiles.example/relief");
        // OK goes to the editor's own commandAction, while the list's commands go to app.
        editor.commandAction(CommandSet.okCommand, form);
        // The new type takes the last custom slot.
        int slot = SettingsManager.customMapCount - 1;
        RankedLabel[] entries = editor.getEntries();
        RankedLabel added = entries[entries.length - 1];
        assertEquals("Relief", added.item);
        // A custom slot k gets rank mapTypeCount + k. If mapTypeCount were 30, slot 0 would have
        // rank 30.
        assertEquals(SettingsManager.mapTypeCount + slot, added.rank);
        assertEquals("http://tiles.example/relief", SettingsManager.tileUrls[slot]);

        // Show: the list's selection is the new type.
        app.commandAction(CommandSet.showCommand, list);
        // Show displays the list's selected entry, so the view's index must equal the new type's
        // rank.
        assertEquals(SettingsManager.mapTypeCount + slot, app.mapScreen.viewPoint.index);
        byte[][] data = centreTile(app, 0);
        assertTrue("the custom type shows its tile", data != null && data[0] != null);

        // openMapTypes always returns the same list object, so the reference held in list stays
        // valid.
        openMapTypes(app);
        // Edit acts on the selection, which is still the new type.
        app.commandAction(CommandSet.editMapTypeCommand, list);
        form = (Form) await(app, Form.class);
        assertEquals("Relief", ((TextField) form.get(0)).getString());
        ((TextField) form.get(0)).setString("Relief 2");
        editor.commandAction(CommandSet.okCommand, form);
        // The rename reaches both the settings array and the RankedLabel object held since the
        // add.
        assertEquals("Relief 2", SettingsManager.tileNames[slot]);
        assertEquals("Relief 2", added.item);

        // A built-in type is not edited.
        list = openMapTypes(app);
        // This row sits in a folder; selectRow opens the folder when the row is not listed.
        selectRow(app, list, "Y maps", "Street map (Y)");
        app.commandAction(CommandSet.editMapTypeCommand, list);
        Alert alert = (Alert) await(app, Alert.class);
        // The refusal comes as an alert whose text is message 334.
        assertEquals(Messages.getMessage(334), alert.getString());

        // The next start reads the stored custom types into a tree parsed from maps.txt.
        MapTypeEditor next = new MapTypeEditor();
        // The bundled tree resource is read as text and parsed with '\n' as the line separator.
        next.parseTree(StringUtil2.bytesToString(StringUtil2.readBytes(getClass().getResourceAsStream("/res/maps.txt"))), '\n');
        // The stored names and enabled flags are appended after the built-in entries, so entry
        // mapTypeCount + slot is the custom type.
        next.addMapTypes(SettingsManager.tileNames, SettingsManager.tileEnabled);
        RankedLabel back = next.getEntries()[SettingsManager.mapTypeCount + slot];
        assertEquals("Relief 2", back.item);
        // The rank must match the one given at the add.
        assertEquals(added.rank, back.rank);
        app.mapScreen.setMapType(0);
        app.showMainScreen();
    }

    /**
     * Turns traffic on with provider 1, checks that the tile key carries a second address, and
     * waits for a two-part tile. It then turns traffic off and waits for the tile to come in one
     * part.
     */
    @Test
    public void trafficOverlayIsDrawnOverTheTilesFromTheChosenProvider() throws Exception
    {
        MainMidlet app = TestPhone.start();
        app.mapScreen.setMapType(0);
        // 219 is the message id of the layer's title in the layers list.
        Form form = openLayer(app, 219);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        // Goes through the emulator's display access, the same path a soft key takes.
        press(CommandSet.confirmCommand, form);
        assertTrue(SettingsManager.trafficEnabled);
        assertEquals(1, SettingsManager.trafficProvider);
        // The digit in the second address is the parity of (tileX >> 8) + (tileY >> 8). For
        // example, 3 + 4 = 7, and 7 & 1 gives 1.
        int x = app.mapScreen.viewPoint.tileX >> 8;
        assertTrue(new MapTile(app.mapScreen.viewPoint.tileX, app.mapScreen.viewPoint.tileY, app.mapScreen.viewPoint.zoom, 0)
            .getKey().indexOf("|http://t" + ((x + (app.mapScreen.viewPoint.tileY >> 8)) & 1) + ".traffic.virtualearth.net/Flow/t") > 0);
        // Two parts: the map and the traffic layer.
        byte[][] data = centreTile(app, 2);
        assertTrue("the traffic layer came with the map", data != null && data.length == 2 && data[1] != null);

        form = openLayer(app, 219);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, false);
        press(CommandSet.confirmCommand, form);
        assertFalse(SettingsManager.trafficEnabled);
        // centreTile waits until the buffered tile holds exactly one part.
        data = centreTile(app, 1);
        assertTrue("the map came again without traffic", data != null && data.length == 1);
        app.showMainScreen();
    }

    /**
     * Turns on the layer with id 218, using entry 2 of its area choice, and expects the view to
     * move to zoom 5 inside a fixed box and the tiles to come in two parts. Turning the layer off
     * brings one part again.
     */
    @Test
    public void transitLayerIsDrawnAndGoToAreaMovesToIt() throws Exception
    {
        MainMidlet app = TestPhone.start();
        app.mapScreen.setMapType(0);
        TileCoords view = app.mapScreen.viewPoint.copy();
        Form form = openLayer(app, 218);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        // Entry 2 of "Go to area" is the London Tube's area.
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        press(CommandSet.confirmCommand, form);
        // The form sets source 1's enabled flag.
        assertTrue(SettingsManager.tileSources.enabled[1]);
        // The centre of the view is turned back into a point for the bounds check; its text is the
        // failure message.
        GeoPoint there = GeoPoint.fromTile(app.mapScreen.viewPoint);
        assertEquals(5, app.mapScreen.viewPoint.zoom);
        assertTrue(GeoPoint.toText(there), there.y > 51300000 && there.y < 51700000 && there.x > -400000 && there.x < 200000);
        byte[][] data = centreTile(app, 2);
        assertTrue("the tube layer came over the map", data != null && data.length == 2 && data[1] != null);

        // Turned off while staying here, the tiles in view come again without it.
        form = openLayer(app, 218);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, false);
        press(CommandSet.confirmCommand, form);
        data = centreTile(app, 1);
        assertTrue("the map came again without the layer", data != null && data.length == 1);
        // Restores the saved position, zoom and type index.
        app.mapScreen.moveTo(GeoPoint.fromTile(view), view.zoom, view.index, true, false);
        app.showMainScreen();
    }

    /** The map-type list from the on-screen menu's "4. Map types". */
    private static List openMapTypes(MainMidlet app) throws Exception
    {
        // The list may still be on its way to the screen: MicroEmulator reads its rows there, so
        // it is rebuilt only once that is done.
        TestPhone.settle();
        // The map screen comes first, so 'm' opens the on-screen menu and '4' picks its entry.
        app.showMainScreen();
        app.mapScreen.keyPressed('m');
        app.mapScreen.keyPressed('4');
        // Waits until the emulator shows the list; the assert then confirms it is the current
        // screen.
        TestPhone.awaitScreen(SettingsManager.mapTypes.list);
        assertEquals(SettingsManager.mapTypes.list, app.display.getCurrent());
        // Each call returns this same object, so callers may keep an older reference.
        return SettingsManager.mapTypes.list;
    }

    /** The form of the layer titled by message id, opened from the on-screen menu's "3. Layers". */
    private static Form openLayer(MainMidlet app, int title) throws Exception
    {
        app.showMainScreen();
        app.mapScreen.keyPressed('m');
        app.mapScreen.keyPressed('3');
        // The first List found may be another one; the loop polls, up to 100 × 100 ms, until the
        // title is message 99.
        List layers = (List) await(app, List.class);
        for (int i = 0; i < 100 && !Messages.getMessage(99).equals(layers.getTitle()); i++)
        {
            Thread.sleep(100);
            layers = (List) await(app, List.class);
        }
        // Searches the rows for the title's text with no bound, so if the text is missing,
        // getString throws once row passes the end.
        int row = 0;
        while (!layers.getString(row).equals(Messages.getMessage(title)))
        {
            row++;
        }
        // Selecting the row and sending SELECT_COMMAND opens that layer's form.
        layers.setSelectedIndex(row, true);
        app.commandAction(List.SELECT_COMMAND, layers);
        return (Form) await(app, Form.class);
    }

    /** Selects the row named row, opening the folder named folder first when the row is not shown. */
    private static void selectRow(MainMidlet app, List list, String folder, String row)
    {
        // Each pass either finds the row or opens the folder and scans again. A row one folder
        // deep is found on the second pass; after three passes the method fails.
        for (int pass = 0; pass < 3; pass++)
        {
            for (int i = 0; i < list.size(); i++)
            {
                // trim drops surrounding spaces, so indented rows still match.
                if (list.getString(i).trim().equals(row))
                {
                    list.setSelectedIndex(i, true);
                    return;
                }
            }
            for (int i = 0; i < list.size(); i++)
            {
                if (list.getString(i).trim().equals(folder))
                {
                    list.setSelectedIndex(i, true);
                    app.commandAction(List.SELECT_COMMAND, list);
                    // Only the first row matching the folder is opened in a pass.
                    break;
                }
            }
        }
        throw new AssertionError(row + " not shown");
    }

    /** The phone's soft key for command c on screen d. */
    private static void press(Command c, Displayable d)
    {
        // Goes through MicroEmulator's display access, as a soft key does, instead of calling app
        // directly.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
    }

    /**
     * Polls the current screen up to 100 times, 100 ms apart, until it is an instance of type;
     * otherwise it fails with the class name.
     */
    private static Object await(MainMidlet app, Class type) throws Exception
    {
        for (int i = 0; i < 100 && !type.isInstance(app.display.getCurrent()); i++)
        {
            Thread.sleep(100);
        }
        // Passes null when the screen is of the wrong class, so assertNotNull fails naming type.
        assertNotNull(type.getName(), type.isInstance(app.display.getCurrent()) ? app.display.getCurrent() : null);
        return app.display.getCurrent();
    }

    /** The data of the tile at the centre of the view once it has come (with parts parts, unless 0). */
    private static byte[][] centreTile(MainMidlet app, int parts) throws Exception
    {
        // The view is read once, so every poll looks for the same key even if the view moves
        // meanwhile.
        TileCoords v = app.mapScreen.viewPoint;
        MapTile key = new MapTile(v.tileX, v.tileY, v.zoom, v.index);
        for (int i = 0; i < 100; i++)
        {
            // A negative slot means the key is not buffered yet; the inner loop is then skipped
            // and the method sleeps.
            int slot = app.mapScreen.tileBuffer.find(key);
            MapTile[] tiles = app.mapScreen.tileBuffer.getEntries();
            // slot serves only as a presence check; the matching tile is found by equals among all
            // entries.
            for (int j = 0; slot >= 0 && j < tiles.length; j++)
            {
                // A tile counts only once its data has arrived and, if parts is not 0, its part
                // count matches.
                if (tiles[j].equals(key) && tiles[j].data != null && (parts == 0 || tiles[j].data.length == parts))
                {
                    return tiles[j].data;
                }
            }
            Thread.sleep(100);
        }
        // Gives null after about 10 s without a match; callers assert on the result.
        return null;
    }
}
