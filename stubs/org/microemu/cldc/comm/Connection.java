// Stand-in for a phone's serial port with a GPS receiver on it: MicroEmulator opens this class for
// comm: URLs (comm:<port>[;baudrate=<n>]). Reads give the NMEA lines of standin.NmeaTrack; what
// the app writes (start and stop commands) is printed.
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

import standin.NmeaTrack;

/**
 * The baud rate is only stored and has no effect on the stream. close() does nothing, so the NMEA
 * stream stays readable afterwards, unlike the Generic Connection Framework, where I/O methods of
 * a closed connection throw IOException.
 */
public class Connection implements ClosedConnection, CommConnection
{
    private String port;
    private int baudRate = 9600;
    private InputStream in;

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        String[] parts = name.substring("comm:".length()).split(";");
        port = parts[0];
        for (int i = 1; i < parts.length; i++)
        {
            if (parts[i].startsWith("baudrate="))
            {
                baudRate = Integer.parseInt(parts[i].substring("baudrate=".length()));
            }
        }
        in = NmeaTrack.open();
        return this;
    }

    public InputStream openInputStream()
    {
        return in;
    }

    public DataInputStream openDataInputStream()
    {
        return new DataInputStream(in);
    }

    public OutputStream openOutputStream()
    {
        return new OutputStream()
        {
            private StringBuffer line = new StringBuffer();

            public void write(int b)
            {
                if (b == '\n')
                {
                    System.out.println("comm:" + port + " received " + line.toString().trim());
                    line.setLength(0);
                }
                else
                {
                    line.append((char) b);
                }
            }
        };
    }

    public DataOutputStream openDataOutputStream()
    {
        return new DataOutputStream(openOutputStream());
    }

    public int getBaudRate()
    {
        return baudRate;
    }

    public int setBaudRate(int baudRate)
    {
        int old = this.baudRate;
        this.baudRate = baudRate;
        return old;
    }

    public void close()
    {
    }
}
