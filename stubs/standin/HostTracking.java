// Part of the host stand-in (HostServer), standing in for the gmap-track tracking API
// (api?v=1.05&m=login|location.set|friend.list|location.get.friends|location.get.fp). Users, their
// tracker ids (the password the app sends as tid), start positions and friendships come from
// stubs/data/tracking.txt; sessions and uploaded positions are kept while the server runs.
package standin;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

final class HostTracking
{
    private static final class User
    {
        String name, tid, fullName, email;
        boolean open;
        double lat, lon, speed, heading, altitude;
        long time = System.currentTimeMillis();
        Set<String> friends = new TreeSet<String>();
    }

    private static Map<String, User> users;
    private static final Map<String, User> sessions = new HashMap<String, User>();

    static synchronized HostServer.Reply answer(HostServer.Request r) throws IOException
    {
        if (users == null)
        {
            load();
        }
        String m = r.params.get("m");
        if (m.equals("login"))
        {
            String name = r.param("user", "").toLowerCase(), tid = r.param("tid", "");
            User u = users.get(name);
            // With no user name the tracker id alone names the user.
            for (User o : users.values())
            {
                if (name.length() == 0 && o.tid.equals(tid))
                {
                    u = o;
                }
            }
            if (u == null || !u.tid.equals(tid))
            {
                return result(true, "Wrong user name or tracker id");
            }
            String sid = HostServer.newId();
            sessions.put(sid, u);
            return result(false, sid);
        }
        User u = sessions.get(r.param("sid", ""));
        if (u == null)
        {
            return result(true, "Invalid session id, please log in");
        }
        if (m.equals("location.set"))
        {
            u.lat = Double.parseDouble(r.params.get("lat"));
            u.lon = Double.parseDouble(r.params.get("lon"));
            u.speed = Double.parseDouble(r.param("spd", "0"));
            u.heading = Double.parseDouble(r.param("hd", "0"));
            u.altitude = Double.parseDouble(r.param("alt", "0"));
            u.time = System.currentTimeMillis();
            return result(false, "Position of " + u.name + " stored");
        }
        if (m.equals("friend.list"))
        {
            StringBuilder b = new StringBuilder("<gmaptrack><users totalCount=\"" + u.friends.size() + "\">");
            for (String f : u.friends)
            {
                User o = users.get(f);
                b.append("<user username=\"").append(escape(o.name)).append("\" fullname=\"").append(escape(o.fullName))
                    .append("\" email=\"").append(escape(o.email)).append("\"/>");
            }
            return HostServer.xml(b.append("</users></gmaptrack>").toString());
        }
        if (m.equals("location.get.friends") || m.equals("location.get.fp"))
        {
            return points(r, u, m.endsWith(".fp"));
        }
        return result(true, "Unknown method " + m);
    }

    /**
     * The users inside BBOX: the caller and the caller's friends, or (.fp) the public users up to
     * limit; the user named by add= is added wherever it is, if the caller may see it.
     */
    private static HostServer.Reply points(HostServer.Request r, User u, boolean publicUsers)
    {
        double[] box = HostServer.bbox(r.params.get("BBOX"));
        int limit = Integer.parseInt(r.param("limit", "1000"));
        List<User> found = new ArrayList<User>();
        for (User o : users.values())
        {
            boolean visible = publicUsers ? o.open : o == u || u.friends.contains(o.name);
            if (visible && found.size() < limit && HostServer.inside(box, o.lon, o.lat))
            {
                found.add(o);
            }
        }
        User added = users.get(r.param("add", "").toLowerCase());
        if (added != null && !found.contains(added) && (added == u || added.open || u.friends.contains(added.name)))
        {
            found.add(added);
        }
        StringBuilder b = new StringBuilder("<gmaptrack><points totalCount=\"" + found.size() + "\">");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        for (User o : found)
        {
            long seconds = (System.currentTimeMillis() - o.time) / 1000;
            String ago = seconds < 120 ? seconds + " s" : seconds < 7200 ? seconds / 60 + " min" : seconds / 3600 + " h";
            b.append(String.format(Locale.ROOT,
                "<point user=\"%s\" lat=\"%.6f\" lon=\"%.6f\" spd=\"%.1f km/h\" hd=\"%.0f&#176;\" alt=\"%.0f m\" tm=\"%s\" ago=\"%s\"/>",
                escape(o.name), o.lat, o.lon, o.speed, o.heading, o.altitude, format.format(new Date(o.time)), ago));
        }
        return HostServer.xml(b.append("</points></gmaptrack>").toString());
    }

    /** The reply the app reads for login and location.set: isError inside the element, the text after it. */
    private static HostServer.Reply result(boolean error, String text)
    {
        return HostServer.xml("<gmaptrack><result isError=\"" + (error ? "yes" : "no") + "\"/><text>" + escape(text)
            + "</text></gmaptrack>");
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static void load() throws IOException
    {
        users = new LinkedHashMap<String, User>();
        for (String line : HostServer.lines("tracking.txt"))
        {
            String[] f = line.split("\\|");
            if (f[0].equals("user"))
            {
                User u = new User();
                u.name = f[1].toLowerCase();
                u.tid = f[2];
                u.fullName = f[3];
                u.email = f[4];
                u.lat = Double.parseDouble(f[5]);
                u.lon = Double.parseDouble(f[6]);
                u.open = f[7].equals("public");
                users.put(u.name, u);
            }
            else if (f[0].equals("friends"))
            {
                users.get(f[1]).friends.add(f[2]);
                users.get(f[2]).friends.add(f[1]);
            }
        }
    }
}
