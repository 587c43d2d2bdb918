/*
 * Tests map browsing on the app's MapCanvas. Key presses, taps and drags change viewPoint's tile
 * position, and zooming goes through autoScroller, whose scaled preview must end before
 * viewPoint.zoom changes. Other tests cover rotation and full screen sizes, marker drawing and
 * tapping, the tile buffer with the memory cache, and the offline cache read from the emulator's
 * memory card. Before each test the app is started, any pending zoom is awaited, and the map is
 * moved to one fixed point at zoom 10 with map type 0, so every test starts from the same view.
 * Tests that change SettingsManager or the requester's cache set them back in finally.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * Map browsing and the tile caches: panning, zooming, map types, rotation, full screen, the
 * overlay's buttons, markers, the memory cache and the offline cache on the memory card.
 */
public class MapBrowsingTest
{
    private MainMidlet app;
    private MapCanvas map;

    @Before
    public void start() throws Exception
    {
        app = TestPhone.start();
        map = app.mapScreen;
        app.showMainScreen();
        TestPhone.awaitScreen(map);
        // Lets a zoom still running from start-up end, so it does not change the zoom during the
        // test.
        awaitZoom();
        map.navMode = 0;
        // Same point, zoom 10 and map type 0 for every test.
        map.moveTo(new GeoPoint(-98350000, 39500000), 10, 0, true, false);
    }

    /**
     * Polls for up to 60 × 50 ms while the zoom preview is pending.
     */
    private void awaitZoom() throws InterruptedException
    {
        for (int i = 0; i < 60 && map.autoScroller.isPending(); i++)
        {
            Thread.sleep(50);
        }
    }

    /**
     * offsetY is private, so it is read by reflection to check how far the view really scrolled.
     */
    private int offsetY() throws Exception
    {
        Field field = MapCanvas.class.getDeclaredField("offsetY");
        field.setAccessible(true);
        return field.getInt(map);
    }

    @Test
    public void arrowKeysDigitsAndDragPanTheMapAndTheNorthEdgeStopsIt() throws Exception
    {
        int x = map.viewPoint.tileX;
        int y = map.viewPoint.tileY;
        map.keyPressed(map.getKeyCode(Canvas.RIGHT));
        // One arrow press moves 16 pixels.
        assertEquals(x + 16, map.viewPoint.tileX);
        // '5' switches the digits to moving in eight directions; '1' is up and left.
        map.keyPressed('5');
        // '1' moves up and left by 16, so x + 16 - 16 = x and y - 16, as checked below; the second
        // '5' switches the digits back.
        map.keyPressed('1');
        map.keyPressed('5');
        assertEquals(x, map.viewPoint.tileX);
        assertEquals(y - 16, map.viewPoint.tileY);
        // A drag from (100, 100) to (60, 70) moves the view 40 right and 30 down: tileX becomes x
        // + 40 and tileY becomes y - 16 + 30 = y + 14.
        map.pointerPressed(100, 100);
        map.pointerDragged(60, 70);
        map.pointerReleased(60, 70);
        assertEquals(x + 40, map.viewPoint.tileX);
        assertEquals(y + 14, map.viewPoint.tileY);
        // Past the north edge the view stops at it, and the scroll counts only the real move.
        int before = offsetY();
        y = map.viewPoint.tileY;
        // Asks for 500 pixels past the top, so tileY stops at 0 and offsetY changes by only -y.
        map.moveView(0, -y - 500);
        assertEquals(0, map.viewPoint.tileY);
        assertEquals(before - y, offsetY());
    }

    @Test
    public void zoomKeysOverlayButtonAndDoubleTapZoomAfterThePreview() throws Exception
    {
        int zoom = map.viewPoint.zoom;
        // '#' asks for zoom - 1, the same step the double tap below makes, and shows the preview
        // first.
        map.keyPressed('#');
        assertTrue("the scaled preview is shown", map.autoScroller.isPending());
        assertEquals(zoom - 1, map.autoScroller.index);
        awaitZoom();
        assertEquals(zoom - 1, map.viewPoint.zoom);
        // The overlay's '-' button, in its bottom row after '+'.
        int minus = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(" + ") + 6;
        map.pointerPressed(minus, SettingsManager.screenHeight - 5);
        map.pointerReleased(minus, SettingsManager.screenHeight - 5);
        assertEquals(zoom, map.autoScroller.index);
        awaitZoom();
        assertEquals(zoom, map.viewPoint.zoom);
        // A double tap centres the tapped point and zooms in one step. A tap looks for markers
        // where the last paint put them.
        map.paint(Image.createImage(SettingsManager.screenWidth, SettingsManager.screenHeight).getGraphics());
        int x = map.viewPoint.tileX;
        int y = map.viewPoint.tileY;
        // Two taps one pixel apart count as a double tap; the second point is centred, so tileX
        // becomes x + 131 - centerX.
        map.pointerPressed(130, 150);
        map.pointerReleased(130, 150);
        map.pointerPressed(131, 151);
        map.pointerReleased(131, 151);
        assertEquals(x + 131 - SettingsManager.centerX, map.viewPoint.tileX);
        assertEquals(y + 151 - SettingsManager.centerY, map.viewPoint.tileY);
        assertEquals(zoom - 1, map.autoScroller.index);
        awaitZoom();
        assertEquals(zoom - 1, map.viewPoint.zoom);
    }

    @Test
    public void keysForNextMapTypeRotationAndFullScreen() throws Exception
    {
        // '0' moves to the next enabled map type, after which the type is set back to 0.
        map.keyPressed('0');
        int index = map.viewPoint.index;
        assertTrue("the next enabled map type", index > 0 && SettingsManager.mapTypeEnabled[index]);
        map.setMapType(0);
        // One '7' turns the screen a quarter turn, so width and height swap.
        map.keyPressed('7');
        assertEquals(1, SettingsManager.rotation);
        assertEquals(map.getHeight(), SettingsManager.screenWidth);
        assertEquals(map.getWidth(), SettingsManager.screenHeight);
        // Three more presses make four quarter turns, back to rotation 0.
        for (int i = 0; i < 3; i++)
        {
            map.keyPressed('7');
        }
        assertEquals(0, SettingsManager.rotation);
        boolean full = SettingsManager.fullScreen;
        int height = map.getHeight();
        // '8' toggles full screen and changes the height; a second press restores the old height.
        map.keyPressed('8');
        assertEquals(!full, SettingsManager.fullScreen);
        assertTrue(map.getHeight() != height);
        assertEquals(map.getHeight(), SettingsManager.screenHeight);
        map.keyPressed('8');
        assertEquals(height, SettingsManager.screenHeight);
    }

    @Test
    public void markerIsDrawnAtItsPositionAndATapOnItOpensIt() throws Exception
    {
        MapMarker start = SettingsManager.placeListScreen.getFirstEntry();
        // Centring on the marker's point puts its anchor at the screen centre.
        map.moveTo(start.point, 10, 0, true, false);
        Image screen = Image.createImage(SettingsManager.screenWidth, SettingsManager.screenHeight);
        map.paint(screen.getGraphics());
        // Subtracting the anchor and adding half the icon size gives the icon's middle pixel on
        // screen.
        int x = SettingsManager.centerX - start.anchorX + start.markerWidth / 2;
        int y = SettingsManager.centerY - start.anchorY + start.markerHeight / 2;
        int[] drawn = new int[1];
        int[] icon = new int[1];
        screen.getRGB(drawn, 0, 1, x, y, 1, 1);
        start.markerImage.getRGB(icon, 0, 1, start.markerWidth / 2, start.markerHeight / 2, 1, 1);
        // The painted pixel must match the icon's middle pixel.
        assertEquals(icon[0], drawn[0]);
        // Tapping the icon opens its details, and goBack leaves them again.
        map.pointerPressed(x, y);
        map.pointerReleased(x, y);
        TestPhone.awaitScreen(MapMarker.detailForm);
        assertSame(MapMarker.detailForm, app.display.getCurrent());
        app.goBack();
    }

    @Test
    public void tilesSeenBeforeComeFromTheMemoryCache() throws Exception
    {
        MapTile tile = new MapTile(map.viewPoint.tileX, map.viewPoint.tileY, map.viewPoint.zoom, 0);
        // Polls up to 10 s for the centre tile to be downloaded into the buffer.
        for (int i = 0; i < 100 && map.tileBuffer.find(tile) < 0; i++)
        {
            Thread.sleep(100);
        }
        assertTrue("the centre tile was downloaded", map.tileBuffer.find(tile) >= 0);
        // Marks where the log ends, so only downloads after this point are searched.
        int before = TestPhone.output().length();
        // Moves far enough that the first tile leaves the screen slots, as the assertion below
        // checks.
        map.moveView(2048, 0);
        MapTile away = new MapTile(map.viewPoint.tileX, map.viewPoint.tileY, map.viewPoint.zoom, 0);
        for (int i = 0; i < 100 && map.tileBuffer.find(away) < 0; i++)
        {
            Thread.sleep(100);
        }
        assertTrue("the old view left the screen slots", map.tileBuffer.find(tile) < 0);
        // Moves back and gives any download time to show up in the log.
        map.moveView(-2048, 0);
        Thread.sleep(1500);
        String log = TestPhone.output().substring(before);
        String url = StringUtil2.split(tile.getKey(), '|')[0];
        assertTrue(log, log.indexOf(url.substring(url.indexOf('/', 7))) < 0);
    }

    @Test
    public void offlineCacheTilesAreReadFromTheMemoryCardWithoutTheNetwork() throws Exception
    {
        // Builds the cache folder under the emulator's file system, seen by the app as
        // e/MapBrowsingTest.
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/e/MapBrowsingTest");
        new File(dir, "OfflineStreet_7").mkdirs();
        byte[] png = StringUtil2.readBytes(getClass().getResourceAsStream("/res/images/tile-na.png"));
        // The configuration the disk cache reads, with one tile per file.
        write(new File(dir, "cache.conf"), "version=3\ntiles_per_file=1\nhash_size=1\n".getBytes());
        write(new File(dir, "OfflineStreet_7/29_48.mgm"), png);
        String cacheDir = SettingsManager.cacheDir;
        DiskCache before = map.tileRequester.cache;
        SettingsManager.cacheOnFile = true;
        SettingsManager.cacheDir = "e/MapBrowsingTest";
        try
        {
            // Built only after cacheOnFile and cacheDir are set, so the new cache reads this
            // folder's cache.conf.
            map.tileRequester.cache = new MathUtil(app.fileBrowser).diskCache;
            assertTrue("cache.conf was read", !map.tileRequester.cache.disabled);
            // Tile coordinates are shifted by 8, matching the 256-pixel steps between tiles used
            // elsewhere in this file.
            MapTile offline = fetch(new MapTile(29 << 8, 48 << 8, 10, 15));
            assertTrue(Arrays.equals(png, offline.data[0]));
            // A type the card does not hold comes from the network, with every layer of it.
            SettingsManager.trafficEnabled = true;
            MapTile online = fetch(new MapTile(29 << 8, 48 << 8, 10, 20));
            // With traffic on, the network tile carries two layers, and the second one is filled.
            assertEquals(2, online.data.length);
            assertNotNull(online.data[1]);
        }
        finally
        {
            SettingsManager.trafficEnabled = false;
            SettingsManager.cacheOnFile = false;
            SettingsManager.cacheDir = cacheDir;
            map.tileRequester.cache = before;
            // Files are removed before their folders, since File.delete removes only empty
            // folders.
            new File(dir, "OfflineStreet_7/29_48.mgm").delete();
            new File(dir, "OfflineStreet_7").delete();
            new File(dir, "cache.conf").delete();
            dir.delete();
        }
    }

    /**
     * Queues the tile and polls up to 10 s for its data.
     */
    private MapTile fetch(MapTile tile) throws InterruptedException
    {
        map.tileRequester.enqueue(tile);
        for (int i = 0; i < 100 && tile.data == null; i++)
        {
            Thread.sleep(100);
        }
        assertNotNull("the tile arrived", tile.data);
        return tile;
    }

    private static void write(File file, byte[] data) throws Exception
    {
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }

    @Test(timeout = 5000)
    public void memoryCacheDropsTheOldestAndTakesAnEntryLargerThanItsBudget()
    {
        // A memory cache with a budget of 250 and no backing store.
        EntryCache cache = new EntryCache(null, 250);
        MapTile first = new MapTile(0, 0, 10, 0);
        MapTile second = new MapTile(256, 0, 10, 0);
        MapTile third = new MapTile(512, 0, 10, 0);
        cache.put(first);
        cache.put(second);
        cache.put(third);
        // After three puts the oldest entry, first, is gone and the newest is kept.
        assertEquals(null, cache.lookup(first));
        assertSame(third, cache.lookup(third));
        MapTile large = new MapTile(768, 0, 10, 0);
        // 1000 bytes, larger than the whole budget of 250.
        large.data = new byte[][] {new byte[1000]};
        cache.put(large);
        // The oversized entry is still stored, and making room for it drops second, the oldest
        // entry left.
        assertSame(large, cache.lookup(large));
        assertEquals(null, cache.lookup(second));
    }
}
