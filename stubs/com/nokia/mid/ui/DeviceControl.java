// Stand-in for Nokia's com.nokia.mid.ui.DeviceControl: prints the light state it is given.
package com.nokia.mid.ui;

public class DeviceControl
{
    /** level is 0 (off) to 100 (full). */
    public static void setLights(int num, int level)
    {
        System.out.println("Lights (Nokia): light " + num + " at level " + level + (level == 0 ? " (off)" : ""));
    }
}
