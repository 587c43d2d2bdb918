// Stand-in for the iDEN position API com.motorola.iden.position.PositionConnection, the connection
// that Connector.open("mposition:...") gives: each request returns the fix of standin.NmeaTrack
// for the current second.
package com.motorola.iden.position;

import javax.microedition.io.Connection;

import standin.NmeaTrack;

public class PositionConnection implements Connection
{
    /** Status of the last request: 1 a position was returned, -3 the request failed. */
    private int status;

    /**
     * The current position. The parameters ("delay=no|low|high[;fix=extended]") say how long the
     * app will wait and how good a fix it wants; the fix of the current second meets all of them.
     */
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
