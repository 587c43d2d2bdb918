// Part of the host stand-in (HostServer), standing in for the Connect2Car fleet server
// (<base>/remote_login.php, remote_latest_status.php, remote_sendcommands_secure.php,
// remote_checkpending.php) and its c2c.php check. Logins and vehicles come from
// stubs/data/fleet.txt; a login sets a session cookie; a vehicle moves while its engine runs, and
// the commands sent pend for DELAY before they change its state.
package standin;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class HostFleet
{
    private static final long DELAY = 20000;
    /** The commands behind pending-function IDs 1 to 7 (lock, unlock, start, stop, flash, accessory and fuel cut-off). */
    private static final String[][] FUNCTIONS = { { "lock" }, { "unlock" }, { "start" }, { "stop" }, { "flash" },
        { "enable", "disable" }, { "enable", "disable" } };
    private static final String COMMANDS = " lock unlock start stop flash enable disable ";

    private static final class Vehicle
    {
        String id, owner;
        double lat, lon, altitude, heading, speed;
        int satellites, signal, battery;
        boolean engine, locked, disabled;
        long time = System.currentTimeMillis();
        /** Command to the time it is carried out. */
        Map<String, Long> pending = new LinkedHashMap<String, Long>();

        /** Moves the vehicle on by the time passed, then carries out the commands that are due. */
        void advance(long now)
        {
            // At the speed last reported, turning slowly; 1 degree of latitude is 69 miles.
            double hours = (now - time) / 3600000.0;
            double miles = speed * hours, rad = Math.toRadians(heading);
            lat += miles / 69 * Math.cos(rad);
            lon += miles / (69 * Math.cos(Math.toRadians(lat))) * Math.sin(rad);
            heading = (heading + (engine ? hours * 3600 / 2 : 0)) % 360;
            time = now;
            for (Iterator<Map.Entry<String, Long>> i = pending.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry<String, Long> e = i.next();
                if (e.getValue() <= now)
                {
                    switch (e.getKey())
                    {
                        case "lock": locked = true; break;
                        case "unlock": locked = false; break;
                        case "start": engine = !disabled; break;
                        case "stop": engine = false; break;
                        case "enable": disabled = false; break;
                        case "disable": disabled = true; engine = false; break;
                        default: break; // flash: the lights flash, nothing stays changed
                    }
                    i.remove();
                }
            }
            // About 25 mph while the engine runs.
            speed = engine ? 25 + 5 * Math.sin(now / 60000.0) : 0;
        }
    }

    private static Map<String, String> passwords;
    private static Map<String, Vehicle> vehicles;
    private static final Map<String, String> sessions = new HashMap<String, String>();

    static synchronized HostServer.Reply answer(HostServer.Request r, String file) throws IOException
    {
        if (vehicles == null)
        {
            load();
        }
        if (file.equals("c2c.php"))
        {
            // 0 when the user owns the unit on server 0 or 1, else a code saying what is wrong.
            String user = r.param("user", "");
            Vehicle v = vehicles.get(r.param("unit", ""));
            int code = !passwords.containsKey(user) ? 1 : v == null ? 2 : !v.owner.equals(user) ? 3
                : !r.param("server", "").matches("[01]") ? 4 : 0;
            return HostServer.text(200, Integer.toString(code));
        }
        if (file.equals("remote_login.php"))
        {
            String user = r.param("username", "");
            if (!r.param("password", "").equals(passwords.get(user)))
            {
                return HostServer.xml("<login>false</login>");
            }
            String sid = HostServer.newId();
            sessions.put(sid, user);
            HostServer.Reply reply = HostServer.xml("<login>true</login>");
            reply.headers = "Set-Cookie: c2csession=" + sid + "; path=/\r\n";
            return reply;
        }
        String user = sessions.get(r.cookie("c2csession"));
        if (user == null)
        {
            return HostServer.xml("<login>false</login>");
        }
        Vehicle v = vehicles.get(r.param(file.equals("remote_sendcommands_secure.php") ? "unit_id" : "unit", ""));
        if (v == null || !v.owner.equals(user))
        {
            return HostServer.xml("<login>true</login><unit_valid>false</unit_valid>");
        }
        long now = System.currentTimeMillis();
        v.advance(now);
        StringBuilder b = new StringBuilder("<login>true</login><unit_valid>true</unit_valid>");
        if (file.equals("remote_latest_status.php"))
        {
            b.append("<data_avail>true</data_avail>");
            field(b, "GPS_LAT", HostServer.fixed(v.lat));
            field(b, "GPS_LONG", HostServer.fixed(v.lon));
            // The cell tower is taken as the nearest point of a 0.01 degree grid.
            field(b, "GPS_T_LAT", String.format(Locale.ROOT, "%.2f", v.lat));
            field(b, "GPS_T_LONG", String.format(Locale.ROOT, "%.2f", v.lon));
            field(b, "ENGINE", v.disabled ? "DISABLED" : v.engine ? "ON" : "OFF");
            field(b, "GPS_VEL", String.format(Locale.ROOT, "%.1f", v.speed));
            field(b, "GPS_HEAD", Integer.toString((int) v.heading));
            field(b, "GPS_ALT", Integer.toString((int) v.altitude));
            field(b, "SATS", Integer.toString(v.satellites + (int) Math.round(2 * Math.sin(now / 90000.0))));
            field(b, "SIGNAL_STRENGTH", Integer.toString(Math.max(0, Math.min(5, v.signal + (int) Math.round(Math.sin(now / 45000.0))))));
            field(b, "BATTERY_STRENGTH", Integer.toString(v.battery));
            field(b, "ALARM", v.locked ? "ARMED" : "OFF");
        }
        else if (file.equals("remote_sendcommands_secure.php"))
        {
            // While earlier commands still pend, new ones are refused.
            if (!v.pending.isEmpty())
            {
                return HostServer.xml(b.append("<sent>false</sent><pend>true</pend>").toString());
            }
            // The cut-off first, so that enable and start sent together start the engine.
            for (int i : new int[] { 4, 1, 2, 3 })
            {
                String c = r.param("request" + i + "_state", "ignore");
                if (COMMANDS.contains(" " + c + " "))
                {
                    v.pending.put(c, now + DELAY);
                }
            }
            b.append("<sent>").append(!v.pending.isEmpty()).append("</sent>");
        }
        else if (file.equals("remote_checkpending.php"))
        {
            b.append("<data_avail>true</data_avail>");
            for (int id = 1; id <= FUNCTIONS.length; id++)
            {
                boolean pending = false;
                for (String c : FUNCTIONS[id - 1])
                {
                    pending |= v.pending.containsKey(c);
                }
                b.append("<FUNC><ID>").append(id).append("</ID><VALUE>").append(pending ? "TRUE" : "FALSE").append("</VALUE></FUNC>");
            }
        }
        else
        {
            return HostServer.notFound();
        }
        return HostServer.xml(b.toString());
    }

    private static void field(StringBuilder b, String name, String value)
    {
        b.append("<E><N>").append(name).append("</N><V>").append(value).append("</V></E>\n");
    }

    private static void load() throws IOException
    {
        passwords = new HashMap<String, String>();
        vehicles = new HashMap<String, Vehicle>();
        for (String line : HostServer.lines("fleet.txt"))
        {
            String[] f = line.split("\\|");
            if (f[0].equals("login"))
            {
                passwords.put(f[1], f[2]);
            }
            else if (f[0].equals("unit"))
            {
                Vehicle v = new Vehicle();
                v.id = f[1];
                v.owner = f[2];
                v.lat = Double.parseDouble(f[3]);
                v.lon = Double.parseDouble(f[4]);
                v.altitude = Double.parseDouble(f[5]);
                v.heading = Double.parseDouble(f[6]);
                v.satellites = Integer.parseInt(f[7]);
                v.signal = Integer.parseInt(f[8]);
                v.battery = Integer.parseInt(f[9]);
                v.engine = f[10].equals("on");
                v.locked = f[11].equals("locked");
                vehicles.put(v.id, v);
            }
        }
    }
}
