// Stand-in for JSR-179 (Location API) javax.microedition.location.QualifiedCoordinates: latitude
// and longitude in degrees, altitude in metres.
package javax.microedition.location;

public class QualifiedCoordinates
{
    private final double latitude;
    private final double longitude;
    private final float altitude;

    QualifiedCoordinates(double latitude, double longitude, float altitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    public float getAltitude()
    {
        return altitude;
    }
}
