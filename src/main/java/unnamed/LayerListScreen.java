/*
 * Place-list screen that contributes no markers and instead offers a form for choosing which tile
 * layers are enabled and, optionally, an area to jump to. The layer checkboxes read and write
 * SettingsManager.tileSources.enabled in place. The area list holds the first eight site names
 * after a leading entry that leaves the position unchanged. Confirming may move the map, then
 * drops the visible tiles, stops downloads and schedules task 1 behind a progress screen.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public final class LayerListScreen extends PlaceListScreen implements TrackingUrls {

  private ChoiceGroup layerChoice, zoomChoice;

  public final Image getIcon() {return MapMarker.getIcon(21);}

  public final MapMarker[] getPlaces() {
    return EMPTY_PLACES;
  }

  public final String getTitle() {
    return Messages.getMessage(218);
  }

  public final void onSelect() {
    layerChoice = new ChoiceGroup(Messages.getMessage(216), Choice.MULTIPLE, TileSources.siteNames, null);

    // A popup choice needs MIDP 2, so older devices get an exclusive list instead.
    zoomChoice = new ChoiceGroup(Messages.getMessage(217), SettingsManager.hasMidp2 ? Choice.POPUP : Choice.EXCLUSIVE);
    zoomChoice.append(Messages.getMessage(151), null);
    for (int i = 0; i < 8; i++) {
      zoomChoice.append(TileSources.siteNames[i], null);
    }
    // Index 0 is selected by default, so confirming without touching this list does not move the
    // map.
    zoomChoice.setSelectedIndex(0, true);

    // setSelectedFlags needs the enabled array to hold exactly one flag per site name.
    layerChoice.setSelectedFlags(SettingsManager.tileSources.enabled);
    resultForm = StringUtil2.createForm(resultForm, Messages.getMessage(218),
      new Item[] {layerChoice, zoomChoice}, new Command[] {CommandSet.confirmCommand, CommandSet.backCommand}, this);
    appController.pushScreen(resultForm);
  }

  public final void commandAction(Command c, Displayable d) {
    if (c == CommandSet.confirmCommand) { // OK
      // getSelectedFlags writes the checkbox states straight into the shared enabled array.
      layerChoice.getSelectedFlags(SettingsManager.tileSources.enabled);

      int selected;
      if ((selected = zoomChoice.getSelectedIndex()) > 0) { // Move to area
        // Area index i maps to tileBounds[i - 1]. Entries 0 and 2 are summed, so a shift of 7
        // rather than 8 gives their midpoint times 256, doubled once more for each step that entry
        // 6 exceeds entry 5. Example: edges 10 and 12 with equal entries 5 and 6 give shift 7, and
        // (10 + 12) << 7 = 2816 = 11 * 256.
        int shift = 7 + TileSources.tileBounds[selected - 1][6] - TileSources.tileBounds[selected - 1][5];
        GeoPoint point = GeoPoint.fromTile(new TileCoords(
          (TileSources.tileBounds[selected - 1][0] + TileSources.tileBounds[selected - 1][2]) << shift,
          (TileSources.tileBounds[selected - 1][1] + TileSources.tileBounds[selected - 1][3]) << shift,
          TileSources.tileBounds[selected - 1][5], appController.mapScreen.viewPoint.index));
        // The map moves to that point at zoom tileBounds[i - 1][5] and keeps the current source
        // index.
        appController.mapScreen.moveTo(point, TileSources.tileBounds[selected - 1][5],
          appController.mapScreen.viewPoint.index, true, true);
      }

      // Pending downloads are stopped before the progress screen and task 1 take over; the tiles
      // in view are dropped first so they come again with the new layers.
      appController.mapScreen.reloadTiles();
      appController.mapScreen.stopDownloads();
      appController.showProgress(Messages.getMessage(141), Messages.getMessage(142), true);
      appController.scheduleTask(1);
    } else if (c == CommandSet.backCommand) { // Back
      appController.goBack();
    }
  }
}
