/*
 * Place-list screen for the fon hotspot layer, which SettingsManager.fonEnabled switches on and
 * off. It acts as a DataSink: getKey builds a query for the area around the view center, setData
 * parses the reply into at most 25 markers and reloads the map layers, and close passes an error
 * text to the parent. Confirming the settings form with the layer on queues the screen on
 * SettingsManager.downloader; with it off, the markers are cleared at once.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class HotspotsScreen extends PlaceListScreen implements TrackingUrls, DataSink {

  private ChoiceGroup fonChoice;

  public HotspotsScreen() {
    // The loading flag mirrors the setting from construction on, and commandAction keeps it in
    // step after each change.
    loading = SettingsManager.fonEnabled;
    init(Messages.getMessage(221));
  }

  public final String getTitle() {
    return Messages.getMessage(409);
  }

  public final Image getIcon()   {return MapMarker.getIcon(17);}

  public final String getKey() {
    try {
      // The corners sit centerX and centerY from the view center on each side, one less on the far
      // side, so the box spans the screen. The y sign is flipped: left-top takes +centerY - 1 and
      // right-bottom takes -centerY.
      TileCoords center = appController.mapScreen.viewPoint;
      TileCoords leftTop = new TileCoords(center.tileX - SettingsManager.centerX, center.tileY + SettingsManager.centerY - 1,
        center.zoom, center.index);
      TileCoords rightBottom = new TileCoords(center.tileX + SettingsManager.centerX - 1, center.tileY - SettingsManager.centerY,
        center.zoom, center.index);
      GeoPoint start = GeoPoint.fromTile(leftTop);
      GeoPoint end = GeoPoint.fromTile(rightBottom);

      // Each corner coordinate is written with StringUtil2.formatFixed to 6 places, and the limit
      // of 25 matches the 25 slots that setData fills.
      StringBuffer url = new StringBuffer("http://www.mapviewer.example/fon/fon.php?out=csv");
      url.append("&bbox=");
      url.append(StringUtil2.formatFixed(start.x, 6));
      url.append(',');
      url.append(StringUtil2.formatFixed(start.y, 6));
      url.append(',');
      url.append(StringUtil2.formatFixed(end.x, 6));
      url.append(',');
      url.append(StringUtil2.formatFixed(end.y, 6));
      url.append("&limit=");
      url.append(25);
      return url.toString();
    } catch (Exception e) {}
    return null;
  }

  /**
   * Only the first byte array of the reply is read. Each line after the header is x,y,"name", e.g.
   * 12.5,41.9,"Cafe". x is parsed up to the first comma, leaving 41.9,"Cafe"; y is parsed up to
   * the next comma; the name runs from two characters after that comma to one before the end,
   * giving Cafe. Parsing stops at the first line that has no comma or is too short for the name
   * cut, and the places read so far are kept.
   */
  public final void setData(byte[][] downloadData) {
    MapMarker[] tempPlaces = new MapMarker[25];
    int placeCount = 0;

    // Parse downloaded data to Places
    String data = StringUtil2.bytesToString(downloadData[0]);
    String[] items;
    String line;
    items = StringUtil2.split(data, '\n');
    // A reply with no line after the header leaves the layer with the shared empty array.
    if (items.length > 1) {
      int index, coordX, coordY;
      // Line 0 is the header: i runs from 1 to 25 at most, giving at most 25 places, which fits the
      // 25-slot array.
      int max = Math.min(items.length, 26);
      for (int i = 1; i < max; i++) {
        line = items[i];
        if ((index = line.indexOf(',')) < 0) {break;}
        coordX = StringUtil2.parseFixed(line.substring(0, index), 6);
        line = line.substring(index + 1);
        if ((index = line.indexOf(',')) < 0) {break;}
        coordY = StringUtil2.parseFixed(line.substring(0, index), 6);
        try { // Name is quoted: skip the comma and opening quote, drop the closing one
          String placeName = line.substring(index + 2, line.length() - 1);
          tempPlaces[placeCount++] = new LabelItem(coordX, coordY, placeName);
        } catch (Exception e) {break;}
      }
      // Copying into an array of exact length means places never holds null slots.
      places = new MapMarker[placeCount];
      System.arraycopy(tempPlaces, 0, places, 0, placeCount);
    } else {
      places = EMPTY_PLACES;
    }

    // In both branches the layers are reloaded only after places has been replaced.
    appController.reloadLayers(true, false);
  }

  /**
   * Passes a fixed error text to the parent's loadPlaces, with null strings and false for the
   * other arguments.
   */
  public final void close() {
    super.loadPlaces("Error retrieving FON places.", (String) null, (String) null, false);
  }

  /**
   * The checkbox is rebuilt on each call and ticked from the current setting.
   * StringUtil2.createForm receives the previous resultForm, OK and Back commands, and this screen
   * as listener. commandAction reads fonChoice, so this method must run first.
   */
  public final void onSelect() {
    fonChoice = new ChoiceGroup(Messages.getMessage(409) + ':', Choice.MULTIPLE,
      new String[] {Messages.getMessage(59)}, null);
    fonChoice.setSelectedIndex(0, SettingsManager.fonEnabled);
    resultForm = StringUtil2.createForm(resultForm, Messages.getMessage(409),
      new Item[] {fonChoice}, new Command[] {CommandSet.confirmCommand, CommandSet.backCommand}, this);
    appController.pushScreen(resultForm);
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == CommandSet.confirmCommand) { // OK
      // The setting and the loading flag change together. The enabled path queues the screen for
      // download, while the disabled path clears the markers immediately.
      SettingsManager.fonEnabled = fonChoice.isSelected(0);
      loading = SettingsManager.fonEnabled;
      if (SettingsManager.fonEnabled) {
        SettingsManager.downloader.enqueue(this);
      } else {
        places = EMPTY_PLACES;
        appController.reloadLayers(true, false);
      }

      // Both paths then show the progress screen and schedule task 1.
      appController.showProgress(Messages.getMessage(141), Messages.getMessage(142), true);
      appController.scheduleTask(1);
    } else if (c == CommandSet.backCommand) { // Back
      appController.goBack();
    }
  }
}
