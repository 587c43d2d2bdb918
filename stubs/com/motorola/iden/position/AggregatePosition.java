// Stand-in for the iDEN position API com.motorola.iden.position.AggregatePosition: one fix of the
// track played by standin.NmeaTrack, with speed, direction and altitude in whole units.
package com.motorola.iden.position;

public class AggregatePosition extends Position2D
{
    public AggregatePosition(double[] fix)
    {
        super(fix);
    }

    /** 0: the fix was attained with the accuracy asked for. */
    public int getResponseCode()
    {
        return 0;
    }

    public boolean hasSpeedUncertainty()
    {
        return true;
    }

    /** Ground speed in km/h. */
    public int getSpeed()
    {
        return (int) Math.round(fix[2] * 3.6);
    }

    /** Course over ground in degrees from true north. */
    public int getTravelDirection()
    {
        return (int) Math.round(fix[3]);
    }

    public boolean hasAltitudeUncertainty()
    {
        return true;
    }

    /** Altitude in metres. */
    public int getAltitude()
    {
        return (int) Math.round(fix[4]);
    }
}
