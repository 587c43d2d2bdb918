package unnamed;

/**
 * Start-up: readies the program (language, device capabilities, map types, screens and the
 * stored settings), then asks the MIDlet to show its map.
 */
public final class Startup
{
    public Startup(MapHost ui)
    {
        Messages.reset();
        SettingsManager.detectCapabilities();
        SettingsManager.downloader.listener = new ResponseHandler(Logger.midlet);
        SettingsManager.openRecordStore("");
        // The language comes first, so that commands and screens get its texts.
        SettingsManager.loadSettings(false);
        CommandSet.initCommands();
        PlaceListScreen.initScreens(Logger.midlet);
        SettingsManager.initStores();
        SettingsManager.loadSettingsRecords(false);
        SettingsManager.closeRecordStoreQuietly();
        ui.showMap();
    }
}
