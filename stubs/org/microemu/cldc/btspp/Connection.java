// Stand-in for the phone's btspp:// connections: MicroEmulator opens each URL scheme through
// org.microemu.cldc.<scheme>.Connection and has none for btspp, so this one hands the URL to
// BlueCove (javax.bluetooth on its emulator stack, see standin.BtLauncher). Without it MicroEmulator
// falls back to BlueCove's com.sun.cdc.io.j2me.btspp.Protocol, which makes the same call.
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation
{
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException
    {
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
