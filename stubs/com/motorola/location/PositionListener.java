// Stand-in for the Motorola location API com.motorola.location.PositionListener: receives each
// position a PositionSource generates.
package com.motorola.location;

public interface PositionListener
{
    void positionUpdated(AggregatePosition position);
}
