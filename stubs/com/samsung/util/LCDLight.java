// Stand-in for Samsung's com.samsung.util.LCDLight: prints the light state it is given.
package com.samsung.util;

public class LCDLight
{
    public static void on(int time)
    {
        System.out.println("Lights (Samsung): on for " + time + " ms");
    }

    public static void off()
    {
        System.out.println("Lights (Samsung): off");
    }
}
