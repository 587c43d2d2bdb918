package unnamed;

/**
 * Site index 0 to 7 selects the same entry in siteNames, urlPrefixes, tileBounds and enabled;
 * indexes 8 to 10 are extra sources.
 */
public final class TileSources implements TrackingUrls {
	public static final String[] siteNames = {
	"New York Subway",
			"London Tube",
			"Berlin Metro",
			"Berlin Tram",
			"DC Metro",
			"Boston T",
			"Philadelphia",
			"Chicago" };

	/**
	 * Eleven labels: 0 to 7 follow the sites, 8 to 10 the extra sources added by
	 * findActiveSources.
	 */
	private static String[] sourceLabels = { "onNYTurf", "TubeJP",
			"Uberbahn", "Uberbahn", "MetroMapr.com", "MetroMapr.com",
			"MetroMapr.com", "MetroMapr.com", "WikiMapia", "Fon", "Traffic.com" };

	private static final String[] urlPrefixes = {
		"http://www.onnyturf.com/subway/maps/subway/",
		"http://tubejp.co.uk/tjp/map.php",
		"http://www.uberbahn.com/tiles/metro.php",
		"http://www.uberbahn.com/tiles/tram.php",
		"http://metromapr.com/MapFiles.aspx?map=DCMetro",
		"http://metromapr.com/MapFiles.aspx?map=BostonT",
		"http://metromapr.com/MapFiles.aspx?map=Philadelphia",
		"http://metromapr.com/MapFiles.aspx?map=Chicago" };

	// {x0, y0, x1, y1, minZ, maxZ, desiredZ}
	// The tile x/y values are relative to the zoom level at desiredZ.
	public static final int tileBounds[][] = {
		{ 9634, 12294, 9684, 12339, 1, 5, 2 },	// NYC
		{ 8163, 5432, 8205, 5457, 1, 5, 3 },	// London
		{ 17571, 10709, 17639, 10781, 2, 4, 2 },// Berlin Metro
		{ 17571, 10709, 17639, 10781, 2, 4, 2 },// Berlin Tram
		{ 9347, 12505, 9392, 12553, 2, 6, 2 },	// DC Metro
		{ 9894, 12102, 9931, 12152, 2, 6, 2 },	// Boston
		{ 9472, 12357, 9624, 12485, 2, 6, 2 },	// Philly
		{ 8323, 12098, 8463, 12290, 2, 6, 2 }	// Chicago
		};

	public boolean[] enabled = { false, false, false, false, false, false,
			false, false };

	/**
	 * Gets the URL for a tile. x and y must be within the dimensions of the
	 * specified zoom level.
	 * @param x tile x
	 * @param y tile y
	 * @param zoom zoom level
	 * @param layerConfig not used
	 * @param source the source index to generate the URL for, negative for
	 * none; sources 8 and 9 give an empty URL, 10 gives the traffic overlay
	 */
	public static String buildTileUrl(int x, int y, int zoom,
			int layerConfig, int source) {
		if (source < 0)
			return null;

		StringBuffer b = new StringBuffer();

		switch (source) {
			case 8:
			case 9:
				// Sources 8 and 9 return an empty string, not null.
				break;
			case 10: {
				// Map types other than 0 and 1 also return an empty string.
				switch (SettingsManager.trafficProvider) {
					case 1: {
						// calculate the quadkey/URL for Bing traffic data
						b.append("http://t");
						// Picks host t0 or t1 by the parity of x + y.
						b.append((x + y) & 1);
						b.append(".traffic.virtualearth.net/Flow/t");
						// One quadkey digit per level, 17 - zoom digits, highest bit first; digit
						// = x bit + 2 * y bit. At zoom 15, x = 1, y = 2 gives "21".
						for (int i = 17 - zoom - 1; i >= 0; i--) {
							b.append(((x >> i) & 1) + (((y >> i) & 1) << 1));
						}
						b.append(".png");
						break;
					}
					case 0: {
						// Google Maps traffic data
						b.append("http://maps.google.com/mapstt");
						b.append("?zoom=");
						b.append(17 - zoom);
						b.append("&x=");
						b.append(x);
						b.append("&y=");
						b.append(y);
						break;
					}
				}
				break;
			}
			default: {
				// Not an extra source - get the site URL and parameters
				b.append(urlPrefixes[source]);
				// Use '&' when the prefix already carries a query string.
				b.append((urlPrefixes[source].indexOf('?') >= 0 ? '&' : '?'));
				b.append("x=");
				b.append(x);
				b.append("&y=");
				b.append(y);
				// Source 1 takes the level as 17 - zoom; the others take zoom unchanged.
				b.append((source == 1) ? "&z=" : "&zoom=");
				b.append((source == 1) ? 17 - zoom : zoom);
				break;
			}
		}

		return b.toString();
	}

	/**
	 * Gets the labels of the sources active at the given tile, without the
	 * traffic source.
	 */
	public final String[] getSiteNames(int x, int y, int zoom,
			int layerConfig) {
		int[] list = findActiveSources(x, y, zoom);
		String[] masterList = new String[list.length];
		int listPos = 0;

		for (int i = 0; i < list.length; i++) {
			if ((list[i] != 10)) {
				masterList[listPos++] = sourceLabels[list[i]];
			}
		}

		String[] finalList = new String[listPos];
		System.arraycopy(masterList, 0, finalList, 0, listPos);

		return finalList;
	}

	public final int[] findActiveSources(int x, int y, int zoom) {
		// Room for at most one site plus the three extras.
		int[] activeList = new int[11];
		int count = 0;
		boolean serviceFound = false;

		for (int i = 0; i < 8; i++) {
			if (enabled[i] && zoom >= tileBounds[i][4]
					&& zoom <= tileBounds[i][5]) {
				// Calculate the X/Y range for source's current zoom level - may
				// be less or more than needed for current desired zoom level.
				int zoomDiff = zoom - tileBounds[i][6];
				// For zoomDiff >= 0 only this outer test applies; for negative zoomDiff only the
				// inner one does.
				if (zoomDiff < 0
						|| ((x << zoomDiff >= tileBounds[i][0])
								&& (x < tileBounds[i][2] >> zoomDiff)
								&& (y << zoomDiff >= tileBounds[i][1]) && (y < tileBounds[i][3] >> zoomDiff))) {
					// Zoom below the desired zoom: scale the tile position
					// down before checking the bounds
					if (zoomDiff >= 0
							|| ((x >> -zoomDiff) >= tileBounds[i][0])
							&& ((x >> -zoomDiff) < tileBounds[i][2])
							&& ((y >> -zoomDiff) >= tileBounds[i][1])
							&& ((y >> -zoomDiff) < tileBounds[i][3])) {
						// Only the first matching source is used
						if (!serviceFound) {
							// Sites are checked in index order, so the lowest enabled matching
							// site wins.
							activeList[count++] = i;
							serviceFound = true;
						}
					}
				}
			}
		}

		// Add the extra sources if enabled
		if (SettingsManager.wikimapiaEnabled) {
			activeList[count++] = 8;
		}

		if (SettingsManager.fonEnabled) {
			activeList[count++] = 9;
		}

		if (SettingsManager.trafficEnabled) {
			activeList[count++] = 10;
		}

		// Copy the active source list to a truncated array
		int[] finalList = new int[count];
		System.arraycopy(activeList, 0, finalList, 0, count);

		return finalList;
	}

}
