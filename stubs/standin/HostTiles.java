// Part of the host stand-in (HostServer), standing in for the tile servers: reads each tile URL
// form the app builds (MapTile, TileSources, custom map types) back into tile x, y and standard
// zoom (0 = the whole world in one tile), and draws a 256x256 PNG that shows the source, the layer
// kind, x, y and zoom. Overlay layers get a transparent background and their text lower down.
package standin;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class HostTiles
{
    /** The PNG for a tile request, or null when the request is no tile form known here or lies off the map. */
    static byte[] tile(HostServer.Request r) throws IOException
    {
        String host = r.host, path = r.path, kind;
        String name = path.substring(path.lastIndexOf('/') + 1);
        int x, y, z;
        boolean overlay = false;
        if (host.endsWith(".yimg.com"))
        {
            // y counts upward from the equator; hx/tl and ae/ximg send z = 18 - app zoom (standard
            // zoom + 1), hw/tile sends app zoom + 1 (18 - standard zoom). t=h and t=p are overlays.
            int zz = number(r, "z");
            z = path.startsWith("/hw/") ? 18 - zz : zz - 1;
            x = number(r, "x");
            y = (1 << z >> 1) - 1 - number(r, "y");
            String t = r.param("t", "");
            overlay = t.equals("h") || t.equals("p");
            kind = path.startsWith("/ae/") ? "satellite" : overlay ? "overlay t=" + t : "map";
        }
        else if (host.endsWith(".virtualearth.net"))
        {
            // /tiles/{r|a|h}<quadkey>.png|.jpeg, or the traffic layer /Flow/t<quadkey>.png
            int[] xyz = quadkey(name.substring(1, name.indexOf('.')), "0123");
            x = xyz[0];
            y = xyz[1];
            z = xyz[2];
            overlay = host.contains(".traffic.");
            char c = name.charAt(0);
            kind = overlay ? "traffic" : c == 'a' ? "aerial" : c == 'h' ? "hybrid" : "road";
            if (r.params.containsKey("shading"))
            {
                kind += " shading=" + r.params.get("shading");
            }
        }
        else if (host.endsWith(".maplink3.com.br"))
        {
            // v=<quadkey>, possibly followed by "|t"
            int[] xyz = quadkey(r.params.get("v").replaceFirst("\\D.*", ""), "0123");
            x = xyz[0];
            y = xyz[1];
            z = xyz[2];
            kind = "map";
        }
        else if (host.endsWith(".ask.com"))
        {
            // /<layer>/<app zoom + 2>/<x - half>/<y - half>, half being half the tiles per side
            String[] part = path.split("/");
            z = 19 - Integer.parseInt(part[2]);
            x = Integer.parseInt(part[3]) + (1 << z >> 1);
            y = Integer.parseInt(part[4]) + (1 << z >> 1);
            overlay = part[1].equals("mapt");
            kind = part[1].equals("sat") ? "satellite" : part[1].equals("phy") ? "physical" : overlay ? "labels (mapt)" : "map";
        }
        else if (host.endsWith("openstreetmap.org") && name.endsWith(".png"))
        {
            // [/Tiles/tile]/<zoom>/<x>/<y>.png
            String[] part = path.substring(0, path.length() - 4).split("/");
            int n = part.length;
            z = Integer.parseInt(part[n - 3]);
            x = Integer.parseInt(part[n - 2]);
            y = Integer.parseInt(part[n - 1]);
            kind = host.startsWith("tah.") ? "tiles@home" : "mapnik";
        }
        else if (r.param("t", "").startsWith("t"))
        {
            // Custom map type whose URL holds "kh": t=t<quadkey of q, r, t, s>
            int[] xyz = quadkey(r.params.get("t").substring(1), "qrts");
            x = xyz[0];
            y = xyz[1];
            z = xyz[2];
            kind = "custom t=t";
        }
        else if (r.params.containsKey("x") && r.params.containsKey("y"))
        {
            // x=&y=&zoom=<app zoom>: custom map types, OpenAerialMap and the transit sites that
            // take the place of the map; mapstt (traffic) sends zoom=<standard zoom> and the
            // London Tube layer z=<standard zoom>, both drawn over the map.
            x = number(r, "x");
            y = number(r, "y");
            boolean traffic = path.equals("/mapstt");
            overlay = traffic || host.equals("tubejp.co.uk");
            z = r.params.containsKey("zoom") ? (traffic ? number(r, "zoom") : 17 - number(r, "zoom")) : number(r, "z");
            String last = path.replaceAll("/+$", "");
            last = last.substring(last.lastIndexOf('/') + 1);
            kind = traffic ? "traffic" : overlay ? "transit " + last : r.param("layer", r.param("map", last));
        }
        else
        {
            return null;
        }
        if (z < 0 || z > 30 || x < 0 || y < 0 || x >= 1L << z || y >= 1L << z)
        {
            return null;
        }
        return draw(host, kind, x, y, z, overlay, "png");
    }

    private static int number(HostServer.Request r, String name)
    {
        return Integer.parseInt(r.params.get(name).trim());
    }

    /** {x, y, zoom} of a quadkey, most significant digit first, digit = x bit + 2 * y bit. */
    private static int[] quadkey(String key, String digits)
    {
        int x = 0, y = 0;
        for (int i = 0; i < key.length(); i++)
        {
            int d = digits.indexOf(key.charAt(i));
            if (d < 0)
            {
                throw new IllegalArgumentException("Bad quadkey " + key);
            }
            x = x << 1 | d & 1;
            y = y << 1 | d >> 1;
        }
        return new int[] { x, y, key.length() };
    }

    /** A 256x256 picture showing source, kind, x, y and zoom, as "png" or "jpg". */
    static byte[] draw(String source, String kind, int x, int y, int z, boolean overlay, String format) throws IOException
    {
        BufferedImage img = new BufferedImage(256, 256, overlay ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        float hue = Math.floorMod((source.replaceFirst("^[a-z]+\\d", "") + kind).hashCode(), 360) / 360f;
        Color ink;
        if (overlay)
        {
            ink = Color.getHSBColor(hue, 0.9f, 0.75f);
            g.setColor(ink);
            g.drawRect(6, 6, 243, 243);
        }
        else
        {
            Color paper = Color.getHSBColor(hue, 0.2f, 0.97f);
            g.setColor(paper);
            g.fillRect(0, 0, 256, 256);
            g.setColor(paper.darker());
            for (int i = 32; i < 256; i += 32)
            {
                g.drawLine(i, 0, i, 255);
                g.drawLine(0, i, 255, i);
            }
            g.setColor(Color.DARK_GRAY);
            g.drawRect(0, 0, 255, 255);
            ink = Color.BLACK;
        }
        // Overlays take two lines in the lower half, each kind of layer its own band, so that
        // labels, transit and traffic over one map stay apart.
        String[] lines = overlay ? new String[] { source + "  " + kind, "x " + x + "   y " + y + "   zoom " + z }
            : new String[] { source, kind, "x " + x + "   y " + y, "zoom " + z };
        int top = !overlay ? 40 : kind.equals("traffic") ? 220 : kind.startsWith("transit") ? 180 : 140;
        for (int i = 0; i < lines.length; i++)
        {
            Font font = new Font(Font.SANS_SERIF, Font.BOLD, 15);
            FontMetrics m = g.getFontMetrics(font);
            if (m.stringWidth(lines[i]) > 240)
            {
                font = font.deriveFont(15f * 240 / m.stringWidth(lines[i]));
                m = g.getFontMetrics(font);
            }
            g.setFont(font);
            int left = (256 - m.stringWidth(lines[i])) / 2, base = top + i * 22;
            if (overlay)
            {
                // A white halo keeps overlay text readable over any map.
                g.setColor(Color.WHITE);
                for (int d = 0; d < 4; d++)
                {
                    g.drawString(lines[i], left + (d == 0 ? -1 : d == 1 ? 1 : 0), base + (d == 2 ? -1 : d == 3 ? 1 : 0));
                }
            }
            g.setColor(ink);
            g.drawString(lines[i], left, base);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }
}
