// Stand-in for JSR-179 (Location API) javax.microedition.location.Criteria: the accuracy a
// location provider must give, in metres; 0 means no requirement.
package javax.microedition.location;

public class Criteria
{
    int horizontalAccuracy;
    int verticalAccuracy;

    public void setHorizontalAccuracy(int accuracy)
    {
        horizontalAccuracy = accuracy;
    }

    public void setVerticalAccuracy(int accuracy)
    {
        verticalAccuracy = accuracy;
    }
}
