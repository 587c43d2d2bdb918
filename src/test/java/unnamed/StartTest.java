/*
 * Checks the started program end to end: the default texts and map types, the centre tile
 * arriving, panning that leaves a place marker on its tile, and a menu entry that opens a screen.
 * TestPhone.start hands every test the same running program, so the view and the current screen
 * carry over between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The start: settings, language and map types load, the map shows tiles, the menu opens screens. */
public class StartTest
{
    @Test
    public void startShowsTheMapWithTilesOfTheDefaultType() throws Exception
    {
        MainMidlet app = TestPhone.start();
        assertEquals("Places", Messages.getMessage(195));
        assertEquals(23, SettingsManager.mapTypeCount);
        assertSame(app.mapScreen, app.display.getCurrent());
        MapTile tile = new MapTile(app.mapScreen.viewPoint.tileX, app.mapScreen.viewPoint.tileY, app.mapScreen.viewPoint.zoom, app.mapScreen.viewPoint.index);
        // Polls up to 100 times at 100 ms, about ten seconds, because the tile is fetched in the
        // background; a negative find means it is not yet in the buffer.
        for (int i = 0; i < 100 && app.mapScreen.tileBuffer.find(tile) < 0; i++)
        {
            Thread.sleep(100);
        }
        assertTrue("the centre tile was downloaded", app.mapScreen.tileBuffer.find(tile) >= 0);
    }

    @Test
    public void panningLeavesTheStartPositionMarkerOnItsPlace() throws Exception
    {
        MainMidlet app = TestPhone.start();
        MapMarker start = SettingsManager.placeListScreen.getFirstEntry();
        int placeX = start.screenPos.tileX;
        int x = app.mapScreen.viewPoint.tileX;
        app.mapScreen.keyPressed(app.mapScreen.getKeyCode(Canvas.RIGHT));
        assertEquals(x + 16, app.mapScreen.viewPoint.tileX);
        assertEquals("the marker stays on its place", placeX, start.screenPos.tileX);
    }

    @Test
    public void menuOpensTheScreenItNamesAndBackReturnsToTheMap() throws Exception
    {
        MainMidlet app = TestPhone.start();
        app.mapScreen.keyPressed('m');
        assertNotNull(app.mapScreen.currentMenu);
        app.mapScreen.keyPressed('2');
        // awaitScreen gives up silently after ten seconds, so the assertSame below is what reports
        // a screen that never came.
        TestPhone.awaitScreen(PlaceListScreen.detailList);
        assertSame(PlaceListScreen.detailList, app.display.getCurrent());
        assertEquals("Places", PlaceListScreen.detailList.getTitle());
        app.goBack();
        TestPhone.awaitScreen(app.mapScreen);
        assertSame(app.mapScreen, app.display.getCurrent());
    }
}
