package unnamed;

/**
 * The MIDlet side of start-up: called once the program is ready to show its map.
 */
public interface MapHost
{
    void showMap();
}
