// Stand-in for the iDEN device API com.mot.iden.device.StatusManager: the radio status of the
// stand-in phone, which always has full signal.
package com.mot.iden.device;

public class StatusManager
{
    /** Status id of the signal strength, from 0 (none) to 3 (full). */
    private static final int SIGNAL_STRENGTH = 1;

    public static int getStatus(int id)
    {
        if (id == SIGNAL_STRENGTH)
        {
            return 3;
        }
        throw new IllegalArgumentException("Unknown status " + id);
    }
}
