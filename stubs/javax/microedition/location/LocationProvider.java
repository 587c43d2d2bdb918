// Stand-in for JSR-179 (Location API) javax.microedition.location.LocationProvider: the phone's
// GPS, reporting the fixes of standin.NmeaTrack to its listener on a thread of its own.
package javax.microedition.location;

import standin.NmeaTrack;

public class LocationProvider
{
    /** Accuracy of this provider's fixes in metres. */
    private static final int ACCURACY = 10;
    /** Seconds between updates when the listener asks for the default interval (-1). */
    private static final int DEFAULT_INTERVAL = 1;

    private LocationListener listener;
    private int interval;
    private Thread thread;

    private LocationProvider()
    {
    }

    /** A provider that meets the criteria, or null when none does. */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException
    {
        try
        {
            NmeaTrack.current();
        }
        catch (RuntimeException e)
        {
            throw new LocationException("Location provider out of service: " + e.getMessage());
        }
        if (criteria != null && (tooFine(criteria.horizontalAccuracy) || tooFine(criteria.verticalAccuracy)))
        {
            return null;
        }
        return new LocationProvider();
    }

    private static boolean tooFine(int accuracy)
    {
        return accuracy != 0 && accuracy < ACCURACY;
    }

    /**
     * Reports a fix to the listener every interval seconds (-1: the default interval, 0: none);
     * a null listener stops the updates. The timeout and the maximum age are always met here, as
     * every fix is the one of the current second.
     */
    public synchronized void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge)
    {
        this.listener = listener;
        this.interval = interval == -1 ? DEFAULT_INTERVAL : interval;
        if (listener != null && this.interval > 0 && thread == null)
        {
            thread = new Thread()
            {
                public void run()
                {
                    report();
                }
            };
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void report()
    {
        while (true)
        {
            LocationListener l;
            int seconds;
            synchronized (this)
            {
                l = listener;
                seconds = interval;
                if (l == null || seconds <= 0)
                {
                    thread = null;
                    return;
                }
            }
            try
            {
                l.locationUpdated(this, new Location());
            }
            catch (Exception e)
            {
                System.out.println("Location provider: " + e);
            }
            try
            {
                Thread.sleep(seconds * 1000L);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /** Aborts pending synchronous location requests; this provider has none, as it only reports to its listener. */
    public void reset()
    {
    }
}
