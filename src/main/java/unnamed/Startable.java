package unnamed;

/**
 * A background service the controller switches on or off and then runs.
 */
public interface Startable extends Runnable
{
    void setListening(boolean flag);

    void registerAutoStart();
}
