// Stand-in for the Motorola phone's location:// connection: MicroEmulator opens this class for
// location: URLs, and it is the com.motorola.location.PositionSource the app casts it to.
package org.microemu.cldc.location;

import com.motorola.location.PositionSource;

import org.microemu.cldc.ClosedConnection;

public class Connection extends PositionSource implements ClosedConnection
{
    public javax.microedition.io.Connection open(String name)
    {
        return this;
    }
}
