// Stand-in for the Sprint handset API com.sprintpcs.util.Location: keeps the address of the
// position server the app sets; the stand-in phone's fixes come from standin.NmeaTrack through
// javax.microedition.location, so no server is ever asked.
package com.sprintpcs.util;

public class Location
{
    private String serverAddress;
    private String serverPort;

    public void setServerIPAddress(String address)
    {
        serverAddress = address;
    }

    public void setServerIPPort(String port)
    {
        serverPort = port;
    }
}
