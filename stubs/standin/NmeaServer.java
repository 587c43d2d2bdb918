// Stand-in for a GPS receiver reached over TCP: serves the track of NmeaTrack as NMEA lines to
// every client on 127.0.0.1:20175 (the port TcpGpsConnection opens). Run: java standin.NmeaServer
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class NmeaServer
{
    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 20175;
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        System.out.println("NMEA server on 127.0.0.1:" + port);
        while (true)
        {
            final Socket client = server.accept();
            Thread t = new Thread()
            {
                public void run()
                {
                    byte[] buffer = new byte[512];
                    try (Socket s = client)
                    {
                        InputStream in = NmeaTrack.open();
                        OutputStream out = s.getOutputStream();
                        int n;
                        while ((n = in.read(buffer)) > 0)
                        {
                            out.write(buffer, 0, n);
                            out.flush();
                        }
                    }
                    catch (IOException e)
                    {
                        // The client went away.
                    }
                }
            };
            t.setDaemon(true);
            t.start();
        }
    }
}
