/*
 * Tests sending and receiving positions by SMS and picking numbers from contacts, through the
 * program's forms and commands. send opens a marker's SMS form, fills the number and sends, then
 * waits for the result alert. arrive delivers a message to port 4627 as if from another phone.
 * Received messages are handled off the test thread, so awaitPlace and centredOn are polled. The
 * saved places and the SMS action setting are kept in @Before and put back in @After, and the SMS
 * format is reset to 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Positions by SMS: the SMS form of a marker and its sender formats, receiving positions on the
 * app's port, the contacts picker and the call command. Messages travel through the stand-in
 * carrier, which hands a message for port 4627 to the program's own receiver in this run.
 */
public class SmsTest
{
    /**
     * Longitude 4.895168 as x and latitude 52.370216 as y, the values the readable-format test
     * finds in the message.
     */
    private static final GeoPoint DAM = new GeoPoint(4895168, 52370216);
    private MainMidlet app;
    /**
     * The SMS action setting before the test, since one test changes it.
     */
    private int savedActions;
    /**
     * The places before the test, so places added from received messages are dropped afterwards.
     */
    private byte[] savedPlaces;

    @Before
    public void start() throws Exception
    {
        app = TestPhone.start();
        savedActions = SettingsManager.smsActions;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SettingsManager.placeListScreen.saveEntries(new DataOutputStream(bytes));
        savedPlaces = bytes.toByteArray();
        app.showMainScreen();
        TestPhone.awaitScreen(app.mapScreen);
    }

    @After
    public void restore() throws Exception
    {
        SettingsManager.placeListScreen.load(new DataInputStream(new ByteArrayInputStream(savedPlaces)), 82);
        SettingsManager.smsActions = savedActions;
        // The format is reset to 0 instead of being saved: that is the format the first test sends
        // in and reads back as a place.
        SettingsManager.smsConfig = 0;
    }

    /** Opens the SMS form of marker, types number and sends; returns the alert that follows. */
    private Alert send(MapMarker marker, String number) throws Exception
    {
        Form form = openSmsForm(marker);
        ((TextField) form.get(0)).setString(number);
        // The sender starts once the "Sending..." screen is up: MicroEmulator shows an alert at once
        // but queues other screens, so an alert from a sender done sooner is covered by that screen.
        SettingsManager.taskRunner.post(new Runnable()
        {
            public void run()
            {
                // Waits at most about 2 s (100 × 20 ms) and ignores interrupts, so a screen that
                // never comes only delays the sender.
                for (int i = 0; i < 100 && app.display.getCurrent() != PlaceListScreen.messageForm; i++)
                {
                    try
                    {
                        Thread.sleep(20);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        });
        marker.commandAction(CommandSet.sendCommand, form);
        // Then up to 5 s for the alert that reports the result.
        for (int i = 0; i < 100 && !(app.display.getCurrent() instanceof Alert); i++)
        {
            Thread.sleep(50);
        }
        return (Alert) app.display.getCurrent();
    }

    private Form openSmsForm(MapMarker marker) throws Exception
    {
        // The command is given as coming from the details form, like the phone's soft key.
        marker.commandAction(CommandSet.sendBySmsCommand, MapMarker.detailForm);
        TestPhone.settle();
        return (Form) app.display.getCurrent();
    }

    /** Waits until the saved places hold one labelled label, and returns it. */
    private MapMarker awaitPlace(String label) throws Exception
    {
        // Polls 60 × 50 ms; null entries are skipped, and null is returned if the label never
        // appears.
        for (int i = 0; i < 60; i++)
        {
            MapMarker[] places = SettingsManager.placeListScreen.getPlaces();
            for (int j = 0; j < places.length; j++)
            {
                if (places[j] != null && label.equals(places[j].label))
                {
                    return places[j];
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    private boolean centredOn(GeoPoint p)
    {
        TileCoords view = app.mapScreen.viewPoint;
        // Centred means the view's tile at its zoom and map index is the tile holding p, so the
        // test is exact to a tile, not to a micro-degree.
        TileCoords target = GeoPoint.toTile(p, view.zoom, view.index);
        return view.tileX == target.tileX && view.tileY == target.tileY;
    }

    /** A message from another phone to the app's port. */
    private static void arrive(String text) throws Exception
    {
        // Port 4627 routes the message to the program's own receiver, and the number is the sender
        // another phone would show.
        MessageConnection conn = (MessageConnection) Connector.open("sms://+15557777:4627");
        TextMessage message = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
        message.setPayloadText(text);
        conn.send(message);
        conn.close();
    }

    @Test
    public void markerSentToTheAppsPortArrivesAsASavedPlaceAndCentresTheMap() throws Exception
    {
        Alert alert = send(new DetailMarker("Dam Square", DAM, 0, 0), "+15551234");
        assertEquals("Position sent to +15551234.", alert.getString());
        // The same message returns on port 4627, so its label and point come back as a saved
        // place.
        MapMarker place = awaitPlace("Dam Square");
        assertTrue("the message came back to the receiver as a place", place != null);
        assertEquals(DAM.x, place.point.x);
        assertEquals(DAM.y, place.point.y);
        // With the action setting the test started with, the map also centres on the place.
        assertTrue(centredOn(DAM));
    }

    @Test
    public void readableFormatGoesToTheInboxWithNameAndCoordinates() throws Exception
    {
        SettingsManager.smsConfig = 1;
        // Only output printed after this point is searched, so messages from earlier tests cannot
        // match.
        int before = TestPhone.output().length();
        send(new DetailMarker("Dam Square", DAM, 0, 0), "+15551234");
        String printed = TestPhone.output().substring(before);
        assertTrue(printed, printed.indexOf(
            "SMS to +15551234: Name: \"Dam Square\" Latitude 52.370216\nLongitude 4.895168\n") >= 0);
    }

    @Test
    public void emptyNumberFailsAndTheFormComesBack() throws Exception
    {
        Alert alert = send(new DetailMarker("Dam Square", DAM, 0, 0), "");
        assertEquals("The position could not be sent.", alert.getString());
        // Alert's static nextDisplayable field holds the screen shown after the alert is
        // dismissed; get(null) reads it as a static field.
        Field next = Alert.class.getDeclaredField("nextDisplayable");
        next.setAccessible(true);
        assertTrue(next.get(null) instanceof Form);
        assertEquals("Send by SMS", ((Form) next.get(null)).getTitle());
    }

    @Test
    public void receivedPositionsFollowTheActionSettings() throws Exception
    {
        // Centre only: a $GPRMC sentence has no label and adds no place.
        SettingsManager.smsActions = 1;
        // Worked: 4807.038 N is 48° 7.038′ = 48.1173 and 01131.000 W is −(11° 31′) = −11.516666,
        // giving munich with x as longitude and y as latitude.
        arrive("$GPRMC,123519,A,4807.038,N,01131.000,W,022.4,084.4,230394,003.1,W*6A");
        GeoPoint munich = new GeoPoint(-11516666, 48117300);
        // Up to 3 s for the map to move.
        for (int i = 0; i < 60 && !centredOn(munich); i++)
        {
            Thread.sleep(50);
        }
        assertTrue(centredOn(munich));
        // Add only: the readable format, with a label, becomes a place; the map stays.
        SettingsManager.smsActions = 2;
        arrive("Name: \"Harbour\" Latitude -33.856784\nLongitude 151.215297\n");
        MapMarker harbour = awaitPlace("Harbour");
        assertTrue(harbour != null);
        // Each degree value is read as micro-degrees: −33.856784 becomes −33856784.
        assertEquals(-33856784, harbour.point.y);
        assertEquals(151215297, harbour.point.x);
        // The map is still on Munich, so adding the place did not centre it.
        assertTrue(centredOn(munich));
        // Not a position, and a void fix: nothing happens.
        SettingsManager.smsActions = 3;
        arrive("\"Lunch\" at noon, table 12");
        // V marks a void fix, so this sentence gives no position.
        arrive("$GPRMC,123519,V,5222.212,N,00453.710,E,,,230394,,*6A");
        // Gives both messages time to be handled; awaitPlace then polls up to 3 s more.
        Thread.sleep(500);
        assertTrue(awaitPlace("Lunch") == null);
        assertTrue(centredOn(munich));
    }

    @Test
    public void contactsPickerListsTheNumbersAndFillsTheField() throws Exception
    {
        MapMarker marker = new DetailMarker("Dam Square", DAM, 0, 0);
        Form form = openSmsForm(marker);
        marker.commandAction(CommandSet.contactsCommand, form);
        ListPicker picker = app.contactPicker;
        // The picker reads the contacts off the test thread, so this polls up to 5 s for its list.
        for (int i = 0; i < 100 && !(app.display.getCurrent() instanceof List); i++)
        {
            Thread.sleep(50);
        }
        assertSame(picker.list, app.display.getCurrent());
        // One row per number, in this order.
        String[] labels = {"Annie (default)", "Annie (home)", "Bob (other)", "Bob (pager)", "Bob (SMS)", "City Taxi",
            "Maria Garcia", "Peter Smith", "Peter Smith (fax)", "Peter Smith (mobile)"};
        assertEquals(labels.length, picker.list.size());
        for (int i = 0; i < labels.length; i++)
        {
            assertEquals(labels[i], picker.list.getString(i));
        }
        // Row 4 is "Bob (SMS)", whose number fills the field.
        picker.list.setSelectedIndex(4, true);
        picker.commandAction(CommandSet.selectCommand, picker.list);
        // Selecting returns to the same SMS form, not to a new one.
        TestPhone.awaitScreen(form);
        assertSame(form, app.display.getCurrent());
        assertEquals("+15551234", ((TextField) form.get(0)).getString());
    }

    @Test
    public void unreadableContactsShowAMessage() throws Exception
    {
        Form form = openSmsForm(new DetailMarker("Dam Square", DAM, 0, 0));
        // The system property points the contacts file at a path that does not exist, so reading
        // fails; finally clears it so later tests read the usual file.
        System.setProperty("standin.contacts", "/nonexistent/contacts.txt");
        try
        {
            // showPicker is called directly with the number field and the list title.
            app.contactPicker.showPicker((TextField) form.get(0), "Contacts");
            for (int i = 0; i < 100 && !(app.display.getCurrent() instanceof Alert); i++)
            {
                Thread.sleep(50);
            }
        }
        finally
        {
            System.clearProperty("standin.contacts");
        }
        assertEquals("The contacts could not be read.", ((Alert) app.display.getCurrent()).getString());
    }

    @Test
    public void callCommandAsksThePlatformToDialThePlacesNumber() throws Exception
    {
        final StringBuffer requests = new StringBuffer();
        // MicroEmulator reports a platform request through its message listeners, so the captured
        // text shows the URL the program asked to open.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener()
        {
            public void showMessage(int level, String title, String text, Throwable e)
            {
                requests.append(text);
            }
        });
        TextPlaceItem place = new TextPlaceItem();
        place.point = DAM;
        // The number to call is taken from the description.
        place.description = "+31 (20) 777-7777";
        place.refreshAndShow();
        TestPhone.awaitScreen(MapMarker.detailForm);
        place.commandAction(CommandSet.callCommand, MapMarker.detailForm);
        TestPhone.awaitScreen(MapMarker.phoneForm);
        // Spaces, brackets and dashes are dropped: "+31 (20) 777-7777" becomes "+31207777777".
        assertEquals("+31207777777", ((TextField) MapMarker.phoneForm.get(0)).getString());
        // Call on the phone form asks the platform to open a tel: URL with that number.
        place.commandAction(CommandSet.callCommand, MapMarker.phoneForm);
        for (int i = 0; i < 100 && requests.length() == 0; i++)
        {
            Thread.sleep(50);
        }
        assertEquals("MIDlet requests that the device handle the following URL: tel:+31207777777", requests.toString());
        // After the request the details form comes back.
        TestPhone.awaitScreen(MapMarker.detailForm);
        assertSame(MapMarker.detailForm, app.display.getCurrent());
        // A place without a number offers no phone form.
        place.description = " ";
        // A blank description gives no number, so Call leaves the details form shown.
        place.commandAction(CommandSet.callCommand, MapMarker.detailForm);
        TestPhone.settle();
        assertSame(MapMarker.detailForm, app.display.getCurrent());
    }
}
