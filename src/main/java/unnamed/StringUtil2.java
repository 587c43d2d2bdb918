package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Static text, number, XML, URL, stream, form and image helpers.
 */
public class StringUtil2 {
    private static final String HEX = "0123456789ABCDEF";
    private static final String BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    private static final String[] ENTITIES = { "lt", "gt", "amp", "quot", "apos" };
    private static final Random RANDOM = new Random();

    // ---- text

    /** Splits s at every sep. Empty fields are kept, also at the ends: "a,,b," gives a, "", b, "". */
    public static String[] split(String s, char sep) {
        return splitLimit(s, sep, 0);
    }

    /** Splits s at sep into at most max fields (no limit when max is 0); the last one keeps the rest. */
    public static String[] splitLimit(String s, char sep, int max) {
        Vector fields = new Vector();
        int start = 0, i;
        while ((max <= 0 || fields.size() < max - 1) && (i = s.indexOf(sep, start)) >= 0) {
            fields.addElement(s.substring(start, i));
            start = i + 1;
        }
        fields.addElement(s.substring(start));
        return toArray(fields);
    }

    /** The strings of a Vector as an array. */
    public static String[] toArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    /** Sorts keys alphabetically, ignoring case, and moves values[i] along with keys[i]. */
    public static void sortPairs(String[] keys, String[] values) {
        for (int i = 1; i < keys.length; i++) {
            String k = keys[i], v = values[i];
            int j = i;
            for (; j > 0 && keys[j - 1].toLowerCase().compareTo(k.toLowerCase()) > 0; j--) {
                keys[j] = keys[j - 1];
                values[j] = values[j - 1];
            }
            keys[j] = k;
            values[j] = v;
        }
    }

    /** s with every occurrence of from replaced by to. */
    public static String replace(String s, String from, String to) {
        StringBuffer b = new StringBuffer();
        int start = 0, i;
        while (from.length() > 0 && (i = s.indexOf(from, start)) >= 0) {
            b.append(s.substring(start, i)).append(to);
            start = i + from.length();
        }
        return b.append(s.substring(start)).toString();
    }

    /** Keeps what a number is dialled with: digits, '*', '#' and a leading '+'. */
    public static String normalizePhone(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9' || c == '*' || c == '#' || c == '+' && b.length() == 0) {
                b.append(c);
            }
        }
        return b.toString();
    }

    /**
     * Breaks text into lines no wider than width pixels in font: after a space where one fits,
     * inside a word that is wider than a line, and at each '\n'. maxLines above 0 keeps only that
     * many lines. An empty text gives no lines.
     */
    public static String[] wrapText(String text, Font font, int width, int maxLines) {
        Vector lines = new Vector();
        int start = 0, len = text.length();
        while (start < len && (maxLines <= 0 || lines.size() < maxLines)) {
            int end = start, space = -1;
            while (end < len && text.charAt(end) != '\n'
                    && (end == start || font.substringWidth(text, start, end + 1 - start) <= width)) {
                if (text.charAt(end) == ' ') space = end;
                end++;
            }
            if (end < len && text.charAt(end) != '\n' && text.charAt(end) != ' ' && space > start) {
                end = space;
            }
            lines.addElement(text.substring(start, end).trim());
            start = end < len && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        return toArray(lines);
    }

    // ---- numbers

    /**
     * Decimal text as a fixed-point int with the given number of decimals: ("52.1", 6) gives
     * 52100000, ("-0.5", 3) gives -500. A sign may lead; digits past the decimals are dropped.
     * Throws NumberFormatException for anything else, also for "", "-" and ".".
     */
    public static int parseFixed(String s, int decimals) {
        s = s.trim();
        long v = 0;
        int frac = -1, digits = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digits++;
                if (frac < decimals) {
                    v = v * 10 + c - '0';
                    if (frac >= 0) frac++;
                }
            } else if (c == '.' && frac < 0) {
                frac = 0;
            } else if (i > 0 || c != '-' && c != '+') {
                throw new NumberFormatException(s);
            }
        }
        if (digits == 0) throw new NumberFormatException(s);
        for (frac = Math.max(frac, 0); frac < decimals; frac++) v *= 10;
        return (int) (s.charAt(0) == '-' ? -v : v);
    }

    /** Whether s is a decimal number as parseFixed reads it: "-4.3" is, "-", "." and "1-2" are not. */
    public static boolean isNumeric(String s) {
        try {
            parseFixed(s, 0);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A fixed-point value as decimal text, the inverse of parseFixed: (52123456, 6) gives
     * "52.123456", (123, 1) gives "12.3", (-5, 1) gives "-0.5".
     */
    public static String formatFixed(long value, int decimals) {
        String s = Long.toString(Math.abs(value));
        while (s.length() <= decimals) s = '0' + s;
        int point = s.length() - decimals;
        return (value < 0 ? "-" : "") + s.substring(0, point) + (decimals > 0 ? '.' + s.substring(point) : "");
    }

    /**
     * An NMEA coordinate "ddmm.mmmm" (longitude "dddmm.mmmm") with its hemisphere N, S, E or W as
     * signed microdegrees: ("4916.45", "N") gives 49274166. -1000000000 when it does not parse.
     */
    public static int parseCoordinatePair(String value, String hemisphere) {
        try {
            // degrees * 10^7 + minutes * 10^5, and one microdegree is 6 * 10^-5 minutes
            int v = parseFixed(value, 5);
            v = v / 10000000 * 1000000 + v % 10000000 / 6;
            return hemisphere.equals("S") || hemisphere.equals("W") ? -v : v;
        } catch (Exception e) {
            return -1000000000;
        }
    }

    /**
     * Microdegrees as the text of a coordinate field, in the format SettingsManager.coordFormat
     * picks: 2 is degrees and minutes ("-52 07.40736"), any other value decimal degrees
     * ("-52.123456"). parseMicroDegrees reads both back exactly.
     */
    public static String formatMicroDegrees(int value) {
        if (SettingsManager.coordFormat != 2) return formatFixed(value, 6);
        int a = Math.abs(value), minutes = a % 1000000 * 6;
        return (value < 0 ? "-" : "") + a / 1000000 + (minutes < 1000000 ? " 0" : " ") + formatFixed(minutes, 5);
    }

    /**
     * Microdegrees for display: with hemisphere, the letter N/S (isLat) or E/W before the
     * unsigned value ("S 33.868800"); otherwise as formatMicroDegrees.
     */
    public static String formatCoord(int value, boolean isLat, boolean hemisphere) {
        if (!hemisphere) return formatMicroDegrees(value);
        return (isLat ? (value < 0 ? "S " : "N ") : (value < 0 ? "W " : "E "))
                + formatMicroDegrees(Math.abs(value));
    }

    /**
     * A coordinate typed by the user or given in the JAD as microdegrees: decimal degrees, or
     * degrees, minutes and seconds apart by spaces or by the marks \u00b0 ' ", with an optional
     * sign or hemisphere letter (S and W are negative). Throws NumberFormatException.
     */
    public static int parseMicroDegrees(String s) {
        s = s.toUpperCase() + ' ';
        long v = 0;
        int parts = 0, start = -1;
        boolean negative = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9' || c == '.') {
                if (start < 0) start = i;
                continue;
            }
            if (start >= 0) {
                if (parts == 3) throw new NumberFormatException(s);
                v += (long) parseFixed(s.substring(start, i), 6) * (parts == 0 ? 3600 : parts == 1 ? 60 : 1);
                parts++;
                start = -1;
            }
            if (c == '-' || c == 'S' || c == 'W') {
                negative = true;
            } else if (" +NE\u00b0'\"".indexOf(c) < 0) {
                throw new NumberFormatException(s);
            }
        }
        if (parts == 0) throw new NumberFormatException(s);
        v = (v + 1800) / 3600;
        return (int) (negative ? -v : v);
    }

    /** A speed in metres per hour as "12.3 km/h". */
    public static String formatSpeed(int metresPerHour) {
        return formatFixed((metresPerHour + 50) / 100, 1) + " km/h";
    }

    /** A heading in millidegrees as whole degrees, "90\u00b0". */
    public static String formatHeading(int millidegrees) {
        return (millidegrees + 500) / 1000 % 360 + "\u00b0";
    }

    /** An altitude in millimetres as "12.3 m". */
    public static String formatAltitude(int millimetres) {
        return formatFixed((millimetres + 50) / 100, 1) + " m";
    }

    /** The local time of day of a time in milliseconds, "HH:MM:SS", for log lines. */
    public static String formatTime(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(millis));
        int[] fields = { Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND };
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < fields.length; i++) {
            int n = c.get(fields[i]);
            b.append(i > 0 ? ":" : "").append(n < 10 ? "0" : "").append(n);
        }
        return b.toString();
    }

    // ---- bytes and XML

    /** The UTF-8 bytes of s. */
    public static byte[] toBytes(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /** The text of UTF-8 bytes. */
    public static String bytesToString(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(bytes);
        }
    }

    /**
     * Decodes UTF-8 sequences held one byte per char, as character references such as
     * "&#195;&#169;" leave them after unescapeXml. Other text comes back as it is.
     */
    public static String decodeUtf8(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            char c = s.charAt(i);
            if (c > 0xff) return s;
            b[i] = (byte) c;
        }
        String decoded = bytesToString(b);
        return decoded.indexOf('\ufffd') < 0 ? decoded : s;
    }

    /**
     * XML text with the entities &lt; &gt; &amp; &quot; &apos; and the references &#n; and &#xh;
     * replaced by their characters; a CDATA section comes back as its content.
     */
    public static String unescapeXml(String s) {
        if (s.startsWith("<![CDATA[") && s.endsWith("]]>")) return s.substring(9, s.length() - 3);
        StringBuffer b = new StringBuffer();
        int i = 0, amp, semi;
        while ((amp = s.indexOf('&', i)) >= 0 && (semi = s.indexOf(';', amp)) > 0) {
            b.append(s.substring(i, amp));
            String name = s.substring(amp + 1, semi);
            char c = 0;
            for (int k = 0; k < ENTITIES.length; k++) {
                if (ENTITIES[k].equals(name)) c = "<>&\"'".charAt(k);
            }
            try {
                if (name.startsWith("#x")) c = (char) Integer.parseInt(name.substring(2), 16);
                else if (name.startsWith("#")) c = (char) Integer.parseInt(name.substring(1));
            } catch (NumberFormatException e) {
                // not a character reference
            }
            if (c == 0) {
                b.append('&');
                i = amp + 1;
            } else {
                b.append(c);
                i = semi + 1;
            }
        }
        return b.append(s.substring(i)).toString();
    }

    /**
     * The content of the first element named tag in xml: the text between "<tag ...>" and the
     * next "</tag>" ("" for "<tag/>"), or null when there is none. keepTags
     * returns the whole element with its tags, ignoreCase matches the name in any case (every
     * caller passes false for both).
     */
    public static String extractValue(String xml, String tag, boolean keepTags, boolean ignoreCase) {
        String s = ignoreCase ? xml.toLowerCase() : xml;
        if (ignoreCase) tag = tag.toLowerCase();
        int n = tag.length() + 1, start, from = 0;
        while ((start = s.indexOf('<' + tag, from)) >= 0) {
            char c = start + n < s.length() ? s.charAt(start + n) : ' ';
            if (c == '>' || c == '/' || c <= ' ') break;
            from = start + 1;
        }
        int open = start < 0 ? 0 : s.indexOf('>', start) + 1;
        if (open == 0) return null;
        if (s.charAt(open - 2) == '/') return keepTags ? xml.substring(start, open) : "";
        int close = s.indexOf("</" + tag + '>', open);
        if (close < 0) return null;
        return keepTags ? xml.substring(start, close + n + 2) : xml.substring(open, close);
    }

    /**
     * The value that follows key, up to the next end; an end mark right after key is skipped, so
     * (s, "lat=", "\"") reads 52.1 from lat="52.1". "" when key is missing, the rest of s when
     * end is.
     */
    public static String extractBetween(String s, String key, String end) {
        int i = s.indexOf(key);
        if (i < 0) return "";
        i += key.length();
        if (s.startsWith(end, i)) i += end.length();
        int j = s.indexOf(end, i);
        return s.substring(i, j < 0 ? s.length() : j);
    }

    // ---- URLs and HTTP

    /** s percent-encoded as UTF-8 for a URL query value; letters, digits and -_.*~ stay. */
    public static String urlEncode(String s) {
        byte[] b = toBytes(s);
        StringBuffer r = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xff;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.*~".indexOf(c) >= 0) {
                r.append((char) c);
            } else {
                r.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 15));
            }
        }
        return r.toString();
    }

    /** The lower-case host of a URL, without scheme, port and path: "http://A.b.org:80/x" gives "a.b.org". */
    public static String extractHost(String url) {
        int i = url.indexOf("://");
        String host = url.substring(i < 0 ? 0 : i + 3);
        for (int k = 0; k < 3; k++) {
            int j = host.indexOf("/?:".charAt(k));
            if (j >= 0) host = host.substring(0, j);
        }
        return host.toLowerCase();
    }

    /** A URL as Connector.open takes it: trimmed, with spaces as %20. */
    public static String normalizeUrl(String url) {
        return replace(url.trim(), " ", "%20");
    }

    /** Gives a request that has no User-Agent the phone's MIDP profile and configuration. */
    public static void applyHeaders(HttpConnection con) throws IOException {
        if (con.getRequestProperty("User-Agent") == null) {
            con.setRequestProperty("User-Agent", "Profile/" + System.getProperty("microedition.profiles")
                    + " Configuration/" + System.getProperty("microedition.configuration"));
        }
    }

    /** A new multipart/form-data boundary. */
    public static String randomBoundary() {
        return "----------" + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
    }

    /** Base64 of "user:password" for a Basic authorization header, or null when there is no user. */
    public static String basicCredentials(String user, String password) {
        if (user == null || user.length() == 0) return null;
        byte[] b = toBytes(user + ':' + (password == null ? "" : password));
        StringBuffer r = new StringBuffer();
        for (int i = 0; i < b.length; i += 3) {
            int n = (b[i] & 0xff) << 16 | (i + 1 < b.length ? (b[i + 1] & 0xff) << 8 : 0)
                    | (i + 2 < b.length ? b[i + 2] & 0xff : 0);
            for (int k = 0; k < 4; k++) {
                r.append(k <= b.length - i ? BASE64.charAt(n >> (18 - 6 * k) & 63) : '=');
            }
        }
        return r.toString();
    }

    // ---- streams

    /** A UTF-8 reader over in. */
    public static Reader openReader(InputStream in) throws IOException {
        return new InputStreamReader(in, "UTF-8");
    }

    /** The next line without its "\n" or "\r\n", or null at the end of the text. */
    public static String readLine(Reader in) throws IOException {
        return readLine(in, null);
    }

    /** The next line of bytes (one char each) without its "\n" or "\r\n", or null at the end of the stream. */
    public static String readLine(InputStream in) throws IOException {
        return readLine(null, in);
    }

    private static String readLine(Reader reader, InputStream stream) throws IOException {
        StringBuffer b = new StringBuffer();
        int c;
        while ((c = reader != null ? reader.read() : stream.read()) >= 0 && c != '\n') {
            if (c != '\r') b.append((char) c);
        }
        return c < 0 && b.length() == 0 ? null : b.toString();
    }

    /** Everything up to the end of in, which is then closed. */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) >= 0;) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** Skips exactly n bytes of in; EOFException if it ends first. */
    public static void skipFully(InputStream in, int n) throws IOException {
        while (n > 0) {
            long k = in.skip(n);
            if (k <= 0) {
                if (in.read() < 0) throw new EOFException();
                k = 1;
            }
            n -= k;
        }
    }

    /** A byte as 0..255. */
    public static int unsignedByte(byte b) {
        return b & 0xff;
    }

    // ---- screens

    /** Removes every element of a list one by one (List.deleteAll is MIDP 2 only). */
    public static void clearList(List list) {
        for (int i = list.size(); --i >= 0;) list.delete(i);
    }

    /**
     * A new form with the title, items, commands and listener. The old form, if any, is emptied
     * first, so that the items it held can join the new one. Null items and commands are left out.
     */
    public static Form createForm(Form old, String title, Item[] items, Command[] commands, CommandListener listener) {
        for (int i = old == null ? 0 : old.size(); --i >= 0;) old.delete(i);
        Form form = new Form(title);
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null) form.append(items[i]);
        }
        for (int i = 0; i < commands.length; i++) {
            if (commands[i] != null) form.addCommand(commands[i]);
        }
        form.setCommandListener(listener);
        return form;
    }

    /** Whether field holds a whole number from min to max; if not and clear is set, the field is emptied. */
    public static boolean isNumberInRange(TextField field, int min, int max, boolean clear) {
        try {
            int v = Integer.parseInt(field.getString().trim());
            if (v >= min && v <= max) return true;
        } catch (NumberFormatException e) {
            // not a number
        }
        if (clear) field.setString("");
        return false;
    }

    // ---- images

    /** Tile (col, row) of an image cut into tiles w pixels wide and h high. */
    public static Image cropTile(Image image, int w, int col, int row, int h) {
        return Image.createImage(image, col * w, row * h, w, h, 0);
    }

    /** Piece index of a strip cut into count pieces of equal width. */
    public static Image sliceImage(Image strip, int count, int index) {
        return cropTile(strip, strip.getWidth() / count, index, 0, strip.getHeight());
    }

    /** The image shrunk by 2^shift in both directions (every 2^shift-th pixel). */
    public static Image scaleDown(Image image, int shift) {
        int width = image.getWidth(), w = width >> shift, h = image.getHeight() >> shift;
        int[] row = new int[width], out = new int[w * h];
        for (int y = 0; y < h; y++) {
            image.getRGB(row, 0, width, 0, y << shift, width, 1);
            for (int x = 0; x < w; x++) out[y * w + x] = row[x << shift];
        }
        return Image.createRGBImage(out, w, h, false);
    }

    /** An image of the same size showing the centre of the image enlarged by 2^shift. */
    public static Image scaleUp(Image image, int shift) {
        int w = image.getWidth(), h = image.getHeight(), round = (1 << shift) - 1;
        int sw = (w + round) >> shift, x0 = (w - sw) >> 1, y0 = (h - ((h + round) >> shift)) >> 1;
        int[] row = new int[sw], out = new int[w * h];
        for (int y = 0; y < h; y++) {
            image.getRGB(row, 0, sw, x0, y0 + (y >> shift), sw, 1);
            for (int x = 0; x < w; x++) out[y * w + x] = row[x >> shift];
        }
        return Image.createRGBImage(out, w, h, false);
    }
}
