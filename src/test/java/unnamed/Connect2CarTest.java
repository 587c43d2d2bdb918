/*
 * Drives the car remote screen end to end through its own menu rows and forms while counting the
 * tracking requests the downloader handles. JUnit makes a new instance for each test, but the app
 * comes from TestPhone.start and the car, downloader and SettingsManager fields are static, so
 * state carries from one test to the next. The first construction saves the account settings in a
 * static array, and the class teardown stops tracking and polling and writes them back. Most tests
 * begin with tracked, which saves a working account, makes sure tracking is on and waits for the
 * first status and for the car's marker. A Requests tap replaces the downloader's listener only
 * until its close runs in a finally block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * Connect2Car ("Car remote" in the layer list) against the fleet stand-in: settings, tracking on and
 * off, the car on the map, its status, commands, pending commands, the c2c notice and the mistakes
 * the screen reports. Unit 1001 belongs to demo/demo123, unit 3001 to ann+car@mail.example/ann789.
 */
public class Connect2CarTest
{
    /**
     * Every car request starts with this prefix, so count(BASE) counts all traffic to the tracking
     * service and a longer prefix counts one script.
     */
    private static final String BASE = "http://www.fleetsite.example/web/tracking/";
    /** The account settings before these tests, put back after them. */
    private static String[] saved;

    private final MainMidlet app;
    private final RemoteControlForm car;

    public Connect2CarTest() throws Exception
    {
        app = TestPhone.start();
        car = app.carRemote;
        // Only the first instance fills saved; later tests change the car settings, and taking
        // them again would keep a test's values instead of the originals.
        if (saved == null)
        {
            // trackerMode is stored as text so one String array can hold all four values;
            // trackingOff parses it back.
            saved = new String[] {SettingsManager.carUnitId, SettingsManager.carUser, SettingsManager.carPassword,
                String.valueOf(SettingsManager.trackerMode)};
        }
    }

    /** A failed first login opens the map's menu (task 5): it is closed for the tests after. */
    @After
    public void closeMapMenu()
    {
        // toggleMenu is called only while a menu is open, so a test that left the menu closed is
        // not given one.
        if (app.mapScreen.currentMenu != null)
        {
            app.mapScreen.toggleMenu();
        }
    }

    /**
     * Runs once after all tests: tracking and the refresh interval are turned off before the
     * account is put back, and then the record store the settings tests wrote is deleted.
     */
    @AfterClass
    public static void trackingOff()
    {
        SettingsManager.carTracking = false;
        PlaceListScreen.appController.carRemote.setRefreshInterval(0);
        SettingsManager.carUnitId = saved[0];
        SettingsManager.carUser = saved[1];
        SettingsManager.carPassword = saved[2];
        SettingsManager.trackerMode = Integer.parseInt(saved[3]);
        SettingsManager.deleteRecordStore("");
    }

    /** Passes the tracking downloader's replies and failures on, keeping their URLs. */
    private static final class Requests implements ResourceListener
    {
        /**
         * Field initializers run before the constructor body, so next holds the listener that was
         * there before this tap, not the tap itself.
         */
        final ResourceListener next = SettingsManager.downloader.listener;
        /**
         * The downloader's thread adds URLs while the test thread counts them through await.
         */
        final Vector<String> urls = new Vector<String>();

        Requests()
        {
            SettingsManager.downloader.listener = this;
        }

        /**
         * Replies and failures are both recorded before being passed on, so counts include failed
         * requests and the app still sees every result.
         */
        public void store(String url, byte[][] data)
        {
            urls.add(url);
            next.store(url, data);
        }

        public void discard(String url)
        {
            urls.add(url);
            next.discard(url);
        }

        /**
         * Matches by prefix, so query strings after a script name still count; count(BASE) is at
         * least as large as any single-script count.
         */
        int count(String prefix)
        {
            int n = 0;
            for (String url : urls)
            {
                n += url.startsWith(prefix) ? 1 : 0;
            }
            return n;
        }

        /**
         * Puts the previous listener back; a tap that is not closed keeps sitting in front of
         * every later test's listener.
         */
        void close()
        {
            SettingsManager.downloader.listener = next;
        }
    }

    /**
     * Tries up to 100 times at 100 ms, about ten seconds, then returns one last evaluation, so a
     * condition that comes true late still passes and a false result is left for the caller to
     * assert.
     */
    private static boolean await(BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /** Opens the Car remote menu and picks a row with the select key. */
    private void pick(int row) throws Exception
    {
        // The rows used in these tests are 0 show on map, 1 tracking on or off, 2 commands, 3
        // pending commands, 4 status and 5 settings; settle lets the screen change before the next
        // step.
        car.onSelect();
        PlaceListScreen.mainList.setSelectedIndex(row, true);
        car.commandAction(CommandSet.selectCommand, PlaceListScreen.mainList);
        TestPhone.settle();
    }

    /** Fills in and saves the settings form; mode is the third choice group's index. */
    private void settings(String unit, String user, String password, int mode) throws Exception
    {
        // The form is read by position: 0 unit, 1 user, 2 password and 4 the mode choice group;
        // item 3 is left as it is.
        pick(5);
        Form form = PlaceListScreen.resultForm;
        ((TextField) form.get(0)).setString(unit);
        ((TextField) form.get(1)).setString(user);
        ((TextField) form.get(2)).setString(password);
        ((ChoiceGroup) form.get(4)).setSelectedIndex(mode, true);
        car.commandAction(CommandSet.confirmCommand, form);
        TestPhone.settle();
    }

    /** Demo's car tracked, after a fresh login and its first status. */
    private void tracked() throws Exception
    {
        // The tap is opened before the settings are saved so the login and the first status
        // request are both seen.
        Requests requests = new Requests();
        try
        {
            settings("1001", "demo", "demo123", 2);
            // Row 1 switches tracking, so it is picked only when tracking is off; picking it while
            // on would stop tracking.
            if (!SettingsManager.carTracking)
            {
                pick(1);
            }
            // The tap is closed first, then the marker is awaited separately, because it appears
            // only once the status reply has been handled.
            assertTrue(await(() -> requests.count(BASE + "remote_latest_status.php") > 0));
        }
        finally
        {
            requests.close();
        }
        assertTrue("the car is on the map", await(() -> car.getPlaces().length == 1));
    }

    private boolean alert(String text) throws InterruptedException
    {
        // True only when the current screen is an Alert whose text equals this string exactly; any
        // other screen or text keeps await polling.
        return await(() -> app.display.getCurrent() instanceof Alert && text.equals(((Alert) app.display.getCurrent()).getString()));
    }

    @Test
    public void settingsAreSavedInTheirOwnRecordAndReadBack() throws Exception
    {
        // Saving the car settings must leave the tracking account's trackerId as it was.
        String trackerId = SettingsManager.trackerId;
        settings("1001", "demo", "demo123", 1);
        assertEquals("the tracking account keeps its own password", trackerId, SettingsManager.trackerId);
        // The values in memory are blanked before loading so the assertion below can only pass if
        // they came back from the record store; the store is opened, read and closed in that
        // order.
        SettingsManager.carUnitId = SettingsManager.carUser = SettingsManager.carPassword = "";
        SettingsManager.trackerMode = 0;
        SettingsManager.openRecordStore("");
        SettingsManager.loadSettingsRecords(false);
        SettingsManager.closeRecordStoreQuietly();
        // The mode read back is 1, the choice group index that settings was given.
        assertEquals("[1001, demo, demo123, 1]", Arrays.toString(new Object[] {SettingsManager.carUnitId,
            SettingsManager.carUser, SettingsManager.carPassword, SettingsManager.trackerMode}));
        // Reopening the settings form shows the saved password in field 2.
        pick(5);
        assertEquals("demo123", ((TextField) PlaceListScreen.resultForm.get(2)).getString());
    }

    @Test
    public void trackingShowsTheCarOnTheMapUntilSwitchedOff() throws Exception
    {
        tracked();
        MapMarker vehicle = car.getPlaces()[0];
        // x is longitude and y latitude in millionths of a degree: -73977622 is 73.977622 degrees
        // west, and 40761432 matches the 40.761432 the status screen shows.
        assertEquals(-73977622, vehicle.point.x);
        assertEquals(40761432, vehicle.point.y);
        assertTrue(Arrays.asList(app.getLayerArray()).contains(vehicle));
        assertTrue("the status is polled", car.refreshThread != null);
        // Row 0 shows the map centred on the car, so the view point's tile equals the marker's
        // tile.
        pick(0);
        TestPhone.awaitScreen(app.mapScreen);
        assertSame(app.mapScreen, app.display.getCurrent());
        assertEquals(vehicle.screenPos.tileX, app.mapScreen.viewPoint.tileX);
        assertEquals(vehicle.screenPos.tileY, app.mapScreen.viewPoint.tileY);
        // Row 1 a second time turns tracking off, which takes the marker off the layers and clears
        // the refresh thread.
        pick(1);
        assertFalse(Arrays.asList(app.getLayerArray()).contains(vehicle));
        assertTrue("polling stops", car.refreshThread == null);
    }

    @Test
    public void eachPollSendsOneStatusRequest() throws Exception
    {
        tracked();
        // Periodic polling is stopped so the only poll in this test is the one enqueued by hand.
        car.setRefreshInterval(0);
        Requests requests = new Requests();
        try
        {
            SettingsManager.downloader.enqueue(car);
            assertTrue(await(() -> requests.count(BASE) > 0));
            // The pause leaves room for any extra request, such as a repeated login, to show up
            // before the counts are checked.
            Thread.sleep(1500);
            assertEquals(1, requests.count(BASE));
            assertEquals(1, requests.count(BASE + "remote_latest_status.php"));
        }
        finally
        {
            requests.close();
            // Puts the 30-second poll back only when tracking is still on.
            car.setRefreshInterval(SettingsManager.carTracking ? 30 : 0);
        }
    }

    @Test
    public void theProxyPathKeepsTheSessionCookieAsTheServerSentIt() throws Exception
    {
        // The proxy host and port are kept in label and position; both are restored in the finally
        // block.
        String host = SettingsManager.proxySettings.label;
        int port = SettingsManager.proxySettings.position;
        SettingsManager.useProxy = true;
        SettingsManager.proxySettings.label = "127.0.0.1";
        // Points the proxy at the port TestPhone serves on this machine, so every request goes
        // through the proxy code path.
        SettingsManager.proxySettings.position = TestPhone.HOST_PORT;
        SettingsManager.applyProxy();
        try
        {
            // The fleet server's session id has capitals: the status is only answered for it.
            tracked();
            // The debug log line shows the status request was made through the proxy.
            assertTrue(Logger.getDebugLog().indexOf("remote_latest_status.php using proxy") >= 0);
        }
        finally
        {
            SettingsManager.useProxy = false;
            SettingsManager.proxySettings.label = host;
            SettingsManager.proxySettings.position = port;
            SettingsManager.applyProxy();
        }
    }

    @Test
    public void theSessionCookieIsNotSentToAHostThatOnlyEndsWithTheSameLetters() throws Exception
    {
        tracked();
        // This host's name ends with the same letters as the tracking host but is another host, so
        // the session cookie must not be sent with it.
        String url = "http://mywww.fleetsite.example/web/tracking/remote_latest_status.php";
        HttpRequest request = new HttpRequest(url, "POST", 0);
        request.addParam("unit", "1001");
        request.useCookies = true;
        final String[] reply = new String[1];
        final ResourceListener next = SettingsManager.downloader.listener;
        SettingsManager.downloader.listener = new ResourceListener()
        {
            public void store(String key, byte[][] data)
            {
                // Only this request's reply is caught; every other reply goes on so the app keeps
                // working.
                if (key.equals(url)) reply[0] = new String(data[0]); else next.store(key, data);
            }

            public void discard(String key)
            {
                next.discard(key);
            }
        };
        try
        {
            SettingsManager.downloader.enqueue(request);
            assertTrue(await(() -> reply[0] != null));
            // A reply saying the login is false shows the request arrived without the session.
            assertTrue(reply[0], reply[0].contains("<login>false</login>"));
        }
        finally
        {
            SettingsManager.downloader.listener = next;
        }
    }

    @Test
    public void statusShowsTheFieldsTheServerSends() throws Exception
    {
        tracked();
        // Row 4 opens the marker's detail form with the car's status.
        pick(4);
        TestPhone.awaitScreen(MapMarker.detailForm);
        assertSame(MapMarker.detailForm, app.display.getCurrent());
        assertTrue(MapMarker.latItem.getText().contains("40.761432"));
        String status = MapMarker.statusItem.getText();
        // Each field is matched with its unit and trailing newline; the satellite and signal
        // fields are matched only up to their labels.
        for (String field : new String[] {"Engine: OFF\n", "GPS Velocity: 0.0 mph\n", "GPS Heading: 45\u00b0\n", "GPS Altitude: 52 ft\n",
            "GPS Satellites tracked: ", "Communication signal strength: ", "GPS backup battery strength: 5 bars\n", "Alarm Intrusion: ARMED\n"})
        {
            assertTrue(field + " in " + status, status.contains(field));
        }
    }

    @Test
    public void commandsAreSentAndThenListedAsPending() throws Exception
    {
        tracked();
        pick(2);
        Form form = PlaceListScreen.resultForm;
        // The commands form has four items; a choice is made in groups 0 and 2 before the form is
        // sent.
        assertEquals(4, form.size());
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(0, true);
        car.commandAction(CommandSet.sendCommand, form);
        assertTrue(alert("Commands sent."));
        // Row 3 asks which commands are pending; the form ends up holding a single StringItem with
        // the answer.
        pick(3);
        assertTrue(await(() -> app.display.getCurrent() == PlaceListScreen.resultForm && PlaceListScreen.resultForm.size() == 1
            && PlaceListScreen.resultForm.get(0) instanceof StringItem));
        String pending = ((StringItem) PlaceListScreen.resultForm.get(0)).getText();
        // The two chosen commands are pending and an unchosen one is listed as not pending.
        assertTrue(pending, pending.contains("Door Lock: pending\n") && pending.contains("Flash Lights: pending\n")
            && pending.contains("Engine Start: not pending\n"));
    }

    @Test
    public void c2cNoticeGoesOncePerSessionToTheHostThatAnswersIt() throws Exception
    {
        Requests requests = new Requests();
        try
        {
            // The second account is used because this test checks the notice sent for a user whose
            // name needs escaping.
            settings("3001", "ann+car@mail.example", "ann789", 2);
            if (!SettingsManager.carTracking)
            {
                pick(1);
            }
            assertTrue(await(() -> requests.count("http://www.app-updates.example/c2c.php") == 1));
            // One more poll is forced; after two status requests and a short pause, the notice
            // must still have been sent only once.
            SettingsManager.downloader.enqueue(car);
            assertTrue(await(() -> requests.count(BASE + "remote_latest_status.php") >= 2));
            Thread.sleep(500);
            // The user is percent-encoded in the query: '+' becomes %2B and '@' becomes %40.
            assertEquals(1, requests.count("http://www.app-updates.example/c2c.php?unit=3001&user=ann%2Bcar%40mail.example&server=0"));
            assertTrue("the notice was accepted: tracking stays on", SettingsManager.carTracking);
        }
        finally
        {
            requests.close();
        }
    }

    @Test
    public void carStatusOpensBeforeTheCarHasReported() throws Exception
    {
        // A start with tracking off: the car has no point yet, while my position has a fix.
        car.setRefreshInterval(0);
        SettingsManager.carTracking = false;
        // The restarted app starts with tracking off, so the car has no point.
        MainMidlet phone = TestPhone.restart();
        assertTrue("my position has a fix", await(() -> phone.gpsMenu.getCurrentLocation() != null));
        // pick runs on a new instance so its app and car fields are read again after the restart.
        new Connect2CarTest().pick(4);
        TestPhone.awaitScreen(MapMarker.detailForm);
        assertSame(MapMarker.detailForm, phone.display.getCurrent());
        // With no point for the car, no distance to my position can be worked out.
        assertEquals("(unknown)", MapMarker.distanceItem.getText());
    }

    @Test
    public void wrongPasswordAndEmptyUnitAreReported() throws Exception
    {
        tracked();
        Requests requests = new Requests();
        try
        {
            settings("1001", "demo", "wrong", 2);
            // A wrong password still sends exactly one login request.
            assertTrue(await(() -> requests.count(BASE + "remote_login.php") == 1));
            Thread.sleep(1500);
            // After the failed login no status request follows: the only request under BASE is the
            // login.
            assertEquals("one login, no status", 1, requests.count(BASE));
            assertTrue("the Car remote menu is on its Settings row", await(() -> PlaceListScreen.mainList.getSelectedIndex() == 5));
        }
        finally
        {
            requests.close();
        }
        settings("", "demo", "demo123", 2);
        // An empty unit ID is reported in an alert.
        assertTrue(alert("Unknown unit ID."));
    }

    @Test
    public void expiredSessionLogsInAgain() throws Exception
    {
        tracked();
        car.setRefreshInterval(0);
        Requests requests = new Requests();
        try
        {
            // The server no longer knows the session: the status answers <login>false</login>.
            DownloadThread.removeCookies("www.fleetsite.example");
            SettingsManager.downloader.enqueue(car);
            // The first poll without the session cookie ends in the login failure alert.
            assertTrue(alert("Login failed."));
            SettingsManager.downloader.enqueue(car);
            assertTrue(await(() -> requests.count(BASE + "remote_latest_status.php") == 2));
            // The next poll logs in once and then asks for the status again, so there are two
            // status requests and one login.
            assertEquals(1, requests.count(BASE + "remote_login.php"));
            assertTrue(await(() -> car.getPlaces().length == 1));
        }
        finally
        {
            requests.close();
            car.setRefreshInterval(SettingsManager.carTracking ? 30 : 0);
        }
    }

    @Test
    public void failedPendingCheckSaysSoInsteadOfWaiting() throws Exception
    {
        // The pending check is opened and the queue is cleared while this thread holds the
        // downloader's monitor.
        synchronized (SettingsManager.downloader)
        {
            pick(3);
            TestPhone.awaitScreen(PlaceListScreen.messageForm);
            assertSame(PlaceListScreen.messageForm, app.display.getCurrent());
            // The request does not get through: the downloader reports it failed.
            SettingsManager.downloader.clearQueue();
        }
        // Reports the pending check as failed in the same way the downloader's listener is told of
        // a failure, so the screen must stop waiting and show the alert.
        SettingsManager.downloader.listener.discard(BASE + "remote_checkpending.php");
        assertTrue(alert("No reply from the server."));
    }
}
