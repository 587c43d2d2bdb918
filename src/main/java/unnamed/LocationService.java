/*
 * Creates a Sprint Location object and points it at the configured server host and port. Any
 * exception is logged and marks Sprint location as unavailable in the settings.
 */
package unnamed;

import com.sprintpcs.util.Location;

/**
 * Initializes the Sprint location API.
 */
public class LocationService 
{
	public LocationService() 
	{
		try 
		{
			Location loc = new Location();
            loc.setServerIPAddress(SettingsManager.sprintHost);
            loc.setServerIPPort(SettingsManager.sprintPort);
	    	
			Logger.debug("Sprint GPS API initialized");
		} 
		catch (Exception e) 
		{
			Logger.logException(e, false, "Error initializing Sprint API");
			SettingsManager.hasSprintLocation = false;
		}
	}
	
}
