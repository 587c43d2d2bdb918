// Stand-in for the Motorola location API com.motorola.location.PositionListener: receives each
// position a PositionSource generates. The phone has this API only when the system property
// standin.location is "motorola": otherwise loading it fails, as on a phone without it (see
// standin.NmeaTrack.vendor).
package com.motorola.location;

import standin.NmeaTrack;

public interface PositionListener
{
    /** Set while loading; throws unless this phone has the Motorola location API. */
    Object API = NmeaTrack.vendor("motorola");

    void positionUpdated(AggregatePosition position);
}
