package unnamed;

/**
 * A vendor backlight API, loaded by class name so that phones without it still run.
 */
public interface BacklightControl
{
    void turnOn(int brand);
}
