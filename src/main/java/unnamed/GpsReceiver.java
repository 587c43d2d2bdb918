/*
 * Reads NMEA text lines from a stream that a subclass opens in pollReceiver, and turns RMC, GGA
 * and GLL sentences into integer position, speed, course and altitude. run loops until stopped.
 * While disabled it waits; then it polls for a connection with waits of up to 15 seconds between
 * attempts, then reads lines by one of three strategies chosen by SettingsManager.readMode and
 * parses each. close drops the stream and connection, clears connected and wakes a waiting thread,
 * which ends the read loop. The value -1000000000 marks an unknown quantity in every numeric
 * field, and getCurrent keeps the last known position.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connection;

// Abstract base class for GPS receivers reading NMEA sentences

public abstract class GpsReceiver extends WorkerThread implements TrackingUrls
{
    /**
     * Backs hasWork: subclasses set it after opening a connection, and close clears it.
     */
    public boolean connected;
    public InputStream input;

    // Buffered access

    private final byte[] buffer = new byte[40];
    /**
     * bufferPos 0 means the buffer must be refilled before the next byte; both values persist
     * across readBuffered calls, so bytes after a line end start the next line.
     */
    private int bufferLength = 0;
    private int bufferPos = 0;
    public int longitude, latitude;
    /**
     * Last known coordinates, kept even after the current ones become unknown; only getCurrent
     * updates them.
     */
    private int lastLongitude, lastLatitude;
    /**
     * Course and altitude hold thousandths from parseCoordinate; speed holds knots times 1852, as
     * computed in parseSentence.
     */
    public int speed, course, altitude;
    public Connection connection;

    public GpsReceiver()
    {
        this.connected = false;
        this.pending = false;
        this.longitude = -1000000000;
        this.latitude = -1000000000;
        this.lastLongitude = -1000000000;
        this.lastLatitude = -1000000000;
        this.speed = -1000000000;
        this.course = -1000000000;
        this.altitude = -1000000000;
        this.connection = null;
        this.input = null;
    }

    public final void doWork()
    {
        // Closes everything and notifies, so a thread blocked in waitForData resumes at once.
        this.close(true);
    }

    public abstract boolean pollReceiver();

    public synchronized void close(boolean closeAll)
    {
        // If closing the stream throws, the connection close is skipped, yet both references are
        // still dropped below.
        try {
            if (this.input != null) {
                this.input.close();
            }

            if (this.connection != null) {
                this.connection.close();
            }
        } catch (IOException ioe) {
            Logger.logException(ioe, false, "Error closing connection");
        }

        this.input = null;
        this.connection = null;
        this.connected = false;

        // notify wakes run when it sits in waitForData; this thread holds the monitor because
        // close is synchronized.
        if (closeAll) {
            this.notify();
        }
    }

    public final int getAltitude() { return this.altitude; }
    /**
     * Course is reported only while moving; at zero or unknown speed it is unknown.
     */
    public final int getCourse() { return this.speed > 0 ? this.course : -1000000000; }
    public final int getSpeed() { return this.speed; }

    public final synchronized void parseSentence(String string)
    {
        // Blank lines are ignored, including the "" that the read methods return after an error.
        if (string.trim().length() == 0) {
            return;
        }

        try {
            // Text after '*', the checksum, is dropped without being checked; the rest is split on
            // commas, and fields[0] is the sentence id.
            String[] suffixSplit = StringUtil2.split(string, '*');
            string = suffixSplit[0];
            String[] fields = StringUtil2.split(string, ',');
            String sentenceType = fields[0];

            if (sentenceType.equals("$GPRMC")) {
                if (fields.length < 12) {
                    return;
                }

                // RMC status "V" means no valid fix: done is cleared and no value changes.
                if (fields[2].equals("V")) {
                    this.done = false;
                    return;
                }

                // A valid fix sets suspended and done and stamps fixTime in whole seconds.
                this.suspended = true;
                this.done = true;
                this.fixTime = (int)(System.currentTimeMillis() / 1000);

                int latValue = StringUtil2.parseCoordinatePair(fields[3], fields[4]);
                int lonValue = StringUtil2.parseCoordinatePair(fields[5], fields[6]);

                // The position changes only when both halves parse, so latitude and longitude
                // always come from the same sentence.
                if (latValue != -1000000000 && lonValue != -1000000000) {                                
                    this.latitude = latValue;
                    this.longitude = lonValue;
                }

                int speedKnots = parseCoordinate(fields[7]);
                // parseCoordinate gives knots in thousandths; multiplying by 1852 and dividing by
                // 1000 yields metres per hour, e.g. "10.0" becomes 10000 and then 18520.
                this.speed = speedKnots != -1000000000 ? (int)(1852 * speedKnots / 1000) : -1000000000;
                // Course in thousandths of a degree, e.g. "45.5" gives 45500.
                this.course = parseCoordinate(fields[8]);
            } else if (sentenceType.equals("$GPGGA")) {
                if (fields.length < 12) {
                    return;
                }

                // GGA fix quality "0" means no fix.
                if (fields[6].equals("0")) {
                    this.done = false;
                    return;
                }

                this.suspended = true;
                this.done = true;
                this.fixTime = (int)(System.currentTimeMillis() / 1000);

                int latValue = StringUtil2.parseCoordinatePair(fields[2], fields[3]);
                int lonValue = StringUtil2.parseCoordinatePair(fields[4], fields[5]);

                if (latValue != -1000000000 && lonValue != -1000000000) {                                
                    this.latitude = latValue;
                    this.longitude = lonValue;
                }

                // Altitude in thousandths, e.g. "123.4" gives 123400; GGA leaves speed and course
                // untouched.
                this.altitude = parseCoordinate(fields[9]);
            } else if (sentenceType.equals("$GPGLL")) {
                if (fields.length < 7) {
                    return;
                }

                // In GLL the status is field 6, after the time field.
                if (fields[6].equals("V")) {
                    this.done = false;
                    return;
                }

                this.suspended = true;
                this.done = true;
                this.fixTime = (int)(System.currentTimeMillis() / 1000);

                int latValue = StringUtil2.parseCoordinatePair(fields[1], fields[2]);
                int lonValue = StringUtil2.parseCoordinatePair(fields[3], fields[4]);

                if (latValue != -1000000000 && lonValue != -1000000000) {                                
                    this.latitude = latValue;
                    this.longitude = lonValue;
                }
            }
        } catch (Exception e) {
            Logger.logException(e, false, "Exception while parsing GPS string: " + string);
        }
    }

    /**
     * Converts decimal text to an integer scaled by 1000, truncating extra digits: "12.5" gives
     * 125 with exponent 10, scaled up to 12500; "1.23456" gives 123456 with exponent 100000, cut
     * down to 1234; "12" gives 12000. Blank text, null (through the caught exception) or text that
     * does not parse returns -1000000000.
     */
    private static int parseCoordinate(String value)
    {
        if (value != null && value.trim().length() == 0) {
            return -1000000000;
        }

        long numericValue = 0;

        try {
            int decimalIndex = value.indexOf('.');
            if (decimalIndex < 0) {
                decimalIndex = value.length();
            }

            long intPart = Integer.parseInt(value.substring(0, decimalIndex)), fracPart = 0;
            long exponent = 1;

            if (decimalIndex < value.length()) {
                String fracString = value.substring(decimalIndex + 1);
                int fracLength = fracString.length();

                if (fracLength > 0) {
                    for (int idx = 0; idx < fracLength; idx++) {
                        exponent *= 10;
                    }
                    fracPart = Integer.parseInt(fracString);
                }
            }

            // The fraction takes the number's sign: "-12.5" is -12 * 10 - 5 and "-0.5" is -5.
            numericValue = intPart * exponent + (value.charAt(0) == '-' ? -fracPart : fracPart);

            // Both loops bring exponent to exactly 1000, so the result always has three implied
            // decimals.
            while (exponent < 1000) {
                exponent *= 10;
                numericValue *= 10;
            }

            while (exponent > 1000) {
                exponent /= 10;
                numericValue /= 10;
            }
        } catch (Exception e) {
            Logger.debug("Error parsing number: " + value);
            return -1000000000;
        }

        return (int)numericValue;
    }

    public synchronized GeoPoint getCurrent()
    {
        // Copies any known current value into the last-known fields before answering.
        if (this.longitude != -1000000000) {
            this.lastLongitude = this.longitude;
        }

        if (this.latitude != -1000000000) {
            this.lastLatitude = this.latitude;
        }

        // Null until a latitude has ever been seen; after that the last known position is returned
        // even while the current values are unknown.
        if (this.lastLatitude == -1000000000) {
            return null;
        }
        return new GeoPoint(this.lastLongitude, this.lastLatitude);
    }

    /**
     * Reads 40-byte chunks and scans them for a line end; a zero-length read sleeps 10 ms unless
     * debug mode is on, then retries.
     */
    private String readBuffered()
    {
        StringBuffer lineBuffer = new StringBuffer();
        while (true) {
            try {
                byte currentChar;
                if (this.bufferPos == 0) {
                    this.bufferLength = this.input.read(buffer, 0, buffer.length);

                    if (this.bufferLength == 0 && !SettingsManager.debugMode) {
                        Thread.sleep(10);
                    } else if (this.bufferLength < 0) {
                        // The end of the stream is handled as a read error, which closes the receiver.
                        throw new IOException("End of stream");
                    }
                }

                if (this.bufferLength > 0) {
                    currentChar = buffer[bufferPos++];

                    // Resetting bufferPos once the chunk is used up makes the next byte trigger a
                    // refill.
                    if (this.bufferPos >= this.bufferLength) {
                        this.bufferPos = 0;
                    }

                    // \n, \0 or a byte of value -1 (0xFF, since byte is signed) ends the line; \r
                    // is dropped.
                    if (currentChar != -1 && currentChar != '\0' && currentChar != '\n') {
                        if (currentChar != '\r') {
                            lineBuffer.append((char)currentChar);
                        }
                    } else {
                        return lineBuffer.toString();
                    }
                }
            } catch (Exception ioe) {
                // Any error, end of stream included, closes the receiver and returns "";
                // parseSentence ignores that, and the cleared connected flag ends run's read loop.
                Logger.logException(ioe, false, "Error receiving data");
                this.close(true);
                return "";
            }
        }
    }

    /**
     * Reads one byte at a time after a 30 ms pause, which debug mode skips; at end of stream it
     * returns the partial line without closing.
     */
    private String readLine()
    {
        try {
            int byteValue;
            if (!SettingsManager.debugMode) {
                Thread.sleep(30);
            }

            StringBuffer lineBuffer = new StringBuffer();
            while ((byteValue = this.input.read()) != -1 && byteValue != '\0' && byteValue != '\n') {
                if (byteValue != '\r') {
                    lineBuffer.append((char)byteValue);
                }
            }
            return lineBuffer.toString();
        } catch (Exception e) {
            Logger.logException(e, false, "Error receiving data");
            this.close(true);
            return "";
        }
    }

    /**
     * Sleeps 200 ms, then reads only bytes reported available, sleeping 10 ms when none are and
     * before every twentieth byte, starting with the first.
     */
    private String readAvailable()
    {
        try {
            Thread.sleep(200);
            StringBuffer lineBuffer = new StringBuffer();
            int charCount = 0, currentByte = 0;

            // Waits until data is available, then reads up to the end of the line
            while (true) {
                if (input.available() != 0) {
                    currentByte = input.read();

                    if (charCount % 20 == 0) {
                        Thread.sleep(10);
                    }

                    if (currentByte == -1 || currentByte == '\0' || currentByte == '\n') {
                        break;
                    } else if (currentByte != '\r') {
                        lineBuffer.append((char)currentByte);
                    }
                    ++charCount;
                } else {
                    Thread.sleep(10);
                }
            }
            return lineBuffer.toString();
        } catch (Exception e) {
            Logger.logException(e, false, "Error receiving data");
            this.close(true);
            return "";
        }
    }

    public final synchronized void waitForData()
    {
        try {
            // Waits at most 15 seconds; close(true) notifies to end the wait early.
            this.wait(15000L);
        } catch (InterruptedException ie) {
        }
    }

    /**
     * Reading is enabled only while pending is true; run idles in waitForData otherwise.
     */
    public final synchronized boolean isEnabled() { return this.pending; }

    public void run()
    {
        this.started = true;
        boolean initialPause = true;

        while (!this.isStopped()) {
            // suspended and done are cleared on each pass and set again by parseSentence when a
            // fix arrives.
            this.suspended = false;
            this.done = false;

            if (!this.isEnabled()) {
                this.waitForData();
                continue;
            }

            // The first poll happens at once; later attempts first wait up to 15 seconds.
            while (!this.hasWork() && !this.isStopped()) {
                if (!initialPause) {
                    waitForData();
                } else {
                    initialPause = false;
                }

                this.pollReceiver();
            }

            // Reads until close clears connected or the thread is stopped.
            while (this.hasWork() && !this.isStopped()) {
                String nmeaString = null;

                // readMode 0 reads single bytes, 1 reads buffered chunks, and any other value
                // polls available().
                if (SettingsManager.readMode == 0) {
                    nmeaString = readLine();
                } else if (SettingsManager.readMode == 1) {
                    nmeaString = readBuffered();
                } else {
                    nmeaString = readAvailable();
                }
                this.parseSentence(nmeaString);
            }
        }
    }

    public final synchronized boolean hasWork() { return this.connected; }
}
