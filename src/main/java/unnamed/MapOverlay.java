package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * What MapCanvas draws over the map: the grid, the scale bar, the compass and, on touch screens,
 * buttons for zoom, the menu and the tracker, and arrows at the edges that pan while held.
 */
public final class MapOverlay
{
    /** Button texts: row 0 zoom in, zoom out and menu; row 1 the tracker button, empty when hidden. */
    public String[][] labels = {{" + ", " - ", " = "}, new String[0]};
    public int tickCount;
    private final MapCanvas map;
    private String scaleText = "";
    private int scaleLength;
    private static final int EDGE = 20;

    public MapOverlay(MapCanvas map)
    {
        this.map = map;
    }

    /**
     * Works out the scale bar for the view: the longest 1, 2 or 5 times a power of ten (metres or
     * feet) that fits a third of the screen.
     */
    public final void redraw()
    {
        TileCoords view = map.viewPoint;
        if (view == null)
        {
            return;
        }
        long perPixel = GeoMath.scaleInMeters(GeoPoint.fromTile(view).y, view.zoom);
        if (perPixel <= 0)
        {
            return;
        }
        long ground = perPixel * (SettingsManager.screenWidth / 3) / 1000000L;
        long nice = 1;
        while (nice * 10 <= ground)
        {
            nice *= 10;
        }
        nice *= ground >= nice * 5 ? 5 : ground >= nice * 2 ? 2 : 1;
        scaleLength = (int) (nice * 1000000L / perPixel);
        if (SettingsManager.metric)
        {
            scaleText = nice >= 1000 ? nice / 1000 + " km" : nice + " m";
        }
        else
        {
            scaleText = nice >= 5280 ? StringUtil2.formatFixed(nice * 10 / 5280, 1) + " mi" : nice + " ft";
        }
    }

    public final void draw(Graphics g, boolean footerLabelShown)
    {
        int width = SettingsManager.screenWidth;
        int height = SettingsManager.screenHeight;
        TileCoords view = map.viewPoint;
        if (view == null)
        {
            return;
        }
        if (SettingsManager.showGrid && SettingsManager.gridSize > 0)
        {
            // Grid lines stay on fixed world pixels, so they move with the map.
            g.setColor(0x808080);
            int size = SettingsManager.gridSize;
            for (int x = ((SettingsManager.centerX - view.tileX) % size + size) % size; x < width; x += size)
            {
                g.drawLine(x, 0, x, height);
            }
            for (int y = ((SettingsManager.centerY - view.tileY) % size + size) % size; y < height; y += size)
            {
                g.drawLine(0, y, width, y);
            }
        }
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        int bottom = height - (footerLabelShown ? font.getHeight() + 4 : 0) - (map.hasPointerEvents() ? EDGE : 0);
        if (SettingsManager.showScale && scaleLength > 0)
        {
            g.setColor(0);
            GeoMath.drawThickLine(g, 5, bottom - 5, 5 + scaleLength, bottom - 5);
            g.drawString(scaleText, 5, bottom - 8, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (SettingsManager.showCompass)
        {
            drawCompass(g, width - 18, 18);
        }
        if (map.hasPointerEvents())
        {
            drawButtons(g, font, width, height);
        }
        if (map.currentMenu != null)
        {
            drawMenu(g, font, map.currentMenu);
        }
    }

    /**
     * The open level of the on-screen menu, its selected entry highlighted.
     */
    private void drawMenu(Graphics g, Font font, Menu menu)
    {
        int lineHeight = font.getHeight();
        int width = 0;
        for (int i = 0; i < menu.count; i++)
        {
            width = Math.max(width, font.stringWidth(menu.items[i]));
        }
        int left = (SettingsManager.screenWidth - width) >> 1;
        int top = (SettingsManager.screenHeight - lineHeight * menu.count) >> 1;
        g.setColor(0xffffff);
        g.fillRect(left - 2, top - 2, width + 4, lineHeight * menu.count + 4);
        g.setColor(0);
        g.drawRect(left - 2, top - 2, width + 3, lineHeight * menu.count + 3);
        for (int i = 0; i < menu.count; i++)
        {
            if (i + 1 == menu.selected)
            {
                g.fillRect(left, top + i * lineHeight, width, lineHeight);
                g.setColor(0xffffff);
            }
            g.drawString(menu.items[i], left, top + i * lineHeight, Graphics.TOP | Graphics.LEFT);
            g.setColor(0);
        }
    }

    /**
     * A north arrow; while the GPS reports a course, a second needle shows the heading.
     */
    private void drawCompass(Graphics g, int x, int y)
    {
        GeoPoint centre = new GeoPoint(x, y);
        g.setColor(0xffffff);
        g.fillArc(x - 13, y - 13, 26, 26, 0, 360);
        g.setColor(0);
        g.drawArc(x - 13, y - 13, 26, 26, 0, 360);
        g.setColor(0xc00000);
        GeoMath.drawThickLine(g, x, y, x, y - 11);
        GpsMenu gps = map.mapController.gpsMenu;
        if (gps != null && gps.getActiveReceiverIndex() >= 0)
        {
            int course = gps.receivers[gps.getActiveReceiverIndex()].getCourse();
            if (course != -1000000000)
            {
                GeoPoint tip = GeoMath.rotatePoint(x, y - 11, centre, course);
                g.setColor(0x0000c0);
                GeoMath.drawThickLine(g, x, y, tip.x, tip.y);
            }
        }
    }

    private void drawButtons(Graphics g, Font font, int width, int height)
    {
        int top = height - EDGE;
        int x = 0;
        for (int row = 0; row < labels.length; row++)
        {
            for (int i = 0; i < labels[row].length; i++)
            {
                int w = font.stringWidth(labels[row][i]) + 4;
                g.setColor(0xffffff);
                g.fillRect(x, top, w, EDGE);
                g.setColor(0);
                g.drawRect(x, top, w - 1, EDGE - 1);
                g.drawString(labels[row][i], x + 2, top + 2, Graphics.TOP | Graphics.LEFT);
                x += w;
            }
        }
        // Pan arrows in the middle of the top, left and right edges; the bottom edge holds the
        // buttons.
        g.setColor(0);
        g.drawString("^", width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        g.drawString("<", 2, height >> 1, Graphics.BASELINE | Graphics.LEFT);
        g.drawString(">", width - 2, height >> 1, Graphics.BASELINE | Graphics.RIGHT);
    }

    /**
     * Takes a press on a button or a pan arrow and returns true; other presses are the map's.
     */
    public final boolean handlePointer(int x, int y)
    {
        if (!map.hasPointerEvents())
        {
            return false;
        }
        int width = SettingsManager.screenWidth;
        int height = SettingsManager.screenHeight;
        Menu menu = map.currentMenu;
        if (menu != null)
        {
            // A press on an entry chooses it; anywhere else closes the menu.
            int lineHeight = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
            int entry = (y - ((height - lineHeight * menu.count) >> 1)) / lineHeight;
            if (entry >= 0 && entry < menu.count)
            {
                map.selectItem(entry + 1);
            }
            else
            {
                map.toggleMenu();
            }
            return true;
        }
        if (y >= height - EDGE)
        {
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int left = 0;
            for (int row = 0; row < labels.length; row++)
            {
                for (int i = 0; i < labels[row].length; i++)
                {
                    left += font.stringWidth(labels[row][i]) + 4;
                    if (x < left)
                    {
                        press(row, i);
                        return true;
                    }
                }
            }
            return false;
        }
        boolean middleX = Math.abs(x - (width >> 1)) < EDGE;
        boolean middleY = Math.abs(y - (height >> 1)) < EDGE;
        if (middleX && y < EDGE)
        {
            map.loaderThread.setVelocity(0, -2);
        }
        else if (middleY && x < EDGE)
        {
            map.loaderThread.setVelocity(-2, 0);
        }
        else if (middleY && x >= width - EDGE)
        {
            map.loaderThread.setVelocity(2, 0);
        }
        else
        {
            return false;
        }
        return true;
    }

    /**
     * Zoom in, zoom out, the menu, or the tracker button (the same as key 9).
     */
    private void press(int row, int i)
    {
        if (row == 1)
        {
            map.keyPressed('9');
        }
        else if (i == 0)
        {
            map.autoScroller.stepDown();
        }
        else if (i == 1)
        {
            map.autoScroller.stepUp();
        }
        else
        {
            map.toggleMenu();
        }
    }
}
