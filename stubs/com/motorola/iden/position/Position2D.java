// Stand-in for the iDEN position API com.motorola.iden.position.Position2D: latitude and longitude
// of one fix of the track played by standin.NmeaTrack.
package com.motorola.iden.position;

public class Position2D
{
    /** Format of getLatitude and getLongitude: hemisphere letter and decimal degrees, "N 40.763650". */
    private static final int DEGREES = 1;

    final double[] fix;

    Position2D(double[] fix)
    {
        this.fix = fix;
    }

    public boolean hasLatLon()
    {
        return true;
    }

    public String getLatitude(int format)
    {
        return degrees(fix[0], format, 'N', 'S');
    }

    public String getLongitude(int format)
    {
        return degrees(fix[1], format, 'E', 'W');
    }

    private static String degrees(double value, int format, char positive, char negative)
    {
        if (format != DEGREES)
        {
            throw new IllegalArgumentException("Unsupported format " + format);
        }
        return (value < 0 ? negative : positive) + " " + String.format(java.util.Locale.US, "%.6f", Math.abs(value));
    }
}
