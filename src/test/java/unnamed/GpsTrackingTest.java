/*
 * Tests the GPS sources, my position on the map, position upload and friends, going through the
 * same menus and forms a user would. app and gps are set once before all tests and shared, as are
 * the SettingsManager fields, so each test chooses its source first and puts back in finally what
 * it changes. choose opens the source list and picks a label; awaitFix waits for a fix newer than
 * the call and checks that it lies in a small box on the track. gpsMenuRow and friendsRow open a
 * menu and select a row, and awaitRequest finds a request in TestPhone's output. The teardown
 * chooses the phone's GPS again and clears the account.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GPS sources, my position on the map, tracking upload and friends, against the stand-ins: the
 * track of stubs/data/track.csv (New York) and the users of stubs/data/tracking.txt.
 */
public class GpsTrackingTest
{
    private static MainMidlet app;
    private static GpsMenu gps;

    @BeforeClass
    public static void start() throws Exception
    {
        app = TestPhone.start();
        gps = app.gpsMenu;
    }

    /** Leaves the phone as it started for the tests that follow: the phone's GPS, no account. */
    @AfterClass
    public static void stop() throws Exception
    {
        // Clearing the user and trackerId alone would leave any session in place, so the login
        // state is cleared as well.
        choose("Phone GPS");
        SettingsManager.loginUser = "";
        SettingsManager.trackerId = "";
        SettingsManager.clearLoginState();
    }

    @Test
    public void eachGpsSourceDeliversTheTrackAndChoosingAnotherClosesIt() throws Exception
    {
        // The NMEA server runs on a daemon thread; if starting it fails, the exception is ignored.
        TestPhone.daemon(new Runnable()
        {
            public void run()
            {
                try
                {
                    standin.NmeaServer.main(new String[0]);
                }
                catch (Exception e)
                {
                    // Another run's NMEA server on the port serves the same track.
                }
            }
        });
        standin.BtLauncher.startReceiver();
        // The receiver GpsMenu makes on a Windows-like phone (stubs/start.sh --device standin.WindowsPhone).
        gps.receivers[3] = new TcpGpsConnection();
        choose("Phone GPS");
        // Slot 2 is the phone's GPS; it becomes the first receiver that must be closed once
        // another source is chosen.
        WorkerThread previous = gps.receivers[2];
        awaitFix(previous);

        choose("Bluetooth GPS");
        List devices = (List) app.display.getCurrent();
        // Waits up to 15 seconds for the device search to put the named receiver first, then
        // selects it through the list's own listener, which is fetched by reflection.
        for (int i = 0; i < 150 && !devices.getString(0).equals("GPS Receiver"); i++)
        {
            Thread.sleep(100);
        }
        ((CommandListener) invoke(devices, "getCommandListener")).commandAction(CommandSet.selectDeviceCommand, devices);
        // Up to ten seconds for the chosen receiver to become the active one, slot 0.
        for (int i = 0; i < 100 && gps.getActiveReceiverIndex() != 0; i++)
        {
            Thread.sleep(100);
        }
        // trackerType holds the connection URL of the chosen device.
        assertTrue(SettingsManager.trackerType, SettingsManager.trackerType.startsWith("btspp://0B1000000100:"));
        // The phone's GPS last: chosen again, its receiver thread from the start goes on.
        String[] sources = {"Serial port COM1", "GPS over TCP", "Phone GPS", null};
        // Each round waits for a fix from the active receiver, checks the previous one has
        // stopped, then chooses the next source; the last entry is null, so the final round only
        // checks the phone's GPS.
        for (int i = 0; i < sources.length; i++)
        {
            WorkerThread rx = gps.receivers[gps.getActiveReceiverIndex()];
            awaitFix(rx);
            assertFalse("the source before is closed", previous.hasWork());
            previous = rx;
            if (sources[i] != null)
            {
                choose(sources[i]);
            }
        }
        assertFalse(Logger.getErrorLog(), Logger.getErrorLog().contains("Error setting active receiver"));
    }

    @Test
    public void gpsMenuShowsFollowsAndFormatsMyPosition() throws Exception
    {
        choose("Phone GPS");
        // The map is then moved to a point far from the track at zoom 2, so showing my position
        // has to move it back.
        GeoPoint fix = awaitFix(gps.receivers[2]);
        app.mapScreen.moveTo(new GeoPoint(2350000, 48850000), 2, app.mapScreen.viewPoint.index, true, true);
        gpsMenuRow(0);
        assertSame(app.mapScreen, app.display.getCurrent());
        // 2000 millionths of a degree is 0.002 degrees on each axis.
        assertNear(fix, app.mapScreen.getCachedPosition(), 2000);
        Thread.sleep(1500);
        // After 1.5 s the marker holds exactly the current location.
        assertNear(gps.getCurrentLocation(), gps.getPlaces()[0].point, 0);

        // Following brings the map back to my position; without it the map stays where it is put.
        gpsMenuRow(2);
        assertTrue(SettingsManager.followMyPosition);
        app.mapScreen.moveTo(new GeoPoint(2350000, 48850000), false, false);
        Thread.sleep(2500);
        assertNear(gps.getCurrentLocation(), app.mapScreen.getCachedPosition(), 2000);
        gpsMenuRow(2);
        assertFalse(SettingsManager.followMyPosition);
        app.mapScreen.moveTo(new GeoPoint(2350000, 48850000), false, false);
        Thread.sleep(2500);
        assertNear(new GeoPoint(2350000, 48850000), app.mapScreen.getCachedPosition(), 2000);

        // Row 1 switches the coordinate format: format 2 shows decimal degrees, "N 40.76", and the
        // other shows degrees and minutes, since 0.76 degrees is 45.6 minutes, giving "N 40 45.".
        int format = SettingsManager.coordFormat;
        gpsMenuRow(1);
        gps.getPlaces()[0].refreshItems();
        assertTrue(MapMarker.latItem.getText(), MapMarker.latItem.getText().startsWith(format == 2 ? "N 40.76" : "N 40 45."));
        gpsMenuRow(1);
        gps.getPlaces()[0].refreshItems();
        assertTrue(MapMarker.latItem.getText(), MapMarker.latItem.getText().startsWith(format == 2 ? "N 40 45." : "N 40.76"));
    }

    /** The phone's location API of iDEN and Motorola phones (standin.location=iden or motorola). */
    @Test
    public void vendorLocationApisDeliverTheTrackAgainWhenChosenAgain() throws Exception
    {
        // The phone's receiver in slot 2 is saved here and put back in finally.
        WorkerThread jsr179 = gps.receivers[2];
        WorkerThread[] vendors = {new IdenPositioner(), new LocationTracker()};
        try
        {
            for (int i = 0; i < vendors.length; i++)
            {
                // No GPS is chosen before the slot is replaced so no receiver is running in slot 2
                // while it is swapped.
                choose("No GPS");
                gps.receivers[2] = vendors[i];
                choose("Phone GPS");
                awaitFix(vendors[i]);
                choose("No GPS");
                assertFalse(vendors[i].hasWork());
            }
            // Choosing the phone's GPS again must start the last vendor receiver a second time and
            // bring a fix.
            choose("Phone GPS");
            awaitFix(vendors[1]);
        }
        finally
        {
            choose("No GPS");
            gps.receivers[2] = jsr179;
        }
    }

    @Test
    public void nmeaReceiverReadsNegativeAltitudesAndClosesWhenTheStreamEnds() throws Exception
    {
        TcpGpsConnection rx = new TcpGpsConnection();
        // The RMC position 5159.1012 N is 51 + 59.1012/60 = 51.98502 degrees and 00436.2856 E is
        // 4.60476 degrees, giving the point (4604760, 51985020).
        rx.input = new ByteArrayInputStream(("$GPRMC,120004.00,A,5159.1012,N,00436.2856,E,6.8,280.0,010524,,,A*6C\r\n"
            + "$GPGGA,120004.00,5159.1012,N,00436.2856,E,1,08,0.9,-0.5,M,47.0,M,,*5A\r\n").getBytes("US-ASCII"));
        rx.connected = true;
        // connected is set and the thread woken by hand; the loop waits up to three seconds for it
        // to stop at the end of the stream.
        rx.wake();
        for (int i = 0; i < 30 && rx.hasWork(); i++)
        {
            Thread.sleep(100);
        }
        boolean open = rx.hasWork();
        // The receiver is halted before the assertions so a failure does not leave its thread
        // running.
        rx.halt();
        assertFalse("closed at the end of the stream", open);
        assertNear(new GeoPoint(4604760, 51985020), rx.getCurrent(), 0);
        // The GGA altitude of -0.5 metres is held as -500, in thousandths of a metre; -12.5 gives
        // -12500.
        assertEquals(-500, rx.getAltitude());
        rx.parseSentence("$GPGGA,120005.00,5159.1018,N,00436.2820,E,1,08,0.9,-12.5,M,47.0,M,,*7E");
        assertEquals(-12500, rx.getAltitude());
    }

    @Test
    public void receiversCloseWhenTheirDeviceIsGoneOrNeverOpened() throws Exception
    {
        // The Motorola location API as pollReceiver leaves it when opening fails: connected, no source.
        LocationTracker motorola = new LocationTracker();
        motorola.connected = true;
        // One round of work with no source must end the receiver's work.
        motorola.doWork();
        assertFalse(motorola.hasWork());
        // An AT serial GPS whose device is gone: the stop command fails, and the stream and port close.
        SerialGpsConnection serial = new SerialGpsConnection();
        // out is private, so it is set by reflection to a stream whose every write throws.
        Field out = SerialGpsConnection.class.getDeclaredField("out");
        out.setAccessible(true);
        out.set(serial, new DataOutputStream(new OutputStream()
        {
            public void write(int b) throws IOException
            {
                throw new IOException("device gone");
            }
        }));
        // Counts close calls: the stream and the connection must each be closed once even though
        // the stop command fails.
        final int[] closed = new int[1];
        serial.input = new ByteArrayInputStream(new byte[0])
        {
            public void close()
            {
                closed[0]++;
            }
        };
        serial.connection = new javax.microedition.io.Connection()
        {
            public void close()
            {
                closed[0]++;
            }
        };
        serial.close(true);
        assertEquals(2, closed[0]);
    }

    @Test
    public void uploadAsksForTheAccountLogsInAndSendsPositionSpeedHeadingAltitude() throws Exception
    {
        choose("Phone GPS");
        awaitFix(gps.receivers[2]);
        SettingsManager.loginUser = "";
        SettingsManager.trackerId = "";
        SettingsManager.uploadPosition = false;
        // One-second refreshes make uploads frequent enough to see within the waits below; finally
        // puts 30 back.
        SettingsManager.refreshSeconds = 1;
        try
        {
            // With no account, row 3 asks for one and leaves upload off.
            gpsMenuRow(3);
            assertFalse(SettingsManager.uploadPosition);
            // A wrong password: the login fails and the account form comes back.
            Form account = enterAccount("alice", "alice321");
            gpsMenuRow(3);
            assertTrue(SettingsManager.uploadPosition);
            awaitRequest("m=login&user=alice&tid=alice321");
            TestPhone.awaitScreen(account);
            assertSame(account, app.display.getCurrent());
            // A failed login leaves no session id.
            assertNull(SettingsManager.sessionId);

            enterAccount("alice", "alice123");
            String set = awaitRequest("m=location.set&sid=");
            // The upload carries the session id, longitude and latitude with six decimals, speed
            // with one decimal, a whole heading and an altitude of 20 to 29.9; the line ends with
            // the answer status, 200.
            assertTrue(set, set.matches(".*&m=location\\.set&sid=" + SettingsManager.sessionId
                + "&lon=-73\\.97\\d{4}&lat=40\\.76\\d{4}&spd=\\d+\\.\\d&hd=\\d+&alt=2\\d\\.\\d 200"));
            gpsMenuRow(3);
            assertFalse(SettingsManager.uploadPosition);
            // After switching off, 1.5 s lets any upload already started finish before the count
            // is taken; it must not grow in the next 2.5 s.
            Thread.sleep(1500);
            int uploads = TestPhone.count("m=location.set&");
            Thread.sleep(2500);
            assertEquals("no uploads when off", uploads, TestPhone.count("m=location.set&"));
        }
        finally
        {
            SettingsManager.refreshSeconds = 30;
            SettingsManager.uploadPosition = false;
        }
    }

    @Test
    public void friendsOnShowsFriendsInViewListsFindsAndRefreshes() throws Exception
    {
        FriendsScreen friends = SettingsManager.friendsScreen;
        SettingsManager.loginUser = "alice";
        SettingsManager.trackerId = "alice123";
        // Setting a new account also needs the old login state cleared so a fresh login happens.
        SettingsManager.clearLoginState();
        SettingsManager.trackingEnabled = false;
        SettingsManager.includePublicUsers = false;
        choose("Phone GPS");
        awaitFix(gps.receivers[2]);
        // The map is put near the track at zoom 10 so nearby friends fall inside the view.
        app.mapScreen.moveTo(new GeoPoint(-73975000, 40760000), 10, app.mapScreen.viewPoint.index, true, false);
        try
        {
            friendsRow(0);
            assertTrue(SettingsManager.trackingEnabled);
            // bob and carol are alice's friends near the view; erin and frank are far away, and
            // alice's own point is left out while her GPS position is known.
            for (int i = 0; i < 50 && friends.getPlaces().length == 0; i++)
            {
                Thread.sleep(100);
            }
            // Labels start with the user name and " ("; only the two nearby friends are shown.
            assertEquals("bob (", friends.getPlaces()[0].label.substring(0, 5));
            assertEquals("carol (", friends.getPlaces()[1].label.substring(0, 7));
            assertEquals(2, friends.getPlaces().length);
            assertTrue(java.util.Arrays.asList(app.getLayerArray()).contains(friends.getPlaces()[0]));

            friendsRow(2);
            // Row 2 lists all friends, near and far, in this order.
            List list = (List) awaitScreen(List.class);
            assertEquals("bob carol erin frank", list.getString(0) + ' ' + list.getString(1) + ' ' + list.getString(2) + ' ' + list.getString(3));
            // A reply that counts more users than it holds lists those it holds.
            SettingsManager.downloader.listener.store("http://www.gmap-track.com/api?v=1.05&m=friend.list&out=xml&sid=" + SettingsManager.sessionId,
                new byte[][] {"<gmaptrack><users totalCount=\"3\"><user username=\"bob\" fullname=\"Bob\" email=\"bob@example.com\"/></users></gmaptrack>".getBytes("UTF-8")});
            assertEquals("1 bob", list.size() + " " + list.getString(0));

            find("Dave");
            TestPhone.awaitScreen(app.mapScreen);
            // Finding a user moves the map to that user's point, within 20000 millionths of a
            // degree on each axis.
            assertNear(new GeoPoint(-74005974, 40712776), app.mapScreen.getCachedPosition(), 20000);
            find("zed");
            assertEquals("User \"zed\" not found.", ((Alert) awaitScreen(Alert.class)).getString());

            // Row 4 opens the friends settings: a refresh of 1 second and choice index 0 are
            // saved.
            friendsRow(4);
            Form settings = (Form) app.display.getCurrent();
            ((TextField) settings.get(0)).setString("1");
            ((ChoiceGroup) settings.get(1)).setSelectedIndex(0, true);
            friends.commandAction(CommandSet.confirmCommand, settings);
            int polls = TestPhone.count("m=location.get.fp&");
            Thread.sleep(3500);
            // In 3.5 s at one poll a second at least two more position requests must be seen.
            assertTrue("refreshed every second", TestPhone.count("m=location.get.fp&") >= polls + 2);

            friendsRow(5);
            assertEquals("Help", app.display.getCurrent().getTitle());
            friendsRow(0);
            // Row 0 again turns friends off and removes their places.
            assertFalse(SettingsManager.trackingEnabled);
            assertEquals(0, friends.getPlaces().length);
        }
        finally
        {
            // Puts back the friends flags and a 25-second interval; refreshMenu updates the menu
            // for them.
            SettingsManager.trackingEnabled = false;
            SettingsManager.includePublicUsers = false;
            SettingsManager.refreshInterval = 25;
            friends.refreshMenu();
        }
    }

    @Test
    public void friendsOffAsksForAnAccountAndWarnsWithoutAsking() throws Exception
    {
        SettingsManager.trackingEnabled = false;
        SettingsManager.loginUser = "";
        SettingsManager.trackerId = "";
        // With no account, row 0 asks for one instead of turning friends on.
        friendsRow(0);
        assertFalse(SettingsManager.trackingEnabled);
        enterAccount("bob", "bob123");
        int requests = TestPhone.count("m=friend.list&");
        // Friends are still off after the account is entered, so listing and finding only warn.
        friendsRow(2);
        assertEquals("Friends are off or you are not logged in.", ((Alert) awaitScreen(Alert.class)).getString());
        friendsRow(3);
        assertTrue(app.display.getCurrent() instanceof Alert);
        Thread.sleep(1000);
        // No friend list request is sent in the following second.
        assertEquals(requests, TestPhone.count("m=friend.list&"));
    }

    // Helpers ----------

    /** Chooses the GPS source with this label in the source list of the GPS menu. */
    private static void choose(String label) throws Exception
    {
        // Action 4 opens the GPS source list; the first label that starts with the given text is
        // chosen, and none matching fails the test.
        app.dispatchAction(4, false);
        TestPhone.settle();
        List list = (List) app.display.getCurrent();
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).startsWith(label))
            {
                list.setSelectedIndex(i, true);
                app.commandAction(List.SELECT_COMMAND, list);
                TestPhone.settle();
                return;
            }
        }
        throw new AssertionError("no GPS source " + label);
    }

    /** Waits for a fix taken after this second and checks that it lies on the track. */
    private static GeoPoint awaitFix(WorkerThread rx) throws InterruptedException
    {
        // fixTime is compared in whole seconds, so the fix must come from a later second than the
        // call; the wait is up to ten seconds.
        int now = (int) (System.currentTimeMillis() / 1000);
        for (int i = 0; i < 100 && (rx.fixTime <= now || rx.getCurrent() == null); i++)
        {
            Thread.sleep(100);
        }
        assertTrue(rx + " gave a fix", rx.fixTime > now);
        GeoPoint p = rx.getCurrent();
        // The box spans 73.974 to 73.970 degrees west and 40.762 to 40.765 degrees north.
        assertTrue(p.x + "," + p.y, p.x > -73974000 && p.x < -73970000 && p.y > 40762000 && p.y < 40765000);
        return p;
    }

    private static void assertNear(GeoPoint expected, GeoPoint actual, int microdegrees)
    {
        // The tolerance is checked on each axis separately, not as a distance.
        assertTrue(actual.x + "," + actual.y, Math.abs(expected.x - actual.x) <= microdegrees && Math.abs(expected.y - actual.y) <= microdegrees);
    }

    private static void gpsMenuRow(int row) throws Exception
    {
        gps.onSelect();
        TestPhone.awaitScreen(PlaceListScreen.mainList);
        TestPhone.settle();
        PlaceListScreen.mainList.setSelectedIndex(row, true);
        gps.commandAction(List.SELECT_COMMAND, PlaceListScreen.mainList);
        TestPhone.settle();
    }

    private static void friendsRow(int row) throws Exception
    {
        SettingsManager.friendsScreen.onSelect();
        TestPhone.awaitScreen(PlaceListScreen.mainList);
        TestPhone.settle();
        PlaceListScreen.mainList.setSelectedIndex(row, true);
        SettingsManager.friendsScreen.commandAction(List.SELECT_COMMAND, PlaceListScreen.mainList);
        TestPhone.settle();
    }

    private static void find(String user) throws Exception
    {
        friendsRow(3);
        Form search = (Form) app.display.getCurrent();
        ((TextField) search.get(0)).setString(user);
        SettingsManager.friendsScreen.commandAction(CommandSet.searchCommand, search);
    }

    /** Fills in the tracking account form, which must be showing, and saves it. */
    private static Form enterAccount(String user, String password) throws Exception
    {
        TestPhone.settle();
        Form account = (Form) app.display.getCurrent();
        assertEquals("User name and password of your tracking account:", ((javax.microedition.lcdui.StringItem) account.get(0)).getText());
        ((TextField) account.get(1)).setString(user);
        ((TextField) account.get(2)).setString(password);
        app.commandAction(CommandSet.confirmCommand, account);
        TestPhone.settle();
        return account;
    }

    private static Displayable awaitScreen(Class kind) throws InterruptedException
    {
        for (int i = 0; i < 50 && !kind.isInstance(app.display.getCurrent()); i++)
        {
            Thread.sleep(100);
        }
        return app.display.getCurrent();
    }

    /** Waits for the host to answer a request whose URL holds part, and returns its log line. */
    private static String awaitRequest(String part) throws InterruptedException
    {
        // Looks for up to ten seconds, scanning from the last line back so the newest matching
        // request is returned.
        for (int i = 0; i < 100; i++)
        {
            String[] lines = TestPhone.output().split("\n");
            for (int j = lines.length - 1; j >= 0; j--)
            {
                // indexOf > 0 is enough because a matching line starts with "GET", so part can
                // never be found at position 0.
                if (lines[j].startsWith("GET http://www.gmap-track.com/api?v=1.05") && lines[j].indexOf(part) > 0)
                {
                    return lines[j].trim();
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no request " + part);
    }

    private static Object invoke(Object target, String method) throws Exception
    {
        // Only methods declared on Displayable itself are found; setAccessible allows calling one
        // that is not public.
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
