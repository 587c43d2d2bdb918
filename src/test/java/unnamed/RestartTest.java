package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * Exit and the next start: what was left at exit is what the next start shows. The program is
 * left through its Exit and started again in this class's own JVM (the build runs each test class
 * in a new one).
 */
public class RestartTest
{
    @Test
    public void theNextStartOpensTheViewLeftAtExitWithoutFetchingItsTilesAgain() throws Exception
    {
        MainMidlet app = TestPhone.start();
        // OpenStreetMap (type 20) over Paris.
        app.mapScreen.moveTo(new GeoPoint(2294500, 48858400), 12, 20, true, false);
        MapTile[] shown = app.mapScreen.tileBuffer.getEntries();
        for (int i = 0; i < 100 && (shown.length == 0 || shown[shown.length - 1].data == null); i++)
        {
            Thread.sleep(100);
            shown = app.mapScreen.tileBuffer.getEntries();
        }
        TileCoords view = app.mapScreen.viewPoint.copy();
        int before = TestPhone.output().length();
        app = TestPhone.restart();
        assertEquals(12, app.mapScreen.viewPoint.zoom);
        assertEquals(20, app.mapScreen.viewPoint.index);
        assertTrue(Math.abs(view.tileX - app.mapScreen.viewPoint.tileX) <= 1 && Math.abs(view.tileY - app.mapScreen.viewPoint.tileY) <= 1);
        Thread.sleep(1500);
        String requests = TestPhone.output().substring(before);
        for (int i = 0; i < shown.length; i++)
        {
            String url = StringUtil2.split(shown[i].getKey(), '|')[0];
            assertTrue(url + " is not fetched again", requests.indexOf(url.substring(url.indexOf('/', 7))) < 0);
        }
    }

    @Test
    public void friendsLeftOnAreFetchedForTheViewByTheNextStart() throws Exception
    {
        MainMidlet app = TestPhone.start();
        SettingsManager.loginUser = "alice";
        SettingsManager.trackerId = "alice123";
        SettingsManager.trackingEnabled = true;
        SettingsManager.refreshInterval = 1;
        app.mapScreen.moveTo(new GeoPoint(-73975000, 40760000), 10, app.mapScreen.viewPoint.index, true, false);
        app = TestPhone.restart();
        FriendsScreen friends = SettingsManager.friendsScreen;
        for (int i = 0; i < 50 && friends.getPlaces().length == 0; i++)
        {
            Thread.sleep(100);
        }
        // bob and carol are alice's friends near the view, drawn on the map; alice's own point is
        // there too until the phone's GPS has a fix.
        MapMarker[] shown = friends.getPlaces();
        String names = "";
        for (int i = 0; i < shown.length; i++)
        {
            names += "|" + shown[i].label;
        }
        assertTrue(names, names.contains("|bob (") && names.contains("|carol ("));
        assertTrue(Arrays.asList(app.getLayerArray()).containsAll(Arrays.asList(shown)));
        int polls = TestPhone.count("m=location.get.");
        Thread.sleep(2500);
        assertTrue("fetched again at the stored interval", TestPhone.count("m=location.get.") >= polls + 2);
    }
}
