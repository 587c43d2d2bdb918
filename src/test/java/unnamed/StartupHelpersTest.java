/*
 * Exercises helpers through the program code that uses them: an NMEA reader and the language
 * loader for the text rules, the map's moveTo and cached position for the tile conversions, and
 * pointer presses on the map for the touch overlay. Two tests use the shared program from
 * TestPhone.start; the language test swaps the global texts and then restores them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Helpers seen through the code that calls them: the text rules of StringUtil2, GeoPoint's
 * conversions and the overlay's touch handling.
 */
public class StartupHelpersTest
{
    @Test
    public void textRulesServeTheNmeaAndLanguageReaders() throws Exception
    {
        // Empty fields are kept, so the RMC sentence keeps its field positions.
        GpsReceiver receiver = new TcpGpsConnection();
        receiver.parseSentence("$GPRMC,123519,A,4807.038,N,01131.000,W,022.4,084.4,230394,,,A*6A");
        // 4807.038 N is 48 + 7.038/60 = 48.1173 degrees, so 48117300 millionths; 01131.000 W is 11
        // + 31/60 = 11.516666..., negative for west, so -11516666.
        assertEquals(new GeoPoint(-11516666, 48117300), receiver.getCurrent());
        try
        {
            Messages.setLanguage("de_de", "3\n# comment\n1 = Eins\\nZwei\n3 =  Drei \n".getBytes("UTF-8"));
            assertEquals("Eins\nZwei", Messages.getMessage(1));
            assertEquals("Drei", Messages.getMessage(3));
            assertEquals("Places", Messages.getMessage(195));
        }
        finally
        {
            // The texts are global, so the default language is loaded again even when an assertion
            // fails, or later tests would see these texts.
            Messages.loadDefaultLanguage();
        }
    }

    @Test
    public void mapPositionsConvertToTilesAndBack() throws Exception
    {
        MainMidlet app = TestPhone.start();
        GeoPoint dam = new GeoPoint(4895168, 52370216);
        app.mapScreen.moveTo(new GeoPoint(dam.x, dam.y), true, false);
        TileCoords view = app.mapScreen.viewPoint;
        assertEquals(GeoPoint.toTile(dam, view.zoom, view.index), view);
        GeoPoint back = app.mapScreen.getCachedPosition();
        // The allowed error halves with each zoom step; at zoom 17 it is 360000000 >> 8 = 1406250.
        int tolerance = 360000000 >> (25 - view.zoom);
        assertTrue(back + " near " + dam, Math.abs(back.x - dam.x) <= tolerance && Math.abs(back.y - dam.y) <= tolerance);
        assertEquals("the conversions keep every digit of the shared pi", "3.141592653589793238", Decimal.PI.toString());
    }

    @Test
    public void overlayTakesTouchesOnItsButtonsAndMenu() throws Exception
    {
        MainMidlet app = TestPhone.start();
        // The map must be showing before it is touched, since an earlier test on the shared
        // program may have left another screen current.
        app.showMainScreen();
        TestPhone.awaitScreen(app.mapScreen);
        int zoom = app.mapScreen.viewPoint.zoom;
        app.mapScreen.pointerPressed(4, SettingsManager.screenHeight - 5);
        app.mapScreen.pointerReleased(4, SettingsManager.screenHeight - 5);
        assertTrue(app.mapScreen.autoScroller.isPending());
        assertEquals(zoom - 1, app.mapScreen.autoScroller.index);
        app.mapScreen.keyPressed('m');
        int middle = SettingsManager.screenHeight >> 1;
        app.mapScreen.pointerPressed(SettingsManager.screenWidth >> 1, middle + 1);
        app.mapScreen.pointerReleased(SettingsManager.screenWidth >> 1, middle + 1);
        assertNull(app.mapScreen.currentMenu);
        TestPhone.awaitScreen(PlaceListScreen.detailList);
        assertSame("the sixth of ten entries, in the middle, is GPS", PlaceListScreen.mainList, app.display.getCurrent());
        app.showMainScreen();
    }
}
