/*
 * Shows a settings form with a two-option checkbox group, a log level field and a cache folder
 * field, under confirm, an optional browse command and back. On confirm it checks that the level
 * is between 1 and 7, writes the four values to SettingsManager, shows a progress screen and
 * schedules task 1. Browse hands the folder field to the file browser. getPlaces returns the
 * shared empty array, so this entry lists no places.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class OptionsScreen
extends PlaceListScreen
implements TrackingUrls
{
  private ChoiceGroup settingChoice;
  private TextField levelField;
  private TextField folderField;
  
  public final String getTitle()
  {
    return Messages.getMessage(416);
  }
  
  public final MapMarker[] getPlaces()
  {
    return PlaceListScreen.EMPTY_PLACES;
  }
  
  public final Image getIcon()
  {
    Image icon = MapMarker.getIcon(35);
    return icon;
  }
  
  public final void onSelect()
  {
    String optionLabel = Messages.getMessage(416);
    String[] optionLabels = { Messages.getMessage(59), Messages.getMessage(506) };
    // No icons: both option images are null.
    Image[] placedSymbols = new Image[2];
    // Type 2 is ChoiceGroup.MULTIPLE, so each option works as a checkbox. Index 0 mirrors
    // showCompass, index 1 cacheOnFile.
    settingChoice = new ChoiceGroup(optionLabel, 2, optionLabels, placedSymbols);
    ChoiceGroup choiceGroup = settingChoice;
    boolean f = SettingsManager.showCompass;
    int idx = 0;
    choiceGroup.setSelectedIndex(idx, f);
    choiceGroup.setSelectedIndex(1, SettingsManager.cacheOnFile);
    // The folder text is limited to 100 characters.
    folderField = new TextField(Messages.getMessage(507), SettingsManager.cacheDir, 100, TextField.ANY);
    String labelStr = Messages.getMessage(419);
    String valStr = Integer.toString(SettingsManager.logLevel);
    int maxSize = 2;
    // Constraint 2 is TextField.NUMERIC, and with a maximum length of 2 the field takes at most
    // two digits.
    levelField = new TextField(labelStr, valStr, maxSize, 2);
    String formTitle = Messages.getMessage(416);
    String formTitle3 = formTitle;
    Item[] items = { settingChoice, levelField, folderField };
    // Browse is offered only where a file browser exists.
    Command[] commands = { CommandSet.confirmCommand, appController.fileBrowser != null ? CommandSet.browseCommand : null, CommandSet.backCommand };
    resultForm = StringUtil2.createForm(resultForm, formTitle3, items, commands, this);
    appController.pushScreen(resultForm);
  }
  
  public final void commandAction(Command cmd, Displayable scr)
  {
    if (cmd == CommandSet.confirmCommand)
    {
      int min = 1;int max = 7;
      boolean clearInput = false;
      TextField input = levelField;
      // The check comes before every write, so an invalid level leaves all settings unchanged.
      if (!StringUtil2.isNumberInRange(input, min, max, clearInput))
      {
        String msgText = Messages.getMessage(478);
        appController.showError(msgText);
        return;
      }
      SettingsManager.showCompass = settingChoice.isSelected(0);
      // The card cache is opened with these at the next start.
      SettingsManager.cacheOnFile = settingChoice.isSelected(1);
      // Surrounding spaces are trimmed off before the folder is stored.
      SettingsManager.cacheDir = folderField.getString().trim();
      
      int level = Integer.parseInt(levelField.getString());
      SettingsManager.logLevel = level;
      
      String title = Messages.getMessage(141);
      String message = Messages.getMessage(142);
      boolean showProgressBar = true;
      appController.showProgress(title, message, showProgressBar);
      
      int actionId = 1;
      appController.scheduleTask(actionId);
    }
    else if (cmd == CommandSet.browseCommand)
    {
      // Mode 3 lists folders and takes the one that holds cache.conf.
      appController.fileBrowser.bindInput(folderField, 3, "cache.conf", null);
      // The browser is posted to taskRunner to run there rather than inside this command callback.
      SettingsManager.taskRunner.post(appController.fileBrowser);
    }
    else if (cmd == CommandSet.backCommand)
    {
      appController.goBack();
    }
  }
}
