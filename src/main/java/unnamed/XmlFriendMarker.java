package unnamed;

import javax.microedition.lcdui.Item;

/**
 * MapMarker for a friend's position, parsed from the tracking server's XML.
 */
public final class XmlFriendMarker extends MapMarker {
  /** Friend name. */
  private String name;

  /** How long ago the position was reported. */
  private String ago;

  /** Speed. */
  private int speed;

  /** Heading. */
  private int heading;

  /** Altitude. */
  private int altitude;

  /** Time. */
  private String time;

  /**
   * Constructor, takes friend's location field from XML.
   *
   * @param  name  friend's name
   * @param  xml   XML to parse
   */
  public XmlFriendMarker(String name, String xml) {
    super(8, name, 32);
    this.name = name;
    // Array order sets the order in which the info items are shown.
    super.infoItems =
        new Item[] {
      userItem, updatedItem, latItem, lngItem, speedItem, courseItem, altitudeItem, nacItem, distanceItem, headingItem};

    // Extract position information
    String str = StringUtil2.extractBetween(xml, "lat=", "\"");
    // Coordinates are parsed as fixed point with six decimals, the same scale the uploads use.
    int lat = StringUtil2.parseFixed(str, 6);
    str = StringUtil2.extractBetween(xml, "lon=", "\"");
    int lng = StringUtil2.parseFixed(str, 6);

    // Store point
    point = new GeoPoint(lng, lat);

    // Extract speed
    str = StringUtil2.extractBetween(xml, "spd=", "\"");
    // Only the text before the first space is parsed.
    int idx = str.indexOf(' ');
    if (idx >= 0) {
      str = str.substring(0, idx);
    }
    speed = StringUtil2.parseFixed(str, 3);

    // Extract heading
    str = StringUtil2.extractBetween(xml, "hd=", "\"");
    // Anything from the first '&' onward is dropped before parsing.
    idx = str.indexOf('&');
    if (idx >= 0) {
      str = str.substring(0, idx);
    }
    heading = StringUtil2.parseFixed(str, 3);

    // Extract altitude
    str = StringUtil2.extractBetween(xml, "alt=", "\"");
    idx = str.indexOf(' ');
    if (idx >= 0) {
      str = str.substring(0, idx);
    }
    altitude = StringUtil2.parseFixed(str, 3);

    // Extract time and how long ago
    time = StringUtil2.extractBetween(xml, "tm=", "\"");
    ago = StringUtil2.extractBetween(xml, "ago=", "\"");

    // Set label text
    wrapLabel(name + " (" + ago + ")");
  }

  // Overrides MapMarker.refreshItems()
  public void refreshItems() {
    // The base refresh runs first, so these extra items are filled after it.
    super.refreshItems();
    userItem.setText(name);
    speedItem.setText(StringUtil2.formatSpeed(speed));
    courseItem.setText(StringUtil2.formatHeading(heading));
    altitudeItem.setText(StringUtil2.formatAltitude(altitude));
    updatedItem.setText(ago + " (" + time + ")");
    updateDistance();
  }
}
