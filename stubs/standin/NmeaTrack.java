// Stand-in for a GPS receiver's fixes: reads the one track file (stubs/data/track.csv, or the file
// named by the system property standin.track) and plays it in a loop, one fix per second of the
// wall clock, as NMEA sentences or as plain numbers. Every position stand-in reads it from here.
// It also says which vendor location API the phone has: the system property standin.location
// (jsr179, the default, motorola or iden).
package standin;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class NmeaTrack
{
    /** Seconds from the track's first fix, one entry a fix. */
    private static int[] offsets;
    /** {latDeg, lonDeg, speedMetersPerSecond, courseDeg, altitudeMeters}, one entry a fix. */
    private static double[][] fixes;
    /** Length of one lap of the track in seconds. */
    private static int duration;

    private NmeaTrack()
    {
    }

    /**
     * Called while a vendor API's probed class loads: returns when standin.location names that
     * vendor, else throws, so that the class fails to load as on a phone without that API.
     * JSR-179 is always there; the app takes it only when no vendor API loads.
     */
    public static Object vendor(String name)
    {
        if (!name.equals(System.getProperty("standin.location", "jsr179")))
        {
            throw new IllegalStateException("no " + name + " location API on this phone (standin.location)");
        }
        return name;
    }

    /** The fix for the current second: {latDeg, lonDeg, speedMetersPerSecond, courseDeg, altitudeMeters}. */
    public static double[] current()
    {
        return fixAt(System.currentTimeMillis() / 1000);
    }

    /** An endless stream of $GPRMC, $GPGGA and $GPGLL lines, one fix a second. */
    public static InputStream open()
    {
        load();
        return new InputStream()
        {
            private byte[] buffer = new byte[0];
            private int position;
            private long second = -1;

            public int read() throws IOException
            {
                fill();
                return buffer[position++] & 0xff;
            }

            public int read(byte[] b, int off, int len) throws IOException
            {
                if (len == 0)
                {
                    return 0;
                }
                fill();
                int n = Math.min(len, buffer.length - position);
                System.arraycopy(buffer, position, b, off, n);
                position += n;
                return n;
            }

            /** Bytes that can be read without waiting, as on a serial port: the next second's arrive with it. */
            public int available() throws IOException
            {
                if (position >= buffer.length && System.currentTimeMillis() >= (second + 1) * 1000)
                {
                    fill();
                }
                return buffer.length - position;
            }

            /** Waits for the next second when everything has been read, then takes its fix. */
            private void fill() throws IOException
            {
                if (position < buffer.length)
                {
                    return;
                }
                long now = System.currentTimeMillis();
                if (second >= 0 && now < (second + 1) * 1000)
                {
                    try
                    {
                        Thread.sleep((second + 1) * 1000 - now);
                    }
                    catch (InterruptedException e)
                    {
                        throw new java.io.InterruptedIOException();
                    }
                }
                second = System.currentTimeMillis() / 1000;
                buffer = sentences(second).getBytes("US-ASCII");
                position = 0;
            }
        };
    }

    private static double[] fixAt(long second)
    {
        load();
        long t = second % duration;
        int i = 0;
        while (i + 1 < offsets.length && offsets[i + 1] <= t)
        {
            i++;
        }
        return fixes[i].clone();
    }

    /** The three sentences for one second, each ending in CRLF. */
    private static String sentences(long second)
    {
        double[] fix = fixAt(second);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(second * 1000);
        String time = two(c.get(Calendar.HOUR_OF_DAY)) + two(c.get(Calendar.MINUTE)) + two(c.get(Calendar.SECOND)) + ".00";
        String date = two(c.get(Calendar.DAY_OF_MONTH)) + two(c.get(Calendar.MONTH) + 1) + two(c.get(Calendar.YEAR) % 100);
        String lat = angle(fix[0], 2) + (fix[0] < 0 ? ",S" : ",N");
        String lon = angle(fix[1], 3) + (fix[1] < 0 ? ",W" : ",E");
        String knots = String.format(Locale.US, "%.1f", fix[2] * 3600 / 1852);
        String course = String.format(Locale.US, "%.1f", fix[3]);
        String altitude = String.format(Locale.US, "%.1f", fix[4]);
        return sentence("GPRMC," + time + ",A," + lat + "," + lon + "," + knots + "," + course + "," + date + ",,,A")
                + sentence("GPGGA," + time + "," + lat + "," + lon + ",1,08,0.9," + altitude + ",M,-32.7,M,,")
                + sentence("GPGLL," + lat + "," + lon + "," + time + ",A,A");
    }

    /** Degrees as NMEA degrees and minutes, e.g. 40.76365 with 2 digits gives 4045.8190. */
    private static String angle(double degrees, int digits)
    {
        double a = Math.abs(degrees);
        int whole = (int) a;
        String minutes = String.format(Locale.US, "%07.4f", (a - whole) * 60);
        String d = Integer.toString(whole);
        while (d.length() < digits)
        {
            d = "0" + d;
        }
        return d + minutes;
    }

    private static String two(int n)
    {
        return n < 10 ? "0" + n : Integer.toString(n);
    }

    /** Adds '$', the checksum (XOR of the characters between '$' and '*') and CRLF. */
    private static String sentence(String body)
    {
        int sum = 0;
        for (int i = 0; i < body.length(); i++)
        {
            sum ^= body.charAt(i);
        }
        return "$" + body + "*" + String.format(Locale.US, "%02X", sum) + "\r\n";
    }

    /** Reads the track file once: lines of time (HH:MM:SS), lat, lon, speed m/s, course, altitude m. */
    private static synchronized void load()
    {
        if (fixes != null)
        {
            return;
        }
        String file = System.getProperty("standin.track", "stubs/data/track.csv");
        List<Integer> times = new ArrayList<Integer>();
        List<double[]> rows = new ArrayList<double[]>();
        try (BufferedReader in = new BufferedReader(new FileReader(file)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                {
                    continue;
                }
                String[] f = line.split(",");
                String[] hms = f[0].trim().split(":");
                times.add(Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]));
                double[] row = new double[5];
                for (int i = 0; i < 5; i++)
                {
                    row[i] = Double.parseDouble(f[i + 1].trim());
                }
                rows.add(row);
            }
        }
        catch (IOException e)
        {
            throw new RuntimeException("Cannot read track file " + file + ": " + e);
        }
        if (rows.isEmpty())
        {
            throw new RuntimeException("Track file " + file + " has no fixes");
        }
        int[] o = new int[rows.size()];
        for (int i = 0; i < o.length; i++)
        {
            // Times past midnight wrap to the next day.
            o[i] = (times.get(i) - times.get(0) + 86400) % 86400;
        }
        offsets = o;
        duration = o[o.length - 1] + 1;
        fixes = rows.toArray(new double[0][]);
    }
}
