package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

/**
 * Starts the program once per test run the way the phone does: MicroEmulator's headless device
 * runs the MIDlet com.daltalio.ui.DaltaLio, whose start-up readies the settings, screens and map.
 * The local server stand-in answers its web requests, as with stubs/start.sh.
 */
public final class TestPhone
{
    public static final int HOST_PORT = Integer.getInteger("test.hostPort", 18642).intValue();
    private static MainMidlet app;
    /** What the program and the stand-ins print from the start on, among it each request the host answers. */
    private static final java.io.ByteArrayOutputStream OUT = new java.io.ByteArrayOutputStream();

    private TestPhone()
    {
    }

    /** The started program's controller. */
    public static synchronized MainMidlet start() throws Exception
    {
        if (app != null)
        {
            return app;
        }
        System.setProperty("java.awt.headless", "true");
        System.setProperty("microedition.profiles", "MIDP-2.0");
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("microedition.io.file.FileConnection.version", "1.0");
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("microedition.location.version", "1.0");
        System.setProperty("microedition.commports", "COM1");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(HOST_PORT));
        final java.io.PrintStream console = System.out;
        System.setOut(new java.io.PrintStream(new java.io.OutputStream()
        {
            public void write(int b)
            {
                console.write(b);
                synchronized (OUT)
                {
                    OUT.write(b);
                }
            }
        }, true));
        daemon(new Runnable()
        {
            public void run()
            {
                try
                {
                    standin.HostServer.main(new String[] {String.valueOf(HOST_PORT)});
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
            "com.daltalio.ui.DaltaLio"});
        return awaitStart();
    }

    private static MainMidlet awaitStart() throws InterruptedException
    {
        for (int i = 0; i < 300 && (PlaceListScreen.appController == app || PlaceListScreen.appController.gpsMenu == null
            || PlaceListScreen.appController.mapScreen.touchOverlay == null); i++)
        {
            Thread.sleep(100);
        }
        app = PlaceListScreen.appController;
        assertTrue("the program started", app != null && app.mapScreen.touchOverlay != null);
        return app;
    }

    /**
     * Leaves the program through its Exit, which saves the settings, and starts it again as the
     * phone's launcher does. The record stores stay in MicroEmulator. What a new VM would start
     * afresh is set back: the start-up DaltaLio keeps and the once-only set-up of the
     * logger and of the marker screens.
     */
    public static synchronized MainMidlet restart() throws Exception
    {
        start().exit(true);
        for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet() == app.midlet; i++)
        {
            Thread.sleep(100);
        }
        staticField(com.daltalio.ui.DaltaLio.class, "startup").set(null, null);
        staticField(Logger.class, "initialized").set(null, Boolean.FALSE);
        ((javax.microedition.lcdui.Form) staticField(Logger.class, "fatalForm").get(null)).deleteAll();
        staticField(MapMarker.class, "initialized").set(null, Boolean.FALSE);
        ((org.microemu.app.Common) staticField(org.microemu.app.Common.class, "instance").get(null)).initMIDlet(true);
        return awaitStart();
    }

    private static java.lang.reflect.Field staticField(Class<?> type, String name) throws Exception
    {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static String output()
    {
        synchronized (OUT)
        {
            return OUT.toString();
        }
    }

    /** How often part was printed since the start. */
    public static int count(String part)
    {
        return output().split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Waits for the file browser to list name and picks it. */
    public static void pick(String name) throws Exception
    {
        javax.microedition.lcdui.List files = app.fileBrowser.fileList;
        int row = -1;
        for (int i = 0; i < 100 && row < 0; i++)
        {
            Thread.sleep(100);
            for (int j = 0; app.display.getCurrent() == files && j < files.size(); j++)
            {
                row = files.getString(j).equals(name) ? j : row;
            }
        }
        assertTrue(name + " is listed", row >= 0);
        files.setSelectedIndex(row, true);
        app.fileBrowser.commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, files);
    }

    public static void daemon(Runnable task)
    {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    /** Waits up to ten seconds for the display to show d. */
    public static void awaitScreen(Displayable d) throws InterruptedException
    {
        for (int i = 0; i < 100 && app.display.getCurrent() != d; i++)
        {
            Thread.sleep(100);
        }
    }

    /** Runs the queued user-interface work (callSerially) and waits for it. */
    public static void settle() throws InterruptedException
    {
        final boolean[] done = new boolean[1];
        app.display.callSerially(new Runnable()
        {
            public void run()
            {
                done[0] = true;
            }
        });
        for (int i = 0; i < 100 && !done[0]; i++)
        {
            Thread.sleep(50);
        }
    }
}
