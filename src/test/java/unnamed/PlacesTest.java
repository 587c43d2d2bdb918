/*
 * Tests the places list, the place form and the place details by driving the running program the
 * way a phone user would. Before each test, the places screen is saved to bytes and then reloaded
 * with only its start entry, so every test begins with that one entry and the map shown. The
 * helpers wait for screens by polling the display. They press commands by label, reading the shown
 * screen's commands and listener through reflection. State is shared through SettingsManager
 * statics, so the @After step reloads the saved places, puts back the units, CLDC flag and GPS
 * receiver, and writes the store again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Places and place details: the places list, the place form with its NAC preview, delete, start
 * position, waypoints, saving, the Position app property, and the details of places and areas.
 */
public class PlacesTest
{
    /**
     * The program from TestPhone.start(); its display, map screen and GPS menu are what the
     * helpers poll and drive.
     */
    private MainMidlet app;
    /**
     * The shared places screen, trimmed in start() to its start entry and refilled in
     * restorePlaces.
     */
    private PlacesScreen places;
    /**
     * The places as they were before the test, in the form saveEntries writes and load reads back.
     */
    private byte[] saved;
    /**
     * hasCldc11 as it was, since one test turns it off to take the CLDC 1.0 distance path.
     */
    private boolean cldc11;

    @Before
    public void start() throws Exception
    {
        app = TestPhone.start();
        cldc11 = SettingsManager.hasCldc11;
        places = SettingsManager.placeListScreen;
        // Saving before any change lets restorePlaces put back the full list, whatever the test
        // adds or deletes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        places.saveEntries(new DataOutputStream(bytes));
        saved = bytes.toByteArray();
        // Only the start entry: the record's first int is the count of places.
        byte[] start = (byte[]) saved.clone();
        // DataOutputStream writes the int big-endian, so bytes 0,0,0,1 make the count 1; the clone
        // leaves saved untouched for the restore.
        start[0] = start[1] = start[2] = 0;
        start[3] = 1;
        places.load(new DataInputStream(new ByteArrayInputStream(start)), 82);
        // Tests begin on the map, which key 4 and the centre checks rely on.
        app.showMainScreen();
        TestPhone.awaitScreen(app.mapScreen);
    }

    /** Puts the places back, also in the record store, which some tests save to. */
    @After
    public void restorePlaces() throws Exception
    {
        places.load(new DataInputStream(new ByteArrayInputStream(saved)), 82);
        SettingsManager.metric = true;
        SettingsManager.hasCldc11 = cldc11;
        // One test switches to the Internal receiver, so the receiver named by the stored tracker
        // setting is made active again.
        app.gpsMenu.setActiveReceiver(SettingsManager.getTrackerType(SettingsManager.trackerType));
        // Task 1 followed by settle writes the places to the record store, as the saving test
        // reads them back from record 2; this keeps the stored copy equal to the restored list.
        app.scheduleTask(1);
        TestPhone.settle();
    }

    @Test
    public void key4OpensANewPlaceAtTheCentreWithItsNacAndRefusesAnEmptyName() throws Exception
    {
        GeoPoint centre = app.mapScreen.getCachedPosition();
        // Key '4' opens the new-place form filled with the map centre: field 1 is latitude (y) and
        // field 2 longitude (x), compared in micro-degrees.
        app.mapScreen.keyPressed('4');
        Form form = form("New place");
        assertEquals(centre.y, StringUtil2.parseMicroDegrees(field(1).getString()));
        assertEquals(centre.x, StringUtil2.parseMicroDegrees(field(2).getString()));
        StringItem nac = (StringItem) form.get(3);
        field(1).setString("0");
        field(2).setString("0");
        // The NAC preview is recomputed only through itemStateChanged, so setString alone would
        // leave the old text.
        places.itemStateChanged(field(1));
        assertEquals("H0000 H0000", nac.getText());
        field(1).setString("4x");
        places.itemStateChanged(field(1));
        assertEquals("(invalid)", nac.getText());
        // A name of only a space counts as empty, so OK is refused before the coordinates are
        // checked.
        field(0).setString(" ");
        press("OK");
        assertEquals("Please enter a name.", alertText());
        // Dismissing the alert returns to the form with its fields as typed.
        show(form);
        field(0).setString("Tower");
        press("OK");
        assertEquals("Invalid coordinates.", alertText());
        show(form);
        // Neither refusal added a place; only the start entry is there.
        assertEquals(1, places.getPlaces().length);
        field(1).setString("48.8584");
        field(2).setString("2.2945");
        press("OK");
        assertEquals("Place \"Tower\" saved.", alertText());
        // The form is hidden under the alert: its field no longer takes the keys.
        TestPhone.settle();
        assertEquals(org.microemu.device.InputMethod.INPUT_NONE, org.microemu.device.DeviceFactory.getDevice().getInputMethod().getInputMode());
        addPlace("Arch", "48.8738", "2.2950");
        // Arch was added after Tower but comes first: after the start entry the places are kept in
        // label order.
        assertEquals("Start position|Arch|Tower", labels());
        assertEquals("Arch", PlaceListScreen.detailList.getString(1));
        // Worked: latitude 48.8584 and longitude 2.2945 give GeoPoint(x 2294500, y 48858400).
        assertEquals(new GeoPoint(2294500, 48858400), places.getPlaces()[2].point);
    }

    @Test
    public void aPlaceShowsOnTheMapBecomesTheStartAndIsKeptAsAWaypoint() throws Exception
    {
        addPlace("Arch", "48.8738", "2.2950");
        PlaceListScreen.detailList.setSelectedIndex(1, true);
        // The list's select command on a row shows that place on the map.
        places.commandAction(List.SELECT_COMMAND, PlaceListScreen.detailList);
        TestPhone.awaitScreen(app.mapScreen);
        GeoPoint centre = app.mapScreen.getCachedPosition();
        // The allowed gap is one pixel in micro-degrees; at zoom 14 it is 360000000 >> 11 =
        // 175781.
        int pixel = 360000000 >> (25 - app.mapScreen.viewPoint.zoom);
        assertTrue(centre.x + "," + centre.y, Math.abs(centre.x - 2295000) <= pixel && Math.abs(centre.y - 48873800) <= pixel);
        // onSelect reopens the places list, whose commands include Set as start.
        places.onSelect();
        PlaceListScreen.detailList.setSelectedIndex(1, true);
        press("Set as start");
        TestPhone.settle();
        // Set as start copies the point into the first entry, while the next line shows its label
        // is kept.
        assertEquals(new GeoPoint(2295000, 48873800), places.getFirstEntry().point);
        assertEquals("Start position", places.getFirstEntry().label);
        // Arch's details carry the waypoint commands.
        places.getPlaces()[1].refreshAndShow();
        press("Save waypoint");
        // The waypoint is appended, so it is the last of the route store's places.
        MapMarker[] waypoints = SettingsManager.routeStore.getPlaces();
        assertEquals("Arch", waypoints[waypoints.length - 1].label);
        assertEquals(new GeoPoint(2295000, 48873800), waypoints[waypoints.length - 1].point);
        press("Remove waypoint");
        assertEquals(waypoints.length - 1, SettingsManager.routeStore.getPlaces().length);
    }

    @Test
    public void editRenamesOrKeepsTheNameAndDeleteAsksFirst() throws Exception
    {
        addPlace("Arch", "48.8738", "2.2950");
        addPlace("Tower", "48.8584", "2.2945");
        // Row 2 is Tower, since rows follow the sorted labels: start, Arch, Tower.
        PlaceListScreen.detailList.setSelectedIndex(2, true);
        press("Edit");
        field(0).setString("Zoo");
        press("OK");
        // The rename replaces Tower instead of adding a place.
        assertEquals("Start position|Arch|Zoo", labels());
        assertEquals("Zoo", PlaceListScreen.detailList.getString(2));
        // Edit from Arch's details, while the list remembers Zoo's row, keeping the name.
        places.getPlaces()[1].refreshAndShow();
        press("Edit");
        form("Edit place");
        // Only the latitude changes: 48.8730 becomes 48873000, while the longitude stays 2295000.
        field(1).setString("48.8730");
        press("OK");
        assertEquals("Place \"Arch\" saved.", alertText());
        assertEquals(new GeoPoint(2295000, 48873000), places.getPlaces()[1].point);
        // A new place with a taken name asks first, then replaces the old one.
        addPlace("Zoo", "1", "2");
        // addPlace returns with this question still shown, because no alert followed OK.
        assertEquals("Name exists", app.display.getCurrent().getTitle());
        press("Yes");
        assertEquals("Start position|Arch|Zoo", labels());
        // Yes replaces the old Zoo: latitude 1 and longitude 2 give GeoPoint(2000000, 1000000),
        // and the count stays three.
        assertEquals(new GeoPoint(2000000, 1000000), places.getPlaces()[2].point);
        // The question screen was left shown, so the list is put back by hand.
        show(PlaceListScreen.detailList);
        PlaceListScreen.detailList.setSelectedIndex(1, true);
        press("Delete");
        form("Delete place");
        // No leaves the place in the list.
        press("No");
        assertEquals("Start position|Arch|Zoo", labels());
        PlaceListScreen.detailList.setSelectedIndex(1, true);
        press("Delete");
        form("Delete place");
        press("Yes");
        assertEquals("Place \"Arch\" deleted.", alertText());
        assertEquals("Start position|Zoo", labels());
        assertEquals("Zoo", PlaceListScreen.detailList.getString(1));
        // A new place named as the start entry is added beside it and the other places stay.
        addPlace("Start position", "3", "4");
        press("Yes");
        // The start entry stays at index 0 and the new place takes index 1, ahead of Zoo.
        assertEquals("Start position|Start position|Zoo", labels());
        assertEquals("Start position Zoo", PlaceListScreen.detailList.getString(1) + ' ' + PlaceListScreen.detailList.getString(2));
    }

    @Test
    public void detailsGiveNacDistanceAndHeadingFromMyPositionInBothUnits() throws Exception
    {
        // My position, from the phone's location API, drives around a New York block; the place
        // is one degree south of it.
        app.gpsMenu.setActiveReceiver(SettingsManager.getTrackerType("Internal"));
        // Polls up to 100 × 100 ms for the first fix from the Internal receiver.
        for (int i = 0; i < 100 && app.gpsMenu.getCurrentLocation() == null; i++)
        {
            Thread.sleep(100);
        }
        GeoPoint me = app.gpsMenu.getCurrentLocation();
        assertNotNull("a GPS fix", me);
        places.onSelect();
        // New place at GPS fills the form with the current fix, which is checked to within 1000
        // micro-degrees.
        press("New place at GPS");
        form("New place");
        assertTrue(field(1).getString(), Math.abs(StringUtil2.parseMicroDegrees(field(1).getString()) - me.y) < 1000);
        assertTrue(field(2).getString(), Math.abs(StringUtil2.parseMicroDegrees(field(2).getString()) - me.x) < 1000);
        // Cancel drops the form without adding a place.
        press("Cancel");
        // One degree south is me.y − 1000000; six decimals make the text parse back to the same
        // micro-degrees.
        addPlace("South", StringUtil2.formatFixed(me.y - 1000000, 6), StringUtil2.formatFixed(me.x, 6));
        MapMarker south = places.getPlaces()[1];
        south.refreshAndShow();
        assertEquals("South", MapMarker.nameItem.getText());
        assertEquals("N " + StringUtil2.formatFixed(me.y - 1000000, 6), MapMarker.latItem.getText());
        assertEquals(11, MapMarker.nacItem.getText().length());
        // One degree of latitude is about 111 km, so the text must read from 110.5 to 112 followed
        // by " km"; due south makes the heading about 180°.
        assertDistance(110.5, 112, " km");
        String heading = MapMarker.headingItem.getText();
        assertTrue(heading, heading.matches("(179|180|181)\u00b0"));
        SettingsManager.metric = false;
        // refreshItems recomputes the texts with the unit flag, and 111 km is about 69 mi.
        south.refreshItems();
        assertDistance(68.6, 69.6, " mi");
        // A CLDC 1.0 phone reckons the distance with Decimal, to near places too.
        SettingsManager.hasCldc11 = false;
        south.refreshItems();
        assertDistance(68.6, 69.6, " mi");
        SettingsManager.metric = true;
        // The position is read again because the receiver keeps moving around the block.
        me = app.gpsMenu.getCurrentLocation();
        // A point 1000 micro-degrees north is about 111 m away, hence the range from 100 to 125 m.
        new DetailMarker("Near", new GeoPoint(me.x, me.y + 1000), 0, 0).refreshItems();
        assertDistance(100, 125, " m");
    }

    @Test
    public void anAreaShowsItsEdgesAndNacRange() throws Exception
    {
        // Top 5.5, left 0.5, bottom 0.5, right 11.5.
        RectangleItem area = new RectangleItem("1|5.5|0.5|0.5|11.5|0|Box");
        area.refreshAndShow();
        assertEquals("Box", MapMarker.nameItem.getText());
        // The edges read as the bottom-left corner, then the top-right corner.
        assertEquals("N 0.500000,\nE 0.500000,\nN 5.500000,\nE 11.500000", MapMarker.areaItem.getText());
        assertEquals("H1-X H2-W", MapMarker.nacItem.getText());
        // The point is the centre: x (0.5 + 11.5) / 2 = 6 and y (5.5 + 0.5) / 2 = 3, in
        // micro-degrees.
        assertEquals(new GeoPoint(6000000, 3000000), area.point);
    }

    @Test
    public void placesComeBackAfterSavingAndThePositionPropertySetsTheStart() throws Exception
    {
        addPlace("Tower", "48.8584", "2.2945");
        // Task 1 followed by settle writes the places, Tower included, to the record store opened
        // below.
        app.scheduleTask(1);
        TestPhone.settle();
        RecordStore store = RecordStore.openRecordStore("DaltaLio", false);
        byte[] record = store.getRecord(2);
        store.closeRecordStore();
        // MicroEmulator keeps the JAD attributes in its Common singleton, which is reached by
        // reflection so a new PlacesScreen can read the Position property.
        Field jadField = org.microemu.app.Common.class.getDeclaredField("jad");
        Field common = org.microemu.app.Common.class.getDeclaredField("instance");
        jadField.setAccessible(true);
        common.setAccessible(true);
        java.util.jar.Attributes jad = ((java.util.jar.Manifest) jadField.get(common.get(null))).getMainAttributes();
        try
        {
            // The next start, with the start place from the JAD: "lat,lon,zoom".
            jad.putValue("Position", "48.858370, 2.294481, 14");
            PlacesScreen next = new PlacesScreen();
            next.load(new DataInputStream(new ByteArrayInputStream(record)), 82);
            // The start entry takes its point from the property, not from the record: 48.858370,
            // 2.294481 give GeoPoint(2294481, 48858370).
            assertEquals(new GeoPoint(2294481, 48858370), next.getFirstEntry().point);
            assertEquals(3, next.getFirstEntry().screenPos.zoom);
            // Tower comes back from the record itself, at index 1.
            assertEquals(new GeoPoint(2294500, 48858400), next.getPlaces()[1].point);
            assertEquals("Tower", next.getPlaces()[1].label);
            // Without a zoom the property is refused and the default start stays.
            jad.putValue("Position", "48.858370,2.294481");
            assertEquals(new GeoPoint(-98350000, 39500000), new PlacesScreen().getFirstEntry().point);
        }
        finally
        {
            // Removing the property keeps later screens in this JVM from reading it.
            jad.remove(new java.util.jar.Attributes.Name("Position"));
        }
    }

    /** Adds a place through the list's "New place" form; a taken name leaves the question shown. */
    private void addPlace(String name, String lat, String lon) throws Exception
    {
        // The list is opened first because the New place command is on it.
        places.onSelect();
        TestPhone.awaitScreen(PlaceListScreen.detailList);
        press("New place");
        form("New place");
        field(0).setString(name);
        field(1).setString(lat);
        field(2).setString(lon);
        press("OK");
        // Waits up to 10 s, stopping at an alert or at the "Name exists" question.
        for (int i = 0; i < 100 && !(app.display.getCurrent() instanceof Alert) && !"Name exists".equals(app.display.getCurrent().getTitle()); i++)
        {
            Thread.sleep(100);
        }
        // Only an alert is dismissed; the question is left for the caller to answer.
        if (app.display.getCurrent() instanceof Alert)
        {
            show(PlaceListScreen.detailList);
        }
    }

    /** Shows d, as dismissing the alert over it does. */
    private void show(Displayable d) throws Exception
    {
        // Alerts here are not dismissed by the phone, so the next screen is set directly and
        // awaited.
        app.display.setCurrent(d);
        TestPhone.awaitScreen(d);
    }

    /**
     * Joins the labels in list order with "|", start entry first, for example "Start
     * position|Arch|Tower".
     */
    private String labels()
    {
        StringBuffer text = new StringBuffer();
        MapMarker[] markers = places.getPlaces();
        for (int i = 0; i < markers.length; i++)
        {
            text.append(i > 0 ? "|" : "").append(markers[i].label);
        }
        return text.toString();
    }

    private void assertDistance(double min, double max, String unit)
    {
        String text = MapMarker.distanceItem.getText();
        assertTrue(text, text.endsWith(unit));
        // Strips the unit and parses the rest: "111.2 km" gives 111.2, which must lie from min to
        // max.
        double value = Double.parseDouble(text.substring(0, text.length() - unit.length()));
        assertTrue(text, value >= min && value <= max);
    }

    private Form form(String title) throws Exception
    {
        // Polls up to 100 × 100 ms for a Form with this title; the assert then names the screen
        // shown if it never came.
        for (int i = 0; i < 100 && !(app.display.getCurrent() instanceof Form && title.equals(app.display.getCurrent().getTitle())); i++)
        {
            Thread.sleep(100);
        }
        assertEquals(title, app.display.getCurrent().getTitle());
        return (Form) app.display.getCurrent();
    }

    private TextField field(int i)
    {
        // i counts items from the top of the shown form: on a place form 0 is the name, 1 the
        // latitude and 2 the longitude.
        return (TextField) ((Form) app.display.getCurrent()).get(i);
    }

    private String alertText() throws Exception
    {
        // Waits up to 10 s for an alert and returns its message.
        for (int i = 0; i < 100 && !(app.display.getCurrent() instanceof Alert); i++)
        {
            Thread.sleep(100);
        }
        return ((Alert) app.display.getCurrent()).getString();
    }

    /** Presses the command with this label on the screen shown, as the phone's soft keys do. */
    private void press(String label) throws Exception
    {
        // Settling first makes the screen from the last step current before its commands are read.
        TestPhone.settle();
        Displayable shown = app.display.getCurrent();
        // getCommands and getCommandListener are not public on MicroEmulator's Displayable, hence
        // the reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector list = (Vector) commands.invoke(shown);
        for (int i = 0; i < list.size(); i++)
        {
            Command command = (Command) list.elementAt(i);
            // The first command whose label matches is used.
            if (command.getLabel().equals(label))
            {
                ((CommandListener) listener.invoke(shown)).commandAction(command, shown);
                // Settling again makes the screen the command leads to current when press returns.
                TestPhone.settle();
                return;
            }
        }
        fail("no command " + label + " on " + shown.getTitle());
    }
}
