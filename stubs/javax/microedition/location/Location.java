// Stand-in for JSR-179 (Location API) javax.microedition.location.Location: one fix of the track
// played by standin.NmeaTrack, with its NMEA sentences as extra information.
package javax.microedition.location;

import java.io.IOException;
import java.io.InputStream;

import standin.NmeaTrack;

public class Location
{
    private final double[] fix;
    private final String nmea;

    /** Takes the fix of the current second. */
    Location() throws IOException
    {
        // The first read of a fresh stream gives the sentences of the current second at once.
        InputStream in = NmeaTrack.open();
        byte[] buffer = new byte[1024];
        nmea = new String(buffer, 0, in.read(buffer), "US-ASCII");
        fix = NmeaTrack.current();
    }

    public boolean isValid()
    {
        return true;
    }

    public QualifiedCoordinates getQualifiedCoordinates()
    {
        return new QualifiedCoordinates(fix[0], fix[1], (float) fix[4]);
    }

    /** Ground speed in metres per second. */
    public float getSpeed()
    {
        return (float) fix[2];
    }

    /** Course over ground in degrees from true north. */
    public float getCourse()
    {
        return (float) fix[3];
    }

    /** The NMEA sentences of this fix for "application/X-jsr179-location-nmea", else null. */
    public String getExtraInfo(String mimeType)
    {
        return "application/X-jsr179-location-nmea".equals(mimeType) ? nmea : null;
    }
}
