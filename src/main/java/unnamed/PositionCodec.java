package unnamed;

/**
 * Utility class for position and NAC encoding/decoding.
 */
public class PositionCodec {

	public String username;
	public String fullname;
	public String email;

	public PositionCodec(FriendsScreen obj, String s) {
		// Extract the user fields from the given text.
		username = StringUtil2.extractBetween(s, "username=", "\"");
		fullname = StringUtil2.extractBetween(s, "fullname=", "\"");
		email = StringUtil2.extractBetween(s, "email=", "\"");
	}

	public PositionCodec() {
	}

	private static String normalize(String nac) {
		// Upper-casing lets lower-case input pass the symbol checks.
		return StringUtil2.replace(nac.trim().toUpperCase(), "  ", " ");
	}

	/** Test validity of a NAC string for correctness. */
	public static boolean isValidNac(String nac) {
		nac = normalize(nac);

		int len = nac.length();
		String err = null;

		// The two parts must be separated by exactly one space.
		int index;
		// The space needs at least one character on each side. In "AB C" (length 4) it may sit at
		// index 1 or 2.
		if ((index = nac.indexOf(' ')) <= 0 || index > len - 2) {
			err = "Invalid position for space";
		} else if (nac.indexOf(' ', index + 1) >= 0) {
			err = "Invalid position for space";
		} else {
			// Check the length and position of range separator hyphens. Both
			// parts must have prefixes of equal length.
			String[] parts = {nac.substring(0, index), nac.substring(index + 1)};
			int[] partLen = new int[2];
			for (int i = 0; i < 2; i++) {
				partLen[i] = parts[i].length();
				// A range part is prefix, hyphen and suffix, with one hyphen, a prefix of 1 to 7
				// symbols and a non-empty suffix no longer than the prefix. Only the prefix length
				// counts toward partLen.
				if ((index = parts[i].indexOf('-')) >= 0) {
					String nac1 = parts[i].substring(0, index);
					String nac2 = parts[i].substring(index + 1);
					if (nac2.indexOf('-') >= 0) {
						err = "Invalid position for hyphens";
						break;
					}

					int len1 = nac1.length();
					int len2 = nac2.length();
					partLen[i] = len1;

					if (len1 <= 0 || len1 > 7) {
						err = "Invalid NAC code length";
						break;
					} else if (len1 < len2 || len2 <= 0) {
						err = "Invalid position for hyphens";
						break;
					}
				} else {
					if (partLen[i] <= 0 || partLen[i] > 7) {
						err = "Invalid NAC code length";
						break;
					}
				}
			}

			// For example, "HB-C 9Q" passes this check, but "HB 9QS" does not.
			if (err == null && partLen[0] != partLen[1]) {
				err = "Invalid NAC code length";
			}

			if (err == null) {
				// Test for invalid characters.
				byte[] nacData = StringUtil2.toBytes(nac);
				for (int i = 0; i < len; i++) {
					// Hyphen and space are in the allowed set; their placement was checked above.
					if ("0123456789BCDFGHJKLMNPQRSTVWXZ- ".indexOf(nacData[i]) < 0) {
						err = "Illegal character: " + (char) nacData[i];
						break;
					}
				}
			}
		}

		return err == null;
	}

	// The first 30 symbols are the NAC digits; hyphen and space are separators.
	private static final String nacSymbols = "0123456789BCDFGHJKLMNPQRSTVWXZ- ";

	private static String encodeCoordinate(int coord, int len, boolean lat) {
		// Base-30 conversion of a coordinate already shifted to the ranges
		// (0,+360) and (0,+180) for longitude and latitude, respectively.
		long c = coord * 30L;
		// coord must lie in [0, n) so every digit stays below 30. encodePosition clips to that
		// range.
		long n = lat ? 180000000 : 360000000;
		int base = 30;

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			int digit = (int) (c / n);
			c = (c % n) * base;
			sb.append(nacSymbols.charAt(digit));
		}
		return sb.toString();
	}

	private static int decodeCoordinate(String nac, boolean lat, int place, boolean start) {
		try {
			// Do some simple input data sanity checking.
			byte[] nacData = StringUtil2.toBytes(nac);
			int len = nacData.length;
			if (len <= 0 || len > 7) {
				throw new Exception("Invalid NAC length");
			}

			long value = 0;
			long base = 1;
			int nacBase = 30;

			// Accumulate coordinate digits in NAC string and convert it to a
			// single decimal value.
			for (int i = 0; i < len; i++) {
				int digit;
				value = (value * nacBase) +
						((digit = nacSymbols.indexOf(nacData[i])) >= 0 && digit < nacBase ? digit : (nacBase - 1));
				if (digit < 0 || digit >= nacBase) {
					throw new Exception("Illegal character: " + (char) nacData[i]);
				}
				base *= nacBase;
			}

			// Place 1 selects the upper end of the cell, place 2 its centre.
			if (place == 1) {
				value++;
			} else if (place == 2) {
				base <<= 1;
				value = (value << 1) + 1;
			}

			// Scale the result to microdegrees, rounding up for the start of a range. Range and
			// base are both halved first, so that seven symbols stay within a long.
			long n;
			base >>= 1;
			int coord = (int) ((value *= (n = lat ? 90000000 : 180000000)) / base);
			// A lower edge that falls between microdegrees is rounded up so it stays inside the
			// cell. Other values truncate.
			if (start && (value % base) != 0) {
				coord++;
			}
			return coord;

		} catch (Throwable e) {
			// Checked exceptions reach callers unchecked.
			throw rethrow(e);
		}
	}


	/** Encode a latitude/longitude coordinate pair as a NAC position string, five digits each. */
	public static String encodePosition(GeoPoint point) {
		return encodePosition(point, 5);
	}

	/** Encode a latitude/longitude coordinate pair as a NAC position string. */
	public static String encodePosition(GeoPoint point, int format) {
		// Clip to valid range in case someone manages to scroll off.
		int lon = point.x + 180000000;
		int lat = point.y + 90000000;

		if (lon < 0) {
			lon = 0;
		}
		if (lon >= 360000000) {
			lon = 360000000 - 1;
		}
		if (lat < 0) {
			lat = 0;
		}
		if (lat >= 180000000) {
			lat = 180000000 - 1;
		}

		// Longitude comes first, then latitude, each with format digits.
		return encodeCoordinate(lon, format, false) + ' ' +
				encodeCoordinate(lat, format, true);
	}

	/**
	 * Convert a NAC position string to a GeoPoint coordinate pair. The NAC
	 * position string can be either a position or a range of positions.
	 */
	public static GeoPoint parsePosition(String nac) {

		nac = normalize(nac);

		if (nac.indexOf('-') >= 0) {
			// Handle the case where the NAC position contains ranges.
			return parseRange(nac).center();
		}

		// Handle the simple case first, where the NAC position doesn't
		// contain any range data.
		String[] parts = StringUtil2.split(nac, ' ');
		// The first part is decoded as longitude (lat flag false), and GeoPoint takes longitude
		// first. Both parts use place 2, the cell centre.
		int lon = decodeCoordinate(parts[0], false, 2, false);
		int lat = decodeCoordinate(parts[1], true, 2, false);
		return new GeoPoint(lon - 180000000, lat - 90000000);
	}

	/**
	 * Convert a NAC position string to the bounding box it covers. The NAC
	 * position string can be either a position or a range of positions.
	 */
	public static BoundingBox parseRange(String nac) {
		try {
			nac = normalize(nac);

			BoundingBox bb;
			String[] parts = StringUtil2.split(nac, ' ');
			int lon1;
			int lon2;
			int lat1;
			int lat2;

			// The first part is decoded as longitude and the second as latitude.
			// In a range, the suffix after the hyphen replaces the last digits
			// of the prefix to give the end of the range.
			int index;
			if ((index = parts[0].indexOf('-')) < 0) {
				// Without a hyphen the part covers a single cell.
				lon1 = decodeCoordinate(parts[0], false, 0, true);
				lon2 = decodeCoordinate(parts[0], false, 1, false);
			} else {
				String part1 = parts[0].substring(0, index);
				lon1 = decodeCoordinate(part1, false, 0, true);

				String part2 = parts[0].substring(index + 1);
				int len = part1.length();
				int len2 = part2.length();
				if (len2 > len) {
					throw new Exception("Invalid range in NAC");
				}

				// The suffix replaces the prefix's last digits, so "HB-C" ends at "HC" and "HB3-4"
				// ends at "HB4".
				lon2 = decodeCoordinate(part1.substring(0, len - len2) + part2, false,
						1, false);
			}

			if ((index = parts[1].indexOf('-')) < 0) {
				lat1 = decodeCoordinate(parts[1], true, 0, true);
				lat2 = decodeCoordinate(parts[1], true, 1, false);
			} else {
				String part1 = parts[1].substring(0, index);
				lat1 = decodeCoordinate(part1, true, 0, true);

				String part2 = parts[1].substring(index + 1);
				int len = part1.length();
				int len2 = part2.length();
				if (len2 > len) {
					throw new Exception("Invalid range in NAC");
				}

				lat2 = decodeCoordinate(part1.substring(0, len - len2) + part2, true,
						1, false);
			}

			bb = new BoundingBox(lon1 - 180000000, lat1 - 90000000,
					lon2 - 180000000, lat2 - 90000000);

			return bb;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Produce the shortest NAC string covering the area between the given
	 * upper-left and lower-right coordinates.
	 */
	public static String encodeRange(BoundingBox bb, int format) {
		bb.normalize();

		// Encode both corners of the bounding box with five digits.
		format = 5;
		String ulCoord = encodePosition(new GeoPoint(bb.left, bb.top), format);
		String lrCoord = encodePosition(new GeoPoint(bb.right, bb.bottom), format);

		// Split lat/lon in two parts so we can process latitude and longitude
		// separately.
		String[][] parts = {StringUtil2.split(ulCoord, ' '),
				StringUtil2.split(lrCoord, ' ')};
		int numParts = parts.length;

		// Find the resolution at which both corners share their leading digits
		// in all parts, starting from the highest resolution.
		int resolution = format;
		int i = 0;
		for (; i < numParts; i++) {
			byte[] coord1 = StringUtil2.toBytes(parts[0][i]);
			byte[] coord2 = StringUtil2.toBytes(parts[1][i]);
			int digit = 0;
			for (digit = 0; digit < resolution; digit++) {
				if (coord1[digit] != coord2[digit]) {
					break;
				}
			}

			// Reduce the resolution to one digit past the shared prefix.
			if (digit < resolution - 1) {
				resolution = digit + 1;
			}
		}

		// Generate a single coordinate with the lowest resolution that
		// contains the enclosing area.
		StringBuffer nac = new StringBuffer();

		for (i = 0; i < numParts; i++) {
			byte[] coord1 = StringUtil2.toBytes(parts[0][i]);
			byte[] coord2 = StringUtil2.toBytes(parts[1][i]);

			int digit;
			for (digit = 0; digit < resolution; digit++) {
				if (coord1[digit] != coord2[digit]) {
					break;
				}
			}

			// A part that differs within resolution is written as the upper-left prefix through
			// the differing digit, a hyphen, and the lower-right digit at that position. "HB3" and
			// "HB4" give "HB3-4", which parseRange reads back as HB3 to HB4.
			if (digit < resolution) {
				nac.append(parts[0][i].substring(0, digit + 1));
				nac.append('-');
				nac.append(parts[1][i].substring(digit, digit + 1));
			} else {
				// The corners agree through resolution, so the shared prefix alone covers both.
				nac.append(parts[0][i].substring(0, resolution));
			}
			if (i == 0) {
				nac.append(' ');
			}
		}
		return nac.toString();
	}

	/** Rethrow any throwable without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so any throwable passes through unchecked.
		// Returning RuntimeException lets callers write "throw rethrow(e)" to end the method.
		throw (T) thrown;
	}
}
