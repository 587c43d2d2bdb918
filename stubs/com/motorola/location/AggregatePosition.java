// Stand-in for the Motorola location API com.motorola.location.AggregatePosition: one fix of the
// track played by standin.NmeaTrack, in whole units.
package com.motorola.location;

public class AggregatePosition
{
    private final double[] fix;

    AggregatePosition(double[] fix)
    {
        this.fix = fix;
    }

    /** Latitude in millionths of a degree, north positive. */
    public int getLatitude()
    {
        return (int) Math.round(fix[0] * 1E6);
    }

    /** Longitude in millionths of a degree, east positive. */
    public int getLongitude()
    {
        return (int) Math.round(fix[1] * 1E6);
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

    /** Altitude in metres. */
    public int getAltitude()
    {
        return (int) Math.round(fix[4]);
    }
}
