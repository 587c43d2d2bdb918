// Stand-in for the Motorola location API com.motorola.location.PositionSource, the connection that
// Connector.open("location://") gives: each generatePosition call reports the next fix of
// standin.NmeaTrack to the listeners, on a thread of its own.
package com.motorola.location;

import java.util.Vector;

import javax.microedition.io.Connection;

import standin.NmeaTrack;

public class PositionSource implements Connection
{
    private final Vector listeners = new Vector();

    public void addPositionListener(PositionListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.addElement(listener);
        }
    }

    public void removePositionListener(PositionListener listener)
    {
        listeners.removeElement(listener);
    }

    /**
     * Asks for one position within timeout seconds, at least as accurate as accuracy metres and
     * at most maxAge seconds old (0: a new fix). The receiver makes one fix a second, so the
     * position comes at the start of the next second, well within any timeout.
     */
    public void generatePosition(int timeout, int accuracy, int maxAge)
    {
        Thread t = new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(1000 - System.currentTimeMillis() % 1000);
                }
                catch (InterruptedException e)
                {
                }
                AggregatePosition position = new AggregatePosition(NmeaTrack.current());
                Object[] current = new Object[listeners.size()];
                listeners.copyInto(current);
                for (int i = 0; i < current.length; i++)
                {
                    ((PositionListener) current[i]).positionUpdated(position);
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public void close()
    {
        listeners.removeAllElements();
    }
}
