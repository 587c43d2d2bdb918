// Starts the phone with Bluetooth, in place of org.microemu.app.Main and with its arguments:
// BlueCove's emulator stack in this JVM serves the app's javax.bluetooth, and the stand-in GPS
// receiver (BtGpsReceiver) runs as a second device on its own thread.
package standin;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

public final class BtLauncher
{
    public static void main(String[] args) throws Exception
    {
        startReceiver();
        org.microemu.app.Main.main(args);
    }

    /** Readies the emulator stack for the phone's threads and starts the GPS receiver device. */
    public static void startReceiver() throws Exception
    {
        // The emulator takes device names from a properties file only.
        File names = File.createTempFile("bluetooth", ".properties");
        names.deleteOnExit();
        try (Writer out = new FileWriter(names))
        {
            out.write(BtGpsReceiver.ADDRESS + ".deviceName=GPS Receiver\n");
        }
        System.setProperty("bluecove.emulator.properties", names.getPath());
        // The phone's device, made on this thread and used by every thread that has none of its own.
        EmulatorTestsHelper.useThreadLocalEmulator();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        new BtGpsReceiver().start();
    }
}
