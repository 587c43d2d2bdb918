// Stand-in for the iDEN phone's mposition: connection: MicroEmulator opens this class for
// mposition: URLs, and it is the com.motorola.iden.position.PositionConnection the app casts it to.
package org.microemu.cldc.mposition;

import com.motorola.iden.position.PositionConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection extends PositionConnection implements ClosedConnection
{
    public javax.microedition.io.Connection open(String name)
    {
        return this;
    }
}
