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
        for (int i = 0; i < 300 && (PlaceListScreen.appController == null || PlaceListScreen.appController.gpsMenu == null
            || PlaceListScreen.appController.mapScreen.touchOverlay == null); i++)
        {
            Thread.sleep(100);
        }
        app = PlaceListScreen.appController;
        assertTrue("the program started", app != null && app.mapScreen.touchOverlay != null);
        return app;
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
