// Stand-in for the iDEN position API com.motorola.iden.position.PositionConnection, the connection
// that Connector.open("mposition:...") gives (org.microemu.cldc.mposition.Connection). The phone has
// this API only when the system property standin.location is "iden": otherwise loading it fails, as
// on a phone without it (see standin.NmeaTrack.vendor).
package com.motorola.iden.position;

import javax.microedition.io.Connection;

import standin.NmeaTrack;

public interface PositionConnection extends Connection
{
    /** Set while loading; throws unless this phone is an iDEN phone. */
    Object API = NmeaTrack.vendor("iden");

    /**
     * The current position. The parameters ("delay=no|low|high[;fix=extended]") say how long the
     * app will wait and how good a fix it wants.
     */
    AggregatePosition getPosition(String parameters);

    /** Status of the last request: 1 a position was returned, -3 the request failed. */
    int getStatus();
}
