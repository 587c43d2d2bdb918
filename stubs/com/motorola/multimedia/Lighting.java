// Stand-in for Motorola's com.motorola.multimedia.Lighting: prints the light state it is given.
package com.motorola.multimedia;

public class Lighting
{
    public static void backlightOn()
    {
        System.out.println("Lights (Motorola): backlight on");
    }

    public static void backlightOff()
    {
        System.out.println("Lights (Motorola): backlight off");
    }
}
