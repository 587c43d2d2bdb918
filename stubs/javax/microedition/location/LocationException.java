// Stand-in for JSR-179 (Location API) javax.microedition.location.LocationException: no location
// provider can be had.
package javax.microedition.location;

public class LocationException extends Exception
{
    public LocationException(String message)
    {
        super(message);
    }
}
