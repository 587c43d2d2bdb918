// Stand-in for the iDEN phone's mposition: connection: MicroEmulator opens this class for
// mposition: URLs, and it is the com.motorola.iden.position.PositionConnection the app casts it to.
// Each request returns the fix of standin.NmeaTrack for the current second, which meets every
// delay and accuracy the app asks for.
package org.microemu.cldc.mposition;

import com.motorola.iden.position.AggregatePosition;
import com.motorola.iden.position.PositionConnection;

import org.microemu.cldc.ClosedConnection;

import standin.NmeaTrack;

public class Connection implements ClosedConnection, PositionConnection
{
    private int status;

    public javax.microedition.io.Connection open(String name)
    {
        return this;
    }

    public AggregatePosition getPosition(String parameters)
    {
        try
        {
            AggregatePosition position = new AggregatePosition(NmeaTrack.current());
            status = 1;
            return position;
        }
        catch (RuntimeException e)
        {
            status = -3;
            return null;
        }
    }

    public int getStatus()
    {
        return status;
    }

    public void close()
    {
    }
}
