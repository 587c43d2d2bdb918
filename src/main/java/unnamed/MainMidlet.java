package unnamed;

import java.util.Stack;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The program's controller. It builds the screens, keeps the screen history, answers the
 * on-screen menu and the commands of its own screens, and starts and stops the background
 * services.
 */
public final class MainMidlet implements CommandListener, Runnable
{
    public final MIDlet midlet;
    public final Display display;
    public final MapCanvas mapScreen;
    public GpsMenu gpsMenu;
    public RemoteControlForm carRemote;
    public FileBrowser fileBrowser;
    public ListPicker contactPicker;
    public final Stack screenStack = new Stack();
    public boolean needsReload;
    public boolean needsRebuild;
    public boolean suppressRepaint;
    private PlaceListScreen[] layers;
    private HotspotsScreen hotspots;
    private OptionsScreen options;
    private MapMarker[] layerArray = PlaceListScreen.EMPTY_PLACES;
    private List layerList;
    private List sourceList;
    private String[] sourceTypes;
    private List languageList;
    private Form accountForm;
    private TextField userField;
    private TextField passwordField;
    private Form helpForm;
    private ItemForm dialog;
    private BluetoothDeviceScreen bluetoothScreen;
    private Startable smsReceiver;
    private Timer timer;
    private boolean started;
    private Displayable shown;
    // Set by showProgress when its screen should give way to the map once the task has run.
    private boolean progressToMap;

    public MainMidlet(MIDlet midlet)
    {
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        Logger.init(this);
        mapScreen = new MapCanvas(this);
    }

    /**
     * Builds the screens and services on the first call, once the settings are loaded, and draws
     * the map. Later calls resume the MIDlet and change nothing.
     */
    public final void startApp()
    {
        if (started)
        {
            return;
        }
        started = true;
        if (SettingsManager.hasFileApi)
        {
            fileBrowser = new Jsr75FileBrowser();
        }
        else if (SettingsManager.hasMotoFile)
        {
            fileBrowser = new MotorolaFileBrowser();
        }
        else if (SettingsManager.hasSiemensFile)
        {
            fileBrowser = new SiemensFileBrowser();
        }
        if (fileBrowser != null)
        {
            fileBrowser.setup(this);
        }
        contactPicker = new ListPicker();
        contactPicker.setMidlet(this);
        carRemote = new RemoteControlForm();
        gpsMenu = new GpsMenu();
        hotspots = new HotspotsScreen();
        options = new OptionsScreen();
        layers = new PlaceListScreen[] {SettingsManager.placeListScreen, SettingsManager.routeStore, SettingsManager.kmlScreen,
            hotspots, SettingsManager.friendsScreen, carRemote, new LayerListScreen(), new TrafficOptionsScreen(), options, gpsMenu};
        layerList = new List(Messages.getMessage(99), Choice.IMPLICIT);
        layerList.addCommand(CommandSet.selectCommand);
        layerList.addCommand(CommandSet.cancelCommand);
        layerList.setCommandListener(this);
        gpsMenu.setActiveReceiver(SettingsManager.getTrackerType(SettingsManager.trackerType));
        mapScreen.addCommand(CommandSet.exitCommand);
        mapScreen.updateFullScreenCommand();
        mapScreen.initMap();
        SettingsManager.friendsScreen.refreshMenu();
        timer = new Timer();
        timer.schedule(new RepaintTask(this), 1000, 1000);
        timer.schedule(new BacklightTask(this), 0, 5000);
    }

    /**
     * Pausing stops the tile downloads under way; moving the map requests them again.
     */
    public final void finishLoading()
    {
        mapScreen.stopDownloads();
    }

    /**
     * Stops the services and saves the settings in both record stores.
     */
    public final void cleanUp() throws MIDletStateChangeException
    {
        if (timer != null)
        {
            timer.cancel();
        }
        if (smsReceiver != null)
        {
            smsReceiver.setListening(false);
            smsReceiver.run();
        }
        if (gpsMenu != null)
        {
            gpsMenu.setActiveReceiver(-1);
            gpsMenu.tracker.stopTracking();
        }
        PlaceListScreen.stopAllThreads();
        mapScreen.stopThreads();
        SettingsManager.shutdownThreads();
        // The view becomes the start entry and its tiles go into the main store, so that the next
        // start shows them at once.
        SettingsManager.placeListScreen.useEntryAsStart(0);
        SettingsManager.visibleTiles = mapScreen.tileBuffer.getEntries();
        SettingsManager.deleteRecordStore("");
        SettingsManager.deleteRecordStore("BK");
    }

    /**
     * Leaves the program; with save set the settings are saved first.
     */
    public final void exit(boolean save)
    {
        if (save)
        {
            scheduleTask(2);
        }
        else
        {
            midlet.notifyDestroyed();
        }
    }

    public final void startSmsReceiver()
    {
        if (SettingsManager.hasWireless && smsReceiver == null)
        {
            smsReceiver = new SmsLocationReceiver();
            smsReceiver.setListening(true);
            smsReceiver.registerAutoStart();
            new Thread(smsReceiver).start();
        }
    }

    // Screen history ----------

    /**
     * Remembers the current screen and shows next; with null the current screen is only
     * remembered.
     */
    public final void pushScreen(Displayable next)
    {
        Displayable current = currentScreen();
        if (current != null && current != next && !(current instanceof Alert))
        {
            screenStack.push(current);
        }
        if (next != null)
        {
            shown = next;
            display.setCurrent(next);
        }
    }

    /**
     * Shows next with back leading to returnScreen.
     */
    public final void pushScreen(Displayable returnScreen, Displayable next)
    {
        screenStack.push(returnScreen);
        shown = next;
        display.setCurrent(next);
    }

    public final void goBack()
    {
        shown = previousScreen();
        display.setCurrent(shown);
    }

    /**
     * The screen on show. While a soft-key command chosen from MicroEmulator's own command menu
     * runs, the display still reports that menu, a List titled "Menu" the program never shows; the
     * screen under it is the one the program showed last.
     */
    private Displayable currentScreen()
    {
        Displayable current = display.getCurrent();
        if (current instanceof List && "Menu".equals(current.getTitle()) && current != shown)
        {
            return shown;
        }
        shown = current;
        return current;
    }

    private Displayable previousScreen()
    {
        Displayable current = currentScreen();
        while (!screenStack.empty())
        {
            Displayable previous = (Displayable) screenStack.pop();
            if (previous != current)
            {
                return previous;
            }
        }
        return mapScreen;
    }

    public final void showMainScreen()
    {
        screenStack.removeAllElements();
        shown = mapScreen;
        display.setCurrent(mapScreen);
    }

    // Messages and dialogs ----------

    public final void showAlert(String title, String text, boolean thenMap)
    {
        showAlert(title, text, thenMap, 0);
    }

    /**
     * Shows an alert for timeout milliseconds, or until dismissed when 0, then the map when
     * thenMap is set, else the screen under it.
     */
    public final void showAlert(String title, String text, boolean thenMap, int timeout)
    {
        Displayable next = currentScreen();
        if (thenMap || next == null || next instanceof Alert)
        {
            screenStack.removeAllElements();
            next = mapScreen;
        }
        showAlert(title, text, thenMap ? AlertType.INFO : AlertType.ERROR, timeout, next);
    }

    private void showAlert(String title, String text, AlertType type, int timeout, Displayable next)
    {
        final Alert alert = new Alert(title, text, null, type);
        alert.setTimeout(timeout > 0 ? timeout : Alert.FOREVER);
        final Displayable after = next;
        shown = next;
        // MicroEmulator's setCurrent(alert, next) does not hide the screen under the alert, whose
        // focused text field would keep every key; showing next first hides that screen.
        display.setCurrent(after);
        // Shown after the screen changes already asked for, so that none of them hides the alert.
        display.callSerially(new Runnable()
        {
            public void run()
            {
                display.setCurrent(alert, after);
            }
        });
    }

    public final void showError(String text)
    {
        showAlert(Messages.getMessage(130), text, false);
    }

    /**
     * Shows a notice, then next, or the previous screen when next is null.
     */
    public final void showMessage(String title, String text, Displayable next)
    {
        showAlert(title, text, AlertType.INFO, 0, next != null ? next : previousScreen());
    }

    /**
     * Asks a yes/no question; yes carries out dialog id (see openDialog), no goes back.
     */
    public final void showMessage(int id, String title, String text)
    {
        dialog = new ItemForm(title);
        dialog.listener = this;
        dialog.selectedIndex = id;
        dialog.firstItem.setText(text);
        pushScreen(dialog.form);
    }

    /**
     * Carries out dialog 1, saving the place being edited, or 2, deleting the chosen place.
     */
    public final void openDialog(int id)
    {
        if (id == 1)
        {
            SettingsManager.placeListScreen.saveEntry();
        }
        else if (id == 2)
        {
            SettingsManager.placeListScreen.deleteEntry();
        }
    }

    /**
     * Shows a wait screen; with thenMap it gives way to the map once the next task has run.
     */
    public final void showProgress(String title, String text, boolean thenMap)
    {
        progressToMap = thenMap;
        PlaceListScreen.showMessage(this, title, text);
    }

    /**
     * Runs task action (see ActionTask) on the user interface thread.
     */
    public final void scheduleTask(int action)
    {
        ActionTask task = new ActionTask(this);
        task.action = action;
        display.callSerially(task);
        display.callSerially(this);
    }

    /**
     * Runs after each scheduled task and closes a finished wait screen.
     */
    public final void run()
    {
        if (progressToMap && display.getCurrent() == PlaceListScreen.messageForm)
        {
            showMainScreen();
        }
        progressToMap = false;
    }

    public final void loadFailed()
    {
        showMessage(Messages.getMessage(79), Messages.getMessage(504), null);
    }

    /**
     * Opens screen 4, the choice of GPS source, or 22: the tracking account form when account is
     * set, else the help screen.
     */
    public final void dispatchAction(int screen, boolean account)
    {
        if (screen == 4)
        {
            showSources();
        }
        else if (screen == 22)
        {
            if (account)
            {
                showAccount();
            }
            else
            {
                showHelp();
            }
        }
    }

    // Screens of the controller ----------

    /**
     * The layer screens, to open one of them.
     */
    public final void showLayerList()
    {
        StringUtil2.clearList(layerList);
        for (int i = 0; i < layers.length; i++)
        {
            layerList.append(layers[i].getTitle(), layers[i].getIcon());
        }
        pushScreen(layerList);
    }

    public final void selectFirstLayer()
    {
        if (layerList.size() > 0)
        {
            layerList.setSelectedIndex(0, true);
        }
    }

    private void showSources()
    {
        sourceList = new List(Messages.getMessage(167), Choice.IMPLICIT);
        String[] types = new String[SettingsManager.commPorts.length + 4];
        int count = 0;
        if (gpsMenu.receivers[0] != null)
        {
            sourceList.append(Messages.getMessage(494), null);
            types[count++] = "btspp://";
        }
        for (int i = 1; gpsMenu.receivers[1] != null && i < SettingsManager.commPorts.length; i++)
        {
            sourceList.append(Messages.getMessage(495) + ' ' + SettingsManager.commPorts[i], null);
            types[count++] = "comm:" + SettingsManager.commPorts[i];
        }
        if (gpsMenu.receivers[2] != null)
        {
            sourceList.append(Messages.getMessage(496), null);
            types[count++] = "Internal";
        }
        if (gpsMenu.receivers[3] != null)
        {
            sourceList.append(Messages.getMessage(497), null);
            types[count++] = "TCP";
        }
        sourceList.append(Messages.getMessage(498), null);
        types[count++] = "";
        sourceTypes = types;
        sourceList.addCommand(CommandSet.selectCommand);
        sourceList.addCommand(CommandSet.cancelCommand);
        sourceList.setCommandListener(this);
        pushScreen(sourceList);
    }

    /**
     * Makes trackerType the GPS source, switching the receivers, and saves it.
     */
    private void useSource(String trackerType)
    {
        SettingsManager.trackerType = trackerType;
        gpsMenu.setActiveReceiver(SettingsManager.getTrackerType(trackerType));
        scheduleTask(1);
        // Back to the GPS menu, past the device search of a Bluetooth source.
        Displayable back;
        do
        {
            back = previousScreen();
        }
        while (back != PlaceListScreen.mainList && back != mapScreen);
        shown = back;
        display.setCurrent(back);
    }

    private void showAccount()
    {
        if (accountForm == null)
        {
            userField = new TextField(Messages.getMessage(432), "", 50, TextField.ANY);
            passwordField = new TextField(Messages.getMessage(72), "", 50, TextField.PASSWORD);
            accountForm = StringUtil2.createForm(null, Messages.getMessage(407),
                new javax.microedition.lcdui.Item[] {new StringItem(null, Messages.getMessage(501)), userField, passwordField},
                new Command[] {CommandSet.confirmCommand, CommandSet.backCommand}, this);
        }
        userField.setString(SettingsManager.loginUser);
        passwordField.setString(SettingsManager.trackerId);
        pushScreen(accountForm);
    }

    private void showHelp()
    {
        if (helpForm == null)
        {
            helpForm = StringUtil2.createForm(null, Messages.getMessage(113),
                new javax.microedition.lcdui.Item[] {new StringItem(null, Messages.getMessage(499))},
                new Command[] {CommandSet.backCommand, CommandSet.checkUpdatesCommand, CommandSet.languageCommand, CommandSet.sendReportCommand}, this);
        }
        pushScreen(helpForm);
    }

    public final void showLanguageChoice()
    {
        languageList = new List(Messages.getMessage(388), Choice.IMPLICIT, Messages.languageNames, null);
        languageList.addCommand(CommandSet.selectCommand);
        languageList.addCommand(CommandSet.cancelCommand);
        languageList.setCommandListener(this);
        pushScreen(languageList);
    }

    public final void showUpdateInfo(String version, String date, String size, String platform, String note, String url)
    {
        showMessage(Messages.getMessage(502), version + ' ' + date + ' ' + size + ' ' + platform + '\n' + note + url, null);
    }

    public final void showUpdateScreen()
    {
        showMessage(Messages.getMessage(502), Messages.getMessage(503), null);
    }

    public final void showTransferResult(byte[][] data)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; data != null && i < data.length; i++)
        {
            text.append(data[i] == null ? 0 : data[i].length).append(' ');
        }
        showMessage(Messages.getMessage(505), data == null ? Messages.getMessage(130) : text.toString(), null);
    }

    /**
     * The map-type tree has been rebuilt: it gets this controller's commands.
     */
    public final void onListChanged(List list)
    {
        list.setTitle(Messages.getMessage(17));
        list.addCommand(CommandSet.selectCommand);
        list.addCommand(CommandSet.showCommand);
        list.addCommand(CommandSet.newMapTypeCommand);
        list.addCommand(CommandSet.editMapTypeCommand);
        list.addCommand(CommandSet.okCommand);
        list.setCommandListener(this);
    }

    // Map ----------

    /**
     * Entry n of the on-screen menu: the ten-entry map menu, or the six-entry one of view mode 2.
     */
    public final void handleMenuCommand(int n)
    {
        if (SettingsManager.viewMode != 1)
        {
            // 1 format, 2 map, 3 settings, 4 SMS, 5 help, 6 exit are map entries 7 to 0.
            if (n == 1)
            {
                GpsMenu.toggleFormat();
                return;
            }
            if (n == 2)
            {
                SettingsManager.viewMode = 1;
                mapScreen.repaint();
                return;
            }
            n += 4;
        }
        switch (n)
        {
            case 1:
                SettingsManager.kmlScreen.onSelect();
                break;
            case 2:
                SettingsManager.placeListScreen.onSelect();
                break;
            case 3:
                showLayerList();
                break;
            case 4:
                // The check marks show the types '0' cycles through, as stored or changed since.
                RankedLabel[] types = SettingsManager.mapTypes.getEntries();
                for (int i = 0; i < types.length; i++)
                {
                    types[i].setChecked(i < SettingsManager.mapTypeCount ? SettingsManager.mapTypeEnabled[i]
                        : SettingsManager.tileEnabled[types[i].rank - SettingsManager.mapTypeCount]);
                }
                SettingsManager.mapTypes.refresh();
                pushScreen(SettingsManager.mapTypes.list);
                break;
            case 5:
                SettingsManager.friendsScreen.onSelect();
                break;
            case 6:
                gpsMenu.onSelect();
                break;
            case 7:
                options.onSelect();
                break;
            case 8:
                GeoPoint centre = mapScreen.getCachedPosition();
                new LabelItem(centre.y, centre.x, Messages.getMessage(500)).showSmsForm();
                break;
            case 9:
                showHelp();
                break;
            default:
                exit(true);
                break;
        }
    }

    /**
     * Selects the next marker on the map and moves the map to it.
     */
    public final void selectNextMarker()
    {
        MapMarker[] markers = getLayerArray();
        if (markers.length == 0)
        {
            return;
        }
        int i = 0;
        while (i < markers.length && markers[i] != MapMarker.selected)
        {
            i++;
        }
        MapMarker.selected = markers[(i + 1) % markers.length];
        mapScreen.moveTo(MapMarker.selected.point, false, false);
    }

    public final MapMarker[] getLayerArray()
    {
        return layerArray;
    }

    /**
     * With reload the markers of all layers are collected again; with rebuild the layers that
     * depend on the visible area are fetched again. The map is then repainted.
     */
    public final void reloadLayers(boolean reload, boolean rebuild)
    {
        if (layers == null)
        {
            return;
        }
        if (reload)
        {
            int count = 0;
            for (int i = 0; i < layers.length; i++)
            {
                count += layers[i].getPlaces().length;
            }
            MapMarker[] markers = new MapMarker[count];
            count = 0;
            for (int i = 0; i < layers.length; i++)
            {
                MapMarker[] places = layers[i].getPlaces();
                System.arraycopy(places, 0, markers, count, places.length);
                count += places.length;
            }
            layerArray = markers;
        }
        if (rebuild && SettingsManager.fonEnabled)
        {
            SettingsManager.downloader.enqueue(hotspots);
        }
        // A KML network link is loading while its places come from the visible area.
        if (rebuild && SettingsManager.kmlScreen.loading)
        {
            SettingsManager.downloader.enqueue(SettingsManager.kmlScreen);
        }
        mapScreen.repaint();
    }

    public final void repaintMap()
    {
        mapScreen.updateMenuItems();
        mapScreen.repaint();
    }

    // Commands ----------

    public final void commandAction(Command command, Displayable displayable)
    {
        boolean select = command == CommandSet.selectCommand || command == List.SELECT_COMMAND;
        if (command == CommandSet.exitCommand)
        {
            exit(true);
        }
        else if (command == CommandSet.fullScreenCommand)
        {
            mapScreen.toggleFullScreen();
        }
        else if (command == CommandSet.useDeviceCommand)
        {
            try
            {
                useSource(bluetoothScreen.getServiceUrl());
            }
            catch (Exception e)
            {
                Logger.logException(e, false, "No Bluetooth GPS chosen");
                goBack();
            }
        }
        else if (command == CommandSet.backCommand || command == CommandSet.cancelCommand || command == CommandSet.cancelSearchCommand)
        {
            goBack();
        }
        else if (displayable == layerList && select)
        {
            layers[layerList.getSelectedIndex()].onSelect();
        }
        else if (displayable == sourceList && select)
        {
            String type = sourceTypes[sourceList.getSelectedIndex()];
            if (type.equals("btspp://"))
            {
                bluetoothScreen = new BluetoothDeviceScreen();
                bluetoothScreen.navigator = this;
                bluetoothScreen.load();
            }
            else
            {
                useSource(type);
            }
        }
        else if (displayable == languageList && select)
        {
            SettingsManager.downloader.enqueueUrl("http://www.app-updates.example/lang/" + SettingsManager.languageFolder + '/'
                + Messages.languageCodes[languageList.getSelectedIndex()] + ".lng");
            goBack();
        }
        else if (displayable == accountForm)
        {
            SettingsManager.loginUser = userField.getString().trim();
            SettingsManager.trackerId = passwordField.getString().trim();
            SettingsManager.clearLoginState();
            scheduleTask(1);
            goBack();
        }
        else if (command == CommandSet.checkUpdatesCommand)
        {
            SettingsManager.downloader.enqueueUrl("http://www.app-updates.example/update.php?v=" + SettingsManager.languageFolder);
        }
        else if (command == CommandSet.languageCommand)
        {
            SettingsManager.downloader.enqueueUrl("http://www.app-updates.example/lang/" + SettingsManager.languageFolder + "/languages.txt");
        }
        else if (command == CommandSet.sendReportCommand)
        {
            HttpRequest report = new HttpRequest("http://www.app-updates.example/report.php", "POST", 0);
            report.addParam("log", Logger.getErrorLog());
            SettingsManager.downloader.enqueue(report);
        }
        else if (displayable == SettingsManager.mapTypes.list)
        {
            mapTypeCommand(command);
        }
    }

    private void mapTypeCommand(Command command)
    {
        MapTypeEditor editor = SettingsManager.mapTypes;
        if (command == CommandSet.newMapTypeCommand || command == CommandSet.editMapTypeCommand)
        {
            editor.createForm();
            editor.showEditor(command == CommandSet.newMapTypeCommand);
        }
        else if (command == CommandSet.showCommand)
        {
            RankedLabel[] entries = editor.getEntries();
            for (int i = 0; i < entries.length; i++)
            {
                if (entries[i] == MapTypeEditor.getSelectedEntry())
                {
                    mapScreen.setMapType(i);
                    showMainScreen();
                }
            }
        }
        else if (command == CommandSet.okCommand)
        {
            // The check marks become the map types that '0' cycles through.
            RankedLabel[] entries = editor.getEntries();
            for (int i = 0; i < entries.length; i++)
            {
                if (i < SettingsManager.mapTypeCount)
                {
                    SettingsManager.mapTypeEnabled[i] = entries[i].checked;
                }
                else
                {
                    SettingsManager.tileEnabled[entries[i].rank - SettingsManager.mapTypeCount] = entries[i].checked;
                }
            }
            scheduleTask(1);
            goBack();
        }
        else
        {
            editor.activate();
        }
    }
}
