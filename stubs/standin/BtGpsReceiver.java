// Stand-in for a Bluetooth GPS receiver: a second device on BlueCove's emulator stack (address
// ADDRESS, named "GPS Receiver" by BtLauncher) that offers the serial port profile (UUID 0x1101,
// service "GPS") and streams the track of NmeaTrack as NMEA lines to each client that connects.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class BtGpsReceiver extends Thread
{
    /** The receiver's Bluetooth address, apart from the addresses the emulator hands out. */
    public static final String ADDRESS = "0B1000000100";

    public BtGpsReceiver()
    {
        setDaemon(true);
    }

    public void run()
    {
        try
        {
            // This thread gets a device of its own; the app's threads share the phone's device.
            EmulatorTestsHelper.useThreadLocalEmulator(null, ADDRESS);
            String url = "btspp://localhost:" + new UUID(0x1101L) + ";name=GPS";
            StreamConnectionNotifier notifier = (StreamConnectionNotifier) MicroeditionConnector.open(url);
            while (true)
            {
                serve(notifier.acceptAndOpen());
            }
        }
        catch (IOException e)
        {
            System.err.println("Bluetooth GPS receiver stopped: " + e);
        }
    }

    /** Streams the track to one client on a thread of its own, until the client goes away. */
    private static void serve(final StreamConnection client)
    {
        Thread t = new Thread()
        {
            public void run()
            {
                byte[] buffer = new byte[512];
                try
                {
                    InputStream in = NmeaTrack.open();
                    OutputStream out = client.openOutputStream();
                    try
                    {
                        int n;
                        while ((n = in.read(buffer)) > 0)
                        {
                            out.write(buffer, 0, n);
                            out.flush();
                        }
                    }
                    finally
                    {
                        out.close();
                        client.close();
                    }
                }
                catch (IOException e)
                {
                    // The client went away.
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }
}
