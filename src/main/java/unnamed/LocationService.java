package unnamed;

import com.sprintpcs.util.Location;

/**
 * Initializes the Sprint location API.
 */
public class LocationService 
{
	public LocationService() 
	{
		// Only the server address and port are set; the Location instance is not kept. Any failure
		// turns sprintEnabled off.
		try 
		{
			Location loc = new Location();
            loc.setServerIPAddress(SettingsManager.serverIp);
            loc.setServerIPPort(SettingsManager.serverPort);
	    	
			Logger.debug("Sprint GPS API initialized");
		} 
		catch (Exception e) 
		{
			Logger.logException(e, false, "Error initializing Sprint API");
			SettingsManager.sprintEnabled = false;
		}
	}
	
}
