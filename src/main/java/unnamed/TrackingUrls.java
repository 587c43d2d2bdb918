/*
 * Two tracking endpoint URLs shared by every implementing class.
 */
package unnamed;

public interface TrackingUrls
{
	static final String[] trackingUrls = 
	{
		"http://www.fleetsite.example/web/tracking",
		"http://www.fleetsite-test.example/web/tracking"
	};
}
