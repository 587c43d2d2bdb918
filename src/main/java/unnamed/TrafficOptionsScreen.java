package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * Traffic options screen.
 */
public final class TrafficOptionsScreen
    extends PlaceListScreen implements TrackingUrls {
  /** Form checkbox. */
  private ChoiceGroup trafficBox;

  /** Traffic provider selection. */
  private ChoiceGroup providerChoice;

  // Overrides PlaceListScreen.getIcon()
  public Image getIcon() {
    return MapMarker.getIcon(20);
  }

  // Overrides PlaceListScreen.getPlaces()
  public MapMarker[] getPlaces() {
    // This screen lists no places.
    return EMPTY_PLACES;
  }

  // Overrides PlaceListScreen.getTitle()
  public String getTitle() {
    return Messages.getMessage(219);
  }

  // Overrides PlaceListScreen.onSelect()
  public void onSelect() {
    // Traffic on/off checkbox
    trafficBox = new ChoiceGroup(
        Messages.getMessage(219) + ':', Choice.MULTIPLE,
        new String[] { Messages.getMessage(59) }, null);

    // Traffic provider
    providerChoice = new ChoiceGroup(Messages.getMessage(220),
                                     Choice.EXCLUSIVE,
                                     new String[] {
                                       "Google Maps", "Traffic.com"
                                     }, null);
    // The only checkbox, index 0, mirrors trafficEnabled.
    trafficBox.setSelectedIndex(0, SettingsManager.trafficEnabled);
    // trafficProvider is used directly as an index, so it must be 0 or 1, in the order of the array
    // above.
    providerChoice.setSelectedIndex(SettingsManager.trafficProvider, true);

    // Build form with commands
    resultForm = StringUtil2.createForm(resultForm, Messages.getMessage(219),
                              new Item[] { trafficBox, providerChoice },
                              new Command[] {
                                CommandSet.confirmCommand, CommandSet.backCommand
                              },
                              this);

    // Add to display stack
    appController.pushScreen(resultForm);
  }

  // Overrides PlaceListScreen.commandAction(Command, Displayable)
  public void commandAction(Command command, Displayable displayable) {
    if (command == CommandSet.confirmCommand) {
      // Update settings
      SettingsManager.trafficEnabled = trafficBox.isSelected(0);
      // An exclusive group always has one selection, so the index maps straight back to
      // trafficProvider.
      SettingsManager.trafficProvider = providerChoice.getSelectedIndex();

      // Refresh map screen
      appController.mapScreen.reloadTiles();
      // The emptied view asks for its tiles again, now with or without the traffic layer.
      appController.mapScreen.stopDownloads();

      // Show please wait
      appController.showProgress(Messages.getMessage(141),
                             Messages.getMessage(142), true);
      // The progress dialog is shown before task 1 is queued.
      appController.scheduleTask(1);
    } else if (command == CommandSet.backCommand) {
      // Going back leaves the settings unchanged.
      appController.goBack();
    }
  }
}
