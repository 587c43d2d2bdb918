/*
 * Changes settings through the options, help and layer screens, or by setting SettingsManager
 * fields, stores them, and reads them back with read(), which runs the same load calls as the
 * start against a named store: "" for the main store and "BK" for the backup. As the read-back
 * checks show, deleteRecordStore leaves a store holding the settings currently in memory, so it
 * serves as the save. Screen helpers open the on-screen menu by key and wait by polling the
 * current display. press(screen, command) calls the screen's own listener through reflection. The
 * proxy test serves canned HTTP replies from a local ServerSocket, and Sink keeps what a
 * DownloadThread hands it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Options, the version check and the language files, the proxy path, backlight, the error log and
 * the settings saved at exit. Every change to the stored settings is undone at the end.
 */
public class OptionsTest
{
    /**
     * Sets log level 9 in the options form and expects an alert with text 478 and title 130, with
     * neither field changed. With level 3 the form is accepted, the map returns, and after both
     * fields are reset, read("") brings back the flipped compass and level 3.
     */
    @Test
    public void optionsRejectALogLevelOfNineAndKeepCompassAndLevelForTheNextStart() throws Exception
    {
        MainMidlet app = TestPhone.start();
        boolean compass = SettingsManager.showCompass;
        int level = SettingsManager.logLevel;
        try
        {
            // Menu entry '7' opens the options form, which is reached through
            // PlaceListScreen.resultForm.
            menu(app, '7');
            Form form = PlaceListScreen.resultForm;
            TestPhone.awaitScreen(form);
            ((ChoiceGroup) form.get(0)).setSelectedIndex(0, !compass);
            TextField field = (TextField) form.get(1);
            // Nine is refused for the whole form: the compass change made above is not applied
            // either.
            field.setString("9");
            press(form, CommandSet.confirmCommand);
            assertEquals(Messages.getMessage(478), awaitAlert(Messages.getMessage(130)).getString());
            assertEquals(compass, SettingsManager.showCompass);
            assertEquals(level, SettingsManager.logLevel);
            // The alert replaced the form on the display, so the form is put back before the
            // retry.
            app.display.setCurrent(form);
            TestPhone.awaitScreen(form);
            field.setString("3");
            press(form, CommandSet.confirmCommand);
            // Waits for the wait screen shown while saving to give way to the map before the store
            // is read.
            TestPhone.settle();
            TestPhone.awaitScreen(app.mapScreen);
            assertSame("the wait screen gives way to the map", app.mapScreen, app.display.getCurrent());
            // The in-memory values are reset, so the asserts after read can pass only with values
            // from the store.
            SettingsManager.showCompass = compass;
            SettingsManager.logLevel = level;
            read("");
            assertEquals(!compass, SettingsManager.showCompass);
            assertEquals(3, SettingsManager.logLevel);
        }
        finally
        {
            SettingsManager.showCompass = compass;
            SettingsManager.logLevel = level;
            // Stores the restored values, so later reads of the main store see the old settings.
            SettingsManager.deleteRecordStore("");
        }
    }

    /**
     * Turns on the card cache, browses to the folder, and checks the path put in the form. It then
     * checks that the stored switch and folder come back, and that a MathUtil built on the file
     * browser opens a disk cache that is not disabled.
     */
    @Test
    public void theCardCacheIsTurnedOnWithTheFolderBrowseFindsAndOpensAtTheNextStart() throws Exception
    {
        MainMidlet app = TestPhone.start();
        // Creates the folder with a cache.conf before browsing, and removes it in finally.
        java.io.File dir = cacheFolder();
        boolean on = SettingsManager.cacheOnFile;
        String folder = SettingsManager.cacheDir;
        // Counted before browsing, so the count afterwards shows whether the browse left
        // connections open.
        int open = openFileConnections();
        try
        {
            menu(app, '7');
            Form form = PlaceListScreen.resultForm;
            TestPhone.awaitScreen(form);
            ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
            // Browse opens the folder picker; each pick opens the named entry.
            press(form, CommandSet.browseCommand);
            TestPhone.pick("e/");
            // Only folders are listed; the one holding cache.conf is handed back to the form.
            TestPhone.pick("OptionsTest/");
            TestPhone.awaitScreen(form);
            // The form gets the path without the trailing slash of the picked entry.
            assertEquals("e/OptionsTest", ((TextField) form.get(2)).getString());
            assertEquals("the folders listed are closed again", open, openFileConnections());
            press(form, CommandSet.confirmCommand);
            TestPhone.settle();
            // Reset in memory, so the following read must supply both values.
            SettingsManager.cacheOnFile = false;
            SettingsManager.cacheDir = "";
            read("");
            assertTrue(SettingsManager.cacheOnFile);
            assertEquals("e/OptionsTest", SettingsManager.cacheDir);
            // What the next start opens (MapCanvas.initMap).
            assertFalse(new MathUtil(app.fileBrowser).diskCache.disabled);
        }
        finally
        {
            SettingsManager.cacheOnFile = on;
            SettingsManager.cacheDir = folder;
            SettingsManager.deleteRecordStore("");
            // The file is deleted first, because java.io.File.delete removes only empty folders.
            new java.io.File(dir, "cache.conf").delete();
            dir.delete();
        }
    }

    /**
     * Stores a loaded tile and a tile with no data, and expects the second to read back as null.
     * The array just read, null slot included, is stored again, and the next read must log no
     * record error.
     */
    @Test
    public void aTileSavedWithoutItsImageLeavesTheTileRecordWholeWhenSavedAgain() throws Exception
    {
        MainMidlet app = TestPhone.start();
        MapTile[] shown = new MapTile[0];
        // Polls up to 10 s until the buffer holds a tile whose data has arrived.
        for (int i = 0; i < 100 && (shown.length == 0 || shown[0].data == null); i++)
        {
            Thread.sleep(100);
            shown = app.mapScreen.tileBuffer.getEntries();
        }
        try
        {
            // A tile still loading when saved is read back as an empty slot.
            SettingsManager.visibleTiles = new MapTile[] {shown[0], new MapTile(0, 0, 3, 0)};
            // Stores both tiles in the main store.
            SettingsManager.deleteRecordStore("");
            read("");
            assertEquals(null, SettingsManager.visibleTiles[1]);
            // Stores the array just read, so a null slot is written and then read.
            SettingsManager.deleteRecordStore("");
            // Cleared, so the check below sees only errors from the next read.
            Logger.clearLogs();
            read("");
            assertFalse(Logger.getErrorLog(), Logger.getErrorLog().contains("Error loading record #12"));
        }
        finally
        {
            // Cleared before the final store, so the main store keeps no tiles from this test.
            SettingsManager.visibleTiles = null;
            SettingsManager.deleteRecordStore("");
        }
    }

    /**
     * With the other file browser class set up, the picker lists the root as "e:/", and the form
     * must receive "e:/OptionsTest".
     */
    @Test
    public void theCacheFolderIsFoundThroughTheSiemensFileApi() throws Exception
    {
        MainMidlet app = TestPhone.start();
        java.io.File dir = cacheFolder();
        // What the start makes on a phone with only that file API (MainMidlet.startApp).
        FileBrowser browser = app.fileBrowser;
        // setup(app) follows the replacement, as at the start; finally restores the old browser.
        app.fileBrowser = new SiemensFileBrowser();
        app.fileBrowser.setup(app);
        try
        {
            menu(app, '7');
            Form form = PlaceListScreen.resultForm;
            TestPhone.awaitScreen(form);
            press(form, CommandSet.browseCommand);
            TestPhone.pick("e:/");
            TestPhone.pick("OptionsTest/");
            TestPhone.awaitScreen(form);
            // With this browser the root carries a colon: "e:/OptionsTest" here, against
            // "e/OptionsTest" with the default one.
            assertEquals("e:/OptionsTest", ((TextField) form.get(2)).getString());
            app.showMainScreen();
        }
        finally
        {
            app.fileBrowser = browser;
            new java.io.File(dir, "cache.conf").delete();
            dir.delete();
        }
    }

    @Test
    public void versionCheckLanguageFilesAndUpdateNoticeComeFromTheServer() throws Exception
    {
        MainMidlet app = TestPhone.start();
        // The start's request (MapCanvas.initMap) brings revision 70 of stubs/data/versions.txt.
        for (int i = 0; i < 100 && SettingsManager.mapVersion != 70; i++)
        {
            Thread.sleep(100);
        }
        assertEquals(70, SettingsManager.mapVersion);
        // The help form is reused for the language choice and the update check.
        Form help = openHelp(app);
        try
        {
            // Switches to German and waits until message 17 is the German text.
            chooseLanguage(app, help, "de_de", "Kartentypen");
            // The start begins with the built-in language list and English.
            Messages.reset();
            // Reads the main store, where the language choice was saved.
            read("");
            assertEquals("de_de", SettingsManager.localeCode);
            assertEquals("the stored German texts are read at the start", "Kartentypen", Messages.getMessage(17));
            // What the start asks for when the stored language is not English.
            SettingsManager.downloader.enqueueUrl("http://www.app-updates.example/mv.txt|http://www.app-updates.example/lang/"
                + SettingsManager.languageFolder + "/de_de.lng");
            // After this call, message 17 must become German again once the queued download is
            // handled.
            Messages.loadDefaultLanguage();
            awaitMessage(17, "Kartentypen");
        }
        finally
        {
            // Switching back to English leaves English messages for later tests.
            chooseLanguage(app, help, "en_us", "Map types");
        }
        app.display.setCurrent(help);
        TestPhone.awaitScreen(help);
        // The update reply is shown in an alert titled with message 502, whose text must start
        // with the asserted line.
        press(help, CommandSet.checkUpdatesCommand);
        assertTrue(awaitAlert(Messages.getMessage(502)).getString().startsWith("2.1 2008-06-15 312KB MIDP-2.0\n"));
        app.showMainScreen();
    }

    /**
     * Feeds a versions string with a bad line and expects the revision and version list to stay as
     * they were and the error to be logged. Send report then shows an alert with title 338 and
     * text 424.
     */
    @Test
    public void aBadMapVersionLineIsLoggedAndLeftOutAndTheErrorReportIsSent() throws Exception
    {
        MainMidlet app = TestPhone.start();
        int revision = SettingsManager.mapVersion;
        String[] versions = SettingsManager.mapVersions;
        // The first field is one above the current revision; with revision 70 the string is
        // "71|w2.105|44".
        SettingsManager.loadMapVersions((revision + 1) + "|w2.105|44");
        assertEquals(revision, SettingsManager.mapVersion);
        assertArrayEquals(versions, SettingsManager.mapVersions);
        assertTrue(Logger.getErrorLog().indexOf("Invalid format for map versions string") >= 0);
        press(openHelp(app), CommandSet.sendReportCommand);
        assertEquals(Messages.getMessage(424), awaitAlert(Messages.getMessage(338)).getString());
        app.showMainScreen();
    }

    @Test
    public void storedProxySettingsSendRequestsThroughTheProxyConnection() throws Exception
    {
        MainMidlet app = TestPhone.start();
        String host = SettingsManager.proxySettings.label;
        int port = SettingsManager.proxySettings.position;
        try
        {
            // The settings are stored with the proxy on, then turned off in memory and applied, so
            // only the read can turn the proxy on again.
            SettingsManager.useProxy = true;
            SettingsManager.proxySettings.label = "127.0.0.1";
            SettingsManager.proxySettings.position = TestPhone.HOST_PORT;
            SettingsManager.deleteRecordStore("");
            SettingsManager.useProxy = false;
            SettingsManager.applyProxy();
            read("");
            assertTrue(SettingsManager.useProxy);
            press(openHelp(app), CommandSet.checkUpdatesCommand);
            awaitAlert(Messages.getMessage(502));
            // The debug log must show that the update request went through the proxy.
            assertTrue(Logger.getDebugLog().indexOf("update.php?v=" + SettingsManager.languageFolder + " using proxy") >= 0);
            // A URL with no path after its host goes out as well.
            SettingsManager.downloader.enqueueUrl("http://www.app-updates.example");
            // Polls up to 10 s until TestPhone has recorded this request answered with 404.
            for (int i = 0; i < 100 && TestPhone.count("GET http://www.app-updates.example 404") == 0; i++)
            {
                Thread.sleep(100);
            }
            // Exactly one such request, so the URL was sent once.
            assertEquals(1, TestPhone.count("GET http://www.app-updates.example 404"));
        }
        finally
        {
            SettingsManager.useProxy = false;
            SettingsManager.proxySettings.label = host;
            SettingsManager.proxySettings.position = port;
            // Applied after restoring, so the connection settings match the old values.
            SettingsManager.applyProxy();
            SettingsManager.deleteRecordStore("");
            app.showMainScreen();
        }
    }

    /**
     * Serves three replies from a local socket. The first declares 100 bytes but sends 5, the
     * second is a status line alone, and the third repeats the first for the direct path. The
     * first expects the 5 bytes, the second a closed job and the fatal error screen.
     */
    @Test
    public void aProxyReplyCutShortGivesWhatCameAndADroppedOneTheFatalErrorScreen() throws Exception
    {
        MainMidlet app = TestPhone.start();
        // Port 0 takes any free port; the socket is bound to the loopback address with a backlog
        // of 5.
        final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        final String[] replies = {"HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\nshort", "HTTP/1.0 200 OK\r\n",
            "HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\nshort"};
        // Replies in order, one connection each; the socket is closed after each write, which cuts
        // every reply short.
        TestPhone.daemon(new Runnable()
        {
            public void run()
            {
                for (int i = 0; i < replies.length; i++)
                {
                    try (Socket s = proxy.accept())
                    {
                        InputStream in = s.getInputStream();
                        // The request ends with an empty line.
                        for (int n = 0, c = 0; n < 4 && c >= 0; n = c == "\r\n".charAt(n % 2) ? n + 1 : 0)
                        {
                            c = in.read();
                        }
                        OutputStream out = s.getOutputStream();
                        // ISO-8859-1 writes each char as one byte.
                        out.write(replies[i].getBytes("ISO-8859-1"));
                        out.flush();
                    }
                    catch (Exception e)
                    {
                        // The exception is only printed, so the remaining replies are still
                        // served.
                        e.printStackTrace();
                    }
                }
            }
        });
        // Host in label and port in position, the same fields as SettingsManager.proxySettings.
        Bookmark settings = new Bookmark();
        settings.label = "127.0.0.1";
        settings.position = proxy.getLocalPort();
        settings.text = "";
        settings.hint = "";
        DownloadThread thread = new DownloadThread(settings);
        // With null settings the thread uses the phone's own HTTP; it starts only after the system
        // proxy port is changed below.
        DownloadThread direct = new DownloadThread(null);
        thread.start();
        try
        {
            Sink cut = new Sink();
            thread.enqueue(cut);
            cut.await();
            // The 5 bytes that came are handed over, though 100 were declared.
            assertEquals("short", new String(cut.data[0], "ISO-8859-1"));
            Sink dropped = new Sink();
            thread.enqueue(dropped);
            dropped.await();
            // With no body, the job is closed rather than given data, and the thread goes on to
            // serve the next one.
            assertTrue("the thread went on", dropped.closed);
            awaitTitle("Fatal Error");
            // Without the proxy setting, through the phone's own HTTP, the same reply gives what came too.
            System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
            direct.start();
            cut = new Sink();
            direct.enqueue(cut);
            cut.await();
            assertEquals("short", new String(cut.data[0], "ISO-8859-1"));
        }
        finally
        {
            System.setProperty("http.proxyPort", String.valueOf(TestPhone.HOST_PORT));
            direct.shutdown();
            thread.shutdown();
            proxy.close();
            app.showMainScreen();
        }
    }

    @Test
    public void backlightIsKeptOnThroughTheNokiaLightsOnlyWhileTheSettingAsks() throws Exception
    {
        MainMidlet app = TestPhone.start();
        boolean on = SettingsManager.keepScreenOn;
        try
        {
            // Marks the output length, so only output written after this point is searched.
            int before = TestPhone.output().length();
            SettingsManager.keepScreenOn = true;
            // Runs the task once, directly on this thread.
            new BacklightTask(app).run();
            assertTrue(TestPhone.output().indexOf("Lights (Nokia): light 0 at level 100", before) >= 0);
            before = TestPhone.output().length();
            SettingsManager.keepScreenOn = false;
            new BacklightTask(app).run();
            assertFalse(TestPhone.output().indexOf("Lights", before) >= 0);
        }
        finally
        {
            SettingsManager.keepScreenOn = on;
        }
    }

    /**
     * Stores changed values in both stores along with the tiles in view. Each store is read with
     * the in-memory values reset, the tiles are checked for the main store only, and finally both
     * stores are rewritten with the old values.
     */
    @Test
    public void exitSavesBothStoresAndTheNextStartReadsEveryRecordBackWithTheTilesInView() throws Exception
    {
        MainMidlet app = TestPhone.start();
        String host = SettingsManager.proxySettings.label;
        int cacheKb = SettingsManager.cacheSizeKb;
        int grid = SettingsManager.gridSize;
        boolean light = SettingsManager.keepScreenOn;
        String unit = SettingsManager.carUnitId;
        MapTile[] shown = new MapTile[0];
        // Polls up to 10 s until the buffer holds tiles.
        for (int i = 0; i < 100 && shown.length == 0; i++)
        {
            Thread.sleep(100);
            shown = app.mapScreen.tileBuffer.getEntries();
        }
        assertTrue("tiles in view", shown.length > 0);
        try
        {
            SettingsManager.proxySettings.label = "proxy.example";
            SettingsManager.cacheSizeKb = 385;
            SettingsManager.gridSize = 120;
            SettingsManager.keepScreenOn = false;
            SettingsManager.carUnitId = "1015";
            // What cleanUp does before it saves.
            SettingsManager.visibleTiles = shown;
            // Both stores are written from the same values, the tiles included.
            SettingsManager.deleteRecordStore("");
            SettingsManager.deleteRecordStore("BK");
            // Pass 0 reads the main store and pass 1 the backup. Before each, the values are reset
            // and keepScreenOn is set true, so the asserts pass only with values from the store.
            for (int i = 0; i < 2; i++)
            {
                SettingsManager.proxySettings.label = host;
                SettingsManager.cacheSizeKb = cacheKb;
                SettingsManager.gridSize = grid;
                SettingsManager.keepScreenOn = true;
                SettingsManager.carUnitId = unit;
                SettingsManager.visibleTiles = null;
                read(i == 0 ? "" : "BK");
                assertEquals("proxy.example", SettingsManager.proxySettings.label);
                assertEquals(385, SettingsManager.cacheSizeKb);
                assertEquals(120, SettingsManager.gridSize);
                assertFalse(SettingsManager.keepScreenOn);
                assertEquals("1015", SettingsManager.carUnitId);
                // The backup store is saved without the tiles.
                for (int t = 0; i == 0 && t < shown.length; t++)
                {
                    assertEquals(shown.length, SettingsManager.visibleTiles.length);
                    assertEquals(shown[t].getCacheKey(), SettingsManager.visibleTiles[t].getCacheKey());
                    assertArrayEquals(shown[t].data[0], SettingsManager.visibleTiles[t].data[0]);
                }
            }
        }
        finally
        {
            SettingsManager.proxySettings.label = host;
            SettingsManager.cacheSizeKb = cacheKb;
            SettingsManager.gridSize = grid;
            SettingsManager.keepScreenOn = light;
            SettingsManager.carUnitId = unit;
            SettingsManager.visibleTiles = null;
            SettingsManager.deleteRecordStore("");
            SettingsManager.deleteRecordStore("BK");
        }
    }

    /**
     * Reads the stored settings the way the start does (Startup). The start builds the map-type
     * tree afresh; this run keeps its own, so the custom types read back go to a spare one.
     */
    private static void read(String store)
    {
        // The test's tree is set aside, and a new editor with an empty root takes the custom types
        // read, so the live list is left as it was.
        MapTypeEditor tree = SettingsManager.mapTypes;
        SettingsManager.mapTypes = new MapTypeEditor();
        SettingsManager.mapTypes.rootNode = new RankedLabel("");
        try
        {
            SettingsManager.openRecordStore(store);
            // A non-empty store name, here "BK", is loaded as the backup.
            SettingsManager.loadSettings(store.length() > 0);
            SettingsManager.loadSettingsRecords(store.length() > 0);
        }
        finally
        {
            // Runs even if a load throws, so the store is closed and the tree restored.
            SettingsManager.closeRecordStoreQuietly();
            SettingsManager.mapTypes = tree;
        }
    }

    private static Form openHelp(MainMidlet app) throws Exception
    {
        // Menu entry '9' opens help, whose title is message 113.
        menu(app, '9');
        return (Form) awaitTitle(Messages.getMessage(113));
    }

    /** Entry key of the on-screen menu of the map. */
    private static void menu(MainMidlet app, char key)
    {
        app.showMainScreen();
        // 'm' is pressed only when no menu is open; key then picks the entry.
        if (app.mapScreen.currentMenu == null)
        {
            app.mapScreen.keyPressed('m');
        }
        app.mapScreen.keyPressed(key);
    }

    /** Help, Language: the list from the server, then the language of code, whose message 17 is text. */
    private static void chooseLanguage(MainMidlet app, Form help, String code, String text) throws Exception
    {
        // Help is shown first, so its language command reaches the right listener.
        app.display.setCurrent(help);
        TestPhone.awaitScreen(help);
        press(help, CommandSet.languageCommand);
        // Polls up to 10 s for the language List.
        for (int i = 0; i < 100 && !(app.display.getCurrent() instanceof List); i++)
        {
            Thread.sleep(100);
        }
        List list = (List) app.display.getCurrent();
        // Messages.indexOfLanguage gives the row of code in the list.
        list.setSelectedIndex(Messages.indexOfLanguage(code), true);
        press(list, CommandSet.selectCommand);
        awaitMessage(17, text);
        // The new language is saved on the user interface thread, after its notice.
        awaitAlert(Messages.getMessage(141));
        // No screen marks the end of the save, so a fixed wait and settle are used.
        Thread.sleep(300);
        TestPhone.settle();
    }

    private static void awaitMessage(int id, String text) throws InterruptedException
    {
        // Polls up to 10 s, then fails if message id does not equal text.
        for (int i = 0; i < 100 && !text.equals(Messages.getMessage(id)); i++)
        {
            Thread.sleep(100);
        }
        assertEquals(text, Messages.getMessage(id));
    }

    private static Alert awaitAlert(String title) throws Exception
    {
        return (Alert) awaitTitle(title);
    }

    private static Displayable awaitTitle(String title) throws Exception
    {
        // Takes the app from TestPhone.start, as the tests do.
        MainMidlet app = TestPhone.start();
        // Polls up to 10 s until the current screen has the title.
        for (int i = 0; i < 100 && !title.equals(app.display.getCurrent().getTitle()); i++)
        {
            Thread.sleep(100);
        }
        assertEquals(title, app.display.getCurrent().getTitle());
        return app.display.getCurrent();
    }

    /** A folder e/OptionsTest on the memory card holding a cache.conf. */
    private static java.io.File cacheFolder() throws Exception
    {
        java.io.File dir = new java.io.File(org.microemu.cldc.file.FileSystemFileConnection.getRoot(null), "e/OptionsTest");
        dir.mkdirs();
        java.nio.file.Files.write(new java.io.File(dir, "cache.conf").toPath(), "version=3\ntiles_per_file=1\nhash_size=1\n".getBytes());
        return dir;
    }

    /** How many file connections MicroEmulator's file system holds open. */
    private static int openFileConnections() throws Exception
    {
        // The folder connection is opened only to reach the emulator's list of open file
        // connections by reflection.
        javax.microedition.io.Connection folder = javax.microedition.io.Connector.open("file:///e/");
        java.lang.reflect.Field field = folder.getClass().getDeclaredField("notifyClosed");
        field.setAccessible(true);
        Object files = field.get(folder);
        folder.close();
        field = files.getClass().getDeclaredField("openConnection");
        field.setAccessible(true);
        return ((java.util.List<?>) field.get(files)).size();
    }

    /** Gives command to the screen's listener, as the phone does when the user picks it. */
    private static void press(Displayable screen, Command command) throws Exception
    {
        // getDeclaredMethod and setAccessible reach a method that is not public.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(screen)).commandAction(command, screen);
    }

    /** A download job that keeps what it is given. */
    private static final class Sink implements DataSink
    {
        /**
         * Written by the download thread and read in await, both under this object's lock.
         */
        byte[][] data;
        boolean closed;

        public String getKey()
        {
            // Every Sink asks for this same address.
            return "http://www.app-updates.example/mv.txt";
        }

        public synchronized void setData(byte[][] data)
        {
            this.data = data;
            // Wakes await as soon as data arrives.
            notifyAll();
        }

        public synchronized void close()
        {
            closed = true;
            notifyAll();
        }

        synchronized void await() throws InterruptedException
        {
            // Waits up to 100 × 100 ms and then returns quietly, so on a timeout data stays null
            // and the caller's assert fails.
            for (int i = 0; i < 100 && data == null && !closed; i++)
            {
                wait(100);
            }
        }
    }
}
