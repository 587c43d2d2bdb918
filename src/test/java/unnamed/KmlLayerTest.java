/*
 * Tests the KML layer and the hotspot layer through the app's own screens. Most tests open the KML
 * menu from the map's on-screen menu, fill the form's text fields and fire commands by calling
 * each screen's command listener directly. They then read the rows of PlaceListScreen.detailList
 * or the markers in the map's layer array. loadUrl opens menu item 0 and sets the URL, and submit
 * presses Load and waits for the detail list to get a new title. The tests share static state in
 * SettingsManager, PlaceListScreen and MapMarker, so a test that changes refreshInterval, useGzip
 * or the hotspots sets it back in a finally block. Waits poll with short sleeps up to a fixed
 * bound instead of blocking.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** The KML layer (URL through the proxy, local file, list, details, map, clear, history, NetworkLink) and the hotspot layer. */
public class KmlLayerTest
{
    /**
     * Base of every URL these tests load; each test appends a file name to it.
     */
    private static final String DATA = "http://www.kmldata.example/kml/";
    /**
     * x is the longitude and y the latitude, both in millionths of a degree, as the Boston and
     * London points below also show.
     */
    private static final GeoPoint MANHATTAN = new GeoPoint(-73985000, 40750000);

    private final MainMidlet app;
    private final KmlScreen kml;

    /**
     * JUnit builds a new instance for each test method, so TestPhone.start() runs before every
     * test.
     */
    public KmlLayerTest() throws Exception
    {
        app = TestPhone.start();
        // Read only after start() has returned.
        kml = SettingsManager.kmlScreen;
    }

    @Test
    public void urlLoadsThroughTheProxyGzippedPlainAndAsKmz() throws Exception
    {
        // The form's refresh interval is no placemark limit.
        SettingsManager.refreshInterval = 2;
        // Row 0 of the list is the header with the count, so six places load even with an interval
        // of 2.
        assertEquals("6 places:", loadUrl(DATA + "nyc-places.kml")[0]);
        // Puts the interval back to 25, the value the network link test also restores.
        SettingsManager.refreshInterval = 25;
        SettingsManager.useGzip = false;
        try
        {
            // With gzip off, the layer's key no longer names gzip, so this load is a separate
            // request from the gzipped one above.
            assertFalse(kml.getKey().contains("gzip"));
            // Row 4 is the fourth place, because row 0 is the header.
            assertEquals("Carnegie Hall", loadUrl(DATA + "nyc-places.kml")[4]);
        }
        finally
        {
            // Restored in finally so a failed assertion does not leave gzip off for later tests.
            SettingsManager.useGzip = true;
        }
        // The same list form also reads a KMZ archive.
        assertEquals("[4 places:, Metropolitan Museum of Art, Museum of Modern Art, American Museum of Natural History, Guggenheim Museum]",
            java.util.Arrays.toString(loadUrl(DATA + "museums.kmz")));
        // An RSS item without a position is skipped, the one after it is kept.
        assertEquals("[2 places:, Corner Cafe, Library Cafe]", java.util.Arrays.toString(loadUrl(DATA + "cafes-rss.xml")));
    }

    @Test
    public void localFileIsPickedWithTheBrowserAndLoaded() throws Exception
    {
        // Builds the folder under the emulator's file-system root, so the browser reaches it as
        // e/kmltest/.
        File folder = new File(org.microemu.cldc.file.FileSystemFileConnection.getRoot(null), "e/kmltest");
        folder.mkdirs();
        Files.copy(new File("stubs/data/kml/harbour-walk.kml").toPath(), new File(folder, "harbour-walk.kml").toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // A text file with no KML in it, used below to get the "No places" row.
        Files.write(new File(folder, "notes.txt").toPath(), "Shopping list\nmilk, bread\n".getBytes());
        // Menu item 1 opens the local-file form, which has the browse command.
        kmlMenu(1);
        Form form = PlaceListScreen.resultForm;
        // Browse opens the file browser, and each pick steps one level down until the file is
        // chosen.
        press(form, CommandSet.browseCommand);
        TestPhone.pick("e/");
        TestPhone.pick("kmltest/");
        TestPhone.pick("harbour-walk.kml");
        TestPhone.awaitScreen(form);
        // The chosen file is written into the form as a path relative to the root.
        assertEquals("e/kmltest/harbour-walk.kml", ((TextField) form.get(0)).getString());
        // The line between the two points is skipped, the point after it is kept.
        assertEquals("[2 places:, Pier 17, Staten Island Ferry]", java.util.Arrays.toString(submit(form)));
        ((TextField) form.get(0)).setString("e/kmltest/notes.txt");
        // A readable file with no placemarks gives a single "No places" row and no count header.
        assertEquals("No places", submit(form)[0]);
        ((TextField) form.get(0)).setString("e/kmltest/missing.kml");
        // A path that does not exist gives the load error as the only row.
        assertEquals("The KML file could not be loaded.", submit(form)[0]);
    }

    @Test
    public void placemarkDetailsShowDescriptionAddressAndPhone() throws Exception
    {
        loadUrl(DATA + "nyc-places.kml");
        // Index 2 is the second place after the header row, which is Grand Central Terminal in
        // this file.
        PlaceListScreen.detailList.setSelectedIndex(2, true);
        press(PlaceListScreen.detailList, CommandSet.detailsCommand);
        // Details are shown on the one static form, MapMarker.detailForm.
        Form details = MapMarker.detailForm;
        TestPhone.awaitScreen(details);
        assertSame(details, app.display.getCurrent());
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < details.size(); i++)
        {
            // Each item is cast to StringItem and the texts are joined with '|', so the check
            // below covers their order.
            text.append(((StringItem) details.get(i)).getText()).append('|');
        }
        // startsWith lets further items follow the name, description, address and phone.
        assertTrue(text.toString(), text.toString().startsWith("Grand Central Terminal|Rail terminal & food hall|"
            + "89 East 42nd Street, New York, NY 10017|+1 212 340 2583|"));
    }

    @Test
    public void showOnMapSelectsThePlaceAndClearTakesItOffMapAndList() throws Exception
    {
        loadUrl(DATA + "nyc-places.kml");
        // Index 1 is the first place, Central Park Zoo.
        PlaceListScreen.detailList.setSelectedIndex(1, true);
        press(PlaceListScreen.detailList, CommandSet.showOnMapCommand);
        TestPhone.awaitScreen(app.mapScreen);
        assertSame(app.mapScreen, app.display.getCurrent());
        // Show on map makes the place the static selected marker and adds it to the layer array.
        MapMarker zoo = MapMarker.selected;
        assertEquals("Central Park Zoo", zoo.label);
        assertTrue(java.util.Arrays.asList(app.getLayerArray()).contains(zoo));
        // Menu item 3 clears the layer, which takes the marker off the map.
        kmlMenu(3);
        assertFalse(java.util.Arrays.asList(app.getLayerArray()).contains(zoo));
        // Opening the menu again keeps the places cleared.
        kmlMenu(2);
        TestPhone.awaitScreen(PlaceListScreen.detailList);
        assertSame(PlaceListScreen.detailList, app.display.getCurrent());
        assertEquals(1, PlaceListScreen.detailList.size());
        assertEquals("No places", PlaceListScreen.detailList.getString(0));
        // The layer itself holds no places, not only the list.
        assertEquals(0, kml.getPlaces().length);
    }

    @Test
    public void historyIsSavedReadBackAndReopensItsForm() throws Exception
    {
        String url = DATA + "museums.kmz";
        loadUrl(url);
        // Lets the load finish writing before the store is read.
        TestPhone.settle();
        // Empties the in-memory history and reloads it from the record store, so the check below
        // proves the URL was stored and not just kept in memory.
        kml.placeStore.clear();
        SettingsManager.openRecordStore("");
        SettingsManager.loadSettingsRecords(false);
        SettingsManager.closeRecordStoreQuietly();
        // The newest entry is the last one.
        assertEquals(url, kml.placeStore.get(kml.placeStore.size() - 1));
        // Menu item 4 is the history list.
        kmlMenu(4);
        TestPhone.awaitScreen(PlaceListScreen.placeList);
        assertSame(PlaceListScreen.placeList, app.display.getCurrent());
        assertEquals(url, PlaceListScreen.placeList.getString(0));
        // Choosing an entry reopens the load form with that URL filled in.
        press(PlaceListScreen.placeList, List.SELECT_COMMAND);
        TestPhone.awaitScreen(PlaceListScreen.resultForm);
        assertSame(PlaceListScreen.resultForm, app.display.getCurrent());
        assertEquals(url, ((TextField) PlaceListScreen.resultForm.get(0)).getString());
    }

    @Test
    public void networkLinkLoadsThePlacesOfTheVisibleAreaAndFollowsTheMap() throws Exception
    {
        // Centres on Manhattan at zoom 6 and keeps the current map type index.
        app.mapScreen.moveTo(MANHATTAN, 6, app.mapScreen.viewPoint.index, true, true);
        kmlMenu(0);
        ((TextField) PlaceListScreen.resultForm.get(0)).setString(DATA + "live-places.kml");
        // Load is pressed directly instead of through submit, because a NetworkLink shows the map,
        // not the detail list.
        press(PlaceListScreen.resultForm, CommandSet.loadCommand);
        String names = awaitPlace("Empire State Building");
        assertSame(app.mapScreen, app.display.getCurrent());
        // Places outside the visible area, in the Bronx and in London, are not fetched.
        assertFalse(names, names.contains("Yankee Stadium") || names.contains("Big Ben"));
        // Every place the layer holds is also a marker on the map.
        assertTrue(java.util.Arrays.asList(app.getLayerArray()).containsAll(java.util.Arrays.asList(kml.getPlaces())));
        // London
        app.mapScreen.moveTo(new GeoPoint(-100000, 51505000), 6, app.mapScreen.viewPoint.index, true, true);
        // Moving the map alone, with no new load, brings the London places.
        names = awaitPlace("Big Ben");
        assertFalse(names, names.contains("Empire State Building"));
        // Clears the layer before the test ends.
        kmlMenu(3);
    }

    @Test
    public void networkLinkIsFetchedAgainAtTheFormsIntervalUntilCleared() throws Exception
    {
        app.mapScreen.moveTo(MANHATTAN, 6, app.mapScreen.viewPoint.index, true, true);
        kmlMenu(0);
        ((TextField) PlaceListScreen.resultForm.get(0)).setString(DATA + "live-places.kml");
        ((TextField) PlaceListScreen.resultForm.get(1)).setString("1");
        try
        {
            press(PlaceListScreen.resultForm, CommandSet.loadCommand);
            awaitPlace("Empire State Building");
            MapMarker[] fetched = kml.getPlaces();
            // Waits long enough for at least one refetch at an interval of 1, with the map not
            // moved.
            Thread.sleep(2500);
            // A new fetch replaces the array, so a different, non-empty array shows that a second
            // fetch happened.
            assertTrue("fetched again with the map untouched", kml.getPlaces() != fetched && kml.getPlaces().length > 0);
            kmlMenu(3);
            // After clearing, the same wait must not bring places back.
            Thread.sleep(2500);
            assertEquals(0, kml.getPlaces().length);
        }
        finally
        {
            SettingsManager.refreshInterval = 25;
        }
    }

    @Test
    public void emptyUrlShowsTheLoadError() throws Exception
    {
        // An empty URL gives only the error row, with no count header.
        assertEquals("[The KML file could not be loaded.]", java.util.Arrays.toString(loadUrl("")));
    }

    @Test
    public void hotspotsOnShowTheSpotsOfTheVisibleAreaAndOffRemovesThem() throws Exception
    {
        // Centres on Boston at zoom 5 before the hotspots are turned on.
        app.mapScreen.moveTo(new GeoPoint(-71060000, 42356000), 5, app.mapScreen.viewPoint.index, true, true);
        setHotspots(true);
        // Polls for up to 50 × 100 ms until three spots are on the map.
        for (int i = 0; i < 50 && hotspots().size() < 3; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(3, hotspots().size());
        // The first spot in layer order, with its exact position in millionths of a degree.
        MapMarker market = hotspots().get(0);
        assertEquals("FON Quincy Market", market.label);
        assertEquals(-71057400, market.point.x);
        assertEquals(42360100, market.point.y);
        // Moving the map fetches the spots of the new area; all 25 of a full answer are kept.
        app.mapScreen.moveTo(MANHATTAN, 6, app.mapScreen.viewPoint.index, true, true);
        for (int i = 0; i < 50 && hotspots().size() != 25; i++)
        {
            Thread.sleep(100);
        }
        // A full answer gives exactly 25 spots, and none of them is dropped.
        assertEquals(25, hotspots().size());
        setHotspots(false);
        // With the hotspots off, a move that would otherwise fetch leaves no spots on the map.
        app.mapScreen.moveTo(MANHATTAN, 5, app.mapScreen.viewPoint.index, true, true);
        Thread.sleep(500);
        assertEquals(0, hotspots().size());
    }

    @Test
    public void key3StepsFromHotspotToHotspot() throws Exception
    {
        app.mapScreen.moveTo(new GeoPoint(-71060000, 42356000), 5, app.mapScreen.viewPoint.index, true, true);
        setHotspots(true);
        try
        {
            for (int i = 0; i < 50 && hotspots().size() < 3; i++)
            {
                Thread.sleep(100);
            }
            java.util.List<MapMarker> spots = hotspots();
            app.showMainScreen();
            // Closes the on-screen menu if it is open, because '3' inside the menu opens the layer
            // list instead of stepping between spots.
            if (app.mapScreen.currentMenu != null)
            {
                app.mapScreen.toggleMenu();
            }
            // Starts from the first spot, so each '3' should select the next spot in layer order.
            MapMarker.selected = spots.get(0);
            for (int i = 1; i < 3; i++)
            {
                app.mapScreen.keyPressed('3');
                // Long enough for a fetch of the area's spots, which the step must not need.
                Thread.sleep(700);
                assertEquals(spots.get(i).label, MapMarker.selected.label);
            }
        }
        finally
        {
            // Turned off in finally so the hotspots do not stay on for later tests.
            setHotspots(false);
        }
    }

    /** Waits for the KML layer to hold the place named name and returns the names it holds. */
    private String awaitPlace(String name) throws Exception
    {
        // Polls up to 100 times, 100 ms apart, rebuilding the '|'-joined names each round.
        String names = "";
        for (int i = 0; i < 100 && names.indexOf(name) < 0; i++)
        {
            Thread.sleep(100);
            names = "";
            MapMarker[] places = kml.getPlaces();
            for (int j = 0; j < places.length; j++)
            {
                names += places[j].label + "|";
            }
        }
        // Fails with the names seen last when the place never arrives.
        assertTrue(names, names.contains(name));
        return names;
    }

    /** The hotspot markers on the map. */
    private java.util.List<MapMarker> hotspots()
    {
        // Hotspots are the LabelItem markers whose label starts with "FON "; other markers are
        // left out.
        java.util.List<MapMarker> spots = new java.util.ArrayList<MapMarker>();
        MapMarker[] markers = app.getLayerArray();
        for (int i = 0; i < markers.length; i++)
        {
            if (markers[i] instanceof LabelItem && markers[i].label.startsWith("FON "))
            {
                spots.add(markers[i]);
            }
        }
        return spots;
    }

    /** Turns the hotspots on or off in their form in the layer list. */
    private void setHotspots(boolean on) throws Exception
    {
        // Opens the menu only when it is closed, since 'm' would otherwise close it, then '3'
        // opens the layer list.
        app.showMainScreen();
        if (app.mapScreen.currentMenu == null)
        {
            app.mapScreen.keyPressed('m');
        }
        app.mapScreen.keyPressed('3');
        // Waits for the screen titled "Layers".
        for (int i = 0; i < 100 && !"Layers".equals(app.display.getCurrent().getTitle()); i++)
        {
            Thread.sleep(100);
        }
        // The cast holds because the wait above ended on the Layers list.
        List layers = (List) app.display.getCurrent();
        for (int i = 0; i < layers.size(); i++)
        {
            if (layers.getString(i).equals("Hotspots"))
            {
                // Selects the "Hotspots" row; if there is none, the selection stays as it was.
                layers.setSelectedIndex(i, true);
            }
        }
        press(layers, List.SELECT_COMMAND);
        Form form = PlaceListScreen.resultForm;
        TestPhone.awaitScreen(form);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, on);
        press(form, CommandSet.confirmCommand);
    }

    private String[] loadUrl(String url) throws Exception
    {
        // Menu item 0 is the URL form.
        kmlMenu(0);
        ((TextField) PlaceListScreen.resultForm.get(0)).setString(url);
        return submit(PlaceListScreen.resultForm);
    }

    /** Opens the KML menu with the on-screen menu and picks item n. */
    private void kmlMenu(int n) throws Exception
    {
        // Goes back to the map first, so the menu keys reach the map canvas.
        app.showMainScreen();
        if (app.mapScreen.currentMenu == null)
        {
            app.mapScreen.keyPressed('m');
        }
        // '1' in the on-screen menu opens the KML list.
        app.mapScreen.keyPressed('1');
        TestPhone.awaitScreen(PlaceListScreen.mainList);
        PlaceListScreen.mainList.setSelectedIndex(n, true);
        press(PlaceListScreen.mainList, List.SELECT_COMMAND);
    }

    /** Presses Load on the KML form and returns the rows of the list shown. */
    private String[] submit(Form form) throws Exception
    {
        // Resets the title so the poll below waits for the title set by this load, not the one
        // left from an earlier load.
        PlaceListScreen.detailList.setTitle(null);
        press(form, CommandSet.loadCommand);
        TestPhone.awaitScreen(PlaceListScreen.detailList);
        for (int i = 0; i < 100 && PlaceListScreen.detailList.getTitle() == null; i++)
        {
            Thread.sleep(100);
        }
        // The result list must be the current screen, not only the screen that was awaited.
        assertSame(PlaceListScreen.detailList, app.display.getCurrent());
        String[] rows = new String[PlaceListScreen.detailList.size()];
        for (int i = 0; i < rows.length; i++)
        {
            rows[i] = PlaceListScreen.detailList.getString(i);
        }
        return rows;
    }

    /** Gives command to the screen's listener, as the phone does when the user picks it. */
    private static void press(Displayable screen, Command command) throws Exception
    {
        // Displayable has no public getter for its listener, so the declared method is called by
        // reflection with access forced.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
    }
}
