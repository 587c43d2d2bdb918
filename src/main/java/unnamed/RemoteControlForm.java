/*
 * Runs a remote vehicle-tracking feature. It draws a menu on the shared main list, shows settings
 * and command forms, and queues HTTP POSTs on the shared downloader against the tracking server
 * chosen by carServer. getKey is the refresh step: with no session it posts a login, and a
 * successful login reply in handleResponse queues this object again so the next refresh posts a
 * status request. Status replies go through setData, which turns the entries into a text summary
 * and one map marker in places. The loggedIn, mapSent and firstAttempt flags used across these
 * callbacks are reset together by resetSession.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class RemoteControlForm extends PlaceListScreen implements TrackingUrls, DataSink {
   /**
    * Each row is one control group (door, engine start, lights, engine disable) and gives the
    * state sent for each choice index. sendCommands reads commandNames[group][choice], so a row's
    * order must match the option order of the groups built in handleSelection case 2. Only index 0
    * or 1 of the lights row is ever read.
    */
   private static final String[][] commandNames = new String[][]{{"ignore", "lock", "unlock"}, {"ignore", "start", "stop"}, {"ignore", "flash", "ignore"}, {"ignore", "enable", "disable"}};
   /**
    * Labels for the server choice. Its selected index is stored in carServer, and every request
    * uses that index into trackingUrls.
    */
   private static final String[] serverNames = new String[]{"Main Server", "Development Server"};
   /**
    * Labels for function ids 1 to 7 in a pending-commands reply. Index 0 is a placeholder because
    * valid ids start at 1.
    */
   private static final String[] pendingLabels = new String[]{"", "Door Lock", "Door Unlock", "Engine Start", "Engine Stop", "Flash Lights", "Acc Cutoff", "Fuel Cutoff"};
   private TextField unitIdField;
   private TextField userField;
   private TextField passwordField;
   private ChoiceGroup serverChoice;
   private ChoiceGroup modeChoice;
   private ChoiceGroup[] controlGroups;
   private StringItem pendingItem;
   /**
    * Set by getKey just before it queues a login, so that a successful login reply knows to queue
    * a status refresh. It is cleared after every login reply.
    */
   private String pendingPath;
   /**
    * Set only when a login reply carries login equal to "true". It is cleared by resetSession or
    * when a status reply reports login false.
    */
   private boolean loggedIn;
   /**
    * Lets only the first failure after a reset show a message and schedule task 5. Later failures
    * in the same session stay silent.
    */
   private boolean firstAttempt;
   /**
    * Makes openMap run at most once between calls to resetSession.
    */
   private boolean mapSent;
   /**
    * One marker is reused for every status reply. Its title holds the summary text, and its point
    * holds the position when both coordinates were found.
    */
   private PlaceInfoItem vehicleStatus;

   /**
    * The session flags are reset before the base init. scheduleRefresh then queues a first fetch
    * only if tracking is already on.
    */
   public RemoteControlForm() {
      this.resetSession();
      super.init(Messages.getMessage(448));
      this.vehicleStatus = new PlaceInfoItem();
      this.scheduleRefresh();
   }

   /**
    * The refresh interval is 30 while tracking is on and 0 while it is off. A fetch is queued
    * right away only in the on case.
    */
   private void scheduleRefresh() {
      this.setRefreshInterval(SettingsManager.carTracking ? 30 : 0);
      if(SettingsManager.carTracking) {
         SettingsManager.downloader.enqueue(this);
      }

   }

   /**
    * The order of appended entries sets the indices that handleSelection switches on: 0 position,
    * 1 tracking toggle, 2 send commands, 3 pending check, 4 status details, 5 settings.
    */
   public final void showMainMenu() {
      ((Screen)PlaceListScreen.mainList).setTitle(Messages.getMessage(448));
      StringUtil2.clearList(PlaceListScreen.mainList);
      PlaceListScreen.mainList.append(Messages.getMessage(445), (Image)null);
      updateToggleItem();
      PlaceListScreen.mainList.append(Messages.getMessage(449), (Image)null);
      PlaceListScreen.mainList.append(Messages.getMessage(450), (Image)null);
      PlaceListScreen.mainList.append(Messages.getMessage(451), (Image)null);
      PlaceListScreen.mainList.append(Messages.getMessage(103), (Image)null);

      // Removing cancel and back before adding back keeps commands from piling up when the menu is
      // rebuilt. Any exception from a removal is ignored.
      try {
         PlaceListScreen.mainList.removeCommand(CommandSet.cancelCommand);
      } catch (Exception e) {
         ;
      }

      try {
         PlaceListScreen.mainList.removeCommand(CommandSet.backCommand);
      } catch (Exception e) {
         ;
      }

      ((Displayable)PlaceListScreen.mainList).addCommand(CommandSet.backCommand);
      PlaceListScreen.mainList.setSelectedIndex(0, true);
      ((Displayable)PlaceListScreen.mainList).setCommandListener(this);
   }

   // The second list entry switches tracking on or off, so its label follows the current state.
   private static void updateToggleItem() {
      // Any existing toggle entry is deleted first so the label can be replaced in place. On the
      // first build the list holds one entry, so the label is appended at index 1. On later builds
      // the list holds six entries: entry 1 is deleted and the new label is inserted back at 1.
      if(PlaceListScreen.mainList.size() > 1) {
         PlaceListScreen.mainList.delete(1);
      }

      String label = SettingsManager.carTracking?Messages.getMessage(452):Messages.getMessage(453);
      if(PlaceListScreen.mainList.size() <= 1) {
         PlaceListScreen.mainList.append(label, (Image)null);
      } else {
         PlaceListScreen.mainList.insert(1, label, (Image)null);
      }

   }

   /**
    * The menu is rebuilt before it is pushed, so the toggle label matches the current tracking
    * state.
    */
   public final void onSelect() {
      this.showMainMenu();
      PlaceListScreen.appController.pushScreen(PlaceListScreen.mainList);
   }

   /**
    * Only the first place is used. Its screen position is updated for the map's current zoom and
    * index before the map moves to its point. With no places an alert is shown instead.
    */
   public final void showPosition() {
      if(super.places.length <= 0) {
         PlaceListScreen.appController.showAlert(Messages.getMessage(448), Messages.getMessage(454), false, 0);
      } else {
         super.places[0].updateScreenPos(PlaceListScreen.appController.mapScreen.viewPoint.zoom, PlaceListScreen.appController.mapScreen.viewPoint.index);
         PlaceListScreen.appController.mapScreen.moveTo(super.places[0].point, true, true);
      }

   }

   public final void handleSelection() {
      int selectedIndex;
      switch(selectedIndex = PlaceListScreen.mainList.getSelectedIndex()) {
      case 0:
         if(!SettingsManager.carTracking) {
            PlaceListScreen.appController.showAlert(Messages.getMessage(448), Messages.getMessage(455), false, 0);
         } else {
            this.showPosition();
            PlaceListScreen.appController.showMainScreen();
         }
         break;
      case 1:
         // Turning tracking off clears places at once and reloads layers, so the marker disappears
         // without waiting for a reply. Turning it on queues a fetch through scheduleRefresh.
         SettingsManager.carTracking = !SettingsManager.carTracking;
         this.scheduleRefresh();
         if(!SettingsManager.carTracking) {
            super.places = PlaceListScreen.EMPTY_PLACES;
            PlaceListScreen.appController.reloadLayers(true, false);
         }

         updateToggleItem();
         PlaceListScreen.appController.showAlert(Messages.getMessage(448), Messages.getMessage(456) + ' ' + (SettingsManager.carTracking?Messages.getMessage(457):Messages.getMessage(458)), false);
         PlaceListScreen.appController.scheduleTask(1);
         break;
      case 2:
         // A fresh set of groups is built each time, so earlier choices are not kept between
         // visits.
         this.controlGroups = new ChoiceGroup[4];
         this.controlGroups[0] = new ChoiceGroup("Door Controls", 1, new String[]{"Ignore", "Door Lock", "Door Unlock"}, (Image[])null);
         this.controlGroups[1] = new ChoiceGroup("Remote Engine Start", 1, new String[]{"Ignore", "Engine Start", "Engine Stop"}, (Image[])null);
         // MIDP choice type 1 is exclusive and type 2 is multiple. Lights is therefore a checkbox
         // that can be on or off rather than a pick among options.
         this.controlGroups[2] = new ChoiceGroup("Flash Lights", 2, new String[]{"Flash Lights"}, (Image[])null);
         this.controlGroups[3] = new ChoiceGroup("Engine Disable", 1, new String[]{"Ignore", "Enable Engine", "Disable Engine"}, (Image[])null);

         for(int i = 0; i < 4; ++i) {
            // Each exclusive group starts on its Ignore option. For the lights group, passing
            // false leaves its single box unchecked.
            this.controlGroups[i].setSelectedIndex(0, i != 2);
         }

         PlaceListScreen.resultForm = StringUtil2.createForm(PlaceListScreen.resultForm, Messages.getMessage(448), this.controlGroups, new Command[]{CommandSet.sendCommand, CommandSet.cancelCommand}, this);
         PlaceListScreen.appController.pushScreen(PlaceListScreen.resultForm);
         break;
      case 3:
         HttpRequest request;
         (request = new HttpRequest(trackingUrls[SettingsManager.carServer] + "/remote_checkpending.php", "POST", 0)).addParam("unit", SettingsManager.carUnitId);
         request.useCookies = true;
         // The main list goes onto the screen stack before the waiting message replaces the
         // display.
         PlaceListScreen.appController.screenStack.push(PlaceListScreen.mainList);
         PlaceListScreen.showMessage(this, Messages.getMessage(448), Messages.getMessage(459));
         SettingsManager.downloader.enqueue(request);
         break;
      case 4:
         // Item contents are refreshed from the latest status before the detail form is shown.
         this.vehicleStatus.refreshItems();
         PlaceListScreen.appController.pushScreen(MapMarker.detailForm);
         break;
      case 5:
         // The fields are prefilled from the current settings. Nothing is saved until the confirm
         // command is handled in commandAction.
         this.unitIdField = new TextField(Messages.getMessage(460), SettingsManager.carUnitId, 100, TextField.ANY);
         if(SettingsManager.hasMidp2) {
            // This input mode hint is only set when the device has MIDP 2.
            this.unitIdField.setInitialInputMode("IS_LATIN_DIGITS");
         }

         this.userField = new TextField(Messages.getMessage(71), SettingsManager.carUser, 100, TextField.ANY);
         this.passwordField = new TextField(Messages.getMessage(72), SettingsManager.carPassword, 100, TextField.PASSWORD);
         this.serverChoice = new ChoiceGroup(Messages.getMessage(461), 1, serverNames, (Image[])null);
         this.modeChoice = new ChoiceGroup(Messages.getMessage(462), 1, new String[]{Messages.getMessage(463), Messages.getMessage(464), Messages.getMessage(465)}, (Image[])null);
         this.serverChoice.setSelectedIndex(SettingsManager.carServer, true);
         this.modeChoice.setSelectedIndex(SettingsManager.trackerMode, true);
         PlaceListScreen.resultForm = StringUtil2.createForm(PlaceListScreen.resultForm, Messages.getMessage(448), new Item[]{this.unitIdField, this.userField, this.passwordField, this.serverChoice, this.modeChoice}, new Command[]{CommandSet.confirmCommand, CommandSet.cancelCommand}, this);
         PlaceListScreen.appController.pushScreen(PlaceListScreen.resultForm);
         break;
      default:
         break;
      }

   }

   /**
    * Each group becomes a parameter request1_state to request4_state. For example, door index 2
    * sends request1_state=unlock, and a checked lights box sends request3_state=flash. The reply
    * is handled in handleResponse.
    */
   private void sendCommands() {
      HttpRequest request = new HttpRequest(trackingUrls[SettingsManager.carServer] + "/remote_sendcommands_secure.php", "POST", 0);

      for(int i = 0; i < 4; ++i) {
         int choice;
         // The flash lights group is a single checkbox rather than a list of options.
         if(i == 2) {
            choice = this.controlGroups[2].isSelected(0)?1:0;
         } else {
            choice = this.controlGroups[i].getSelectedIndex();
         }

         request.addParam("request" + (i + 1) + "_state", commandNames[i][choice]);
      }

      request.addParam("send_commands", "true");
      request.addParam("unit_id", SettingsManager.carUnitId);
      request.useCookies = true;
      PlaceListScreen.showMessage(this, Messages.getMessage(448), Messages.getMessage(466));
      SettingsManager.downloader.enqueue(request);
   }

   public final String getTitle() {
      return Messages.getMessage(448);
   }

   public final Image getIcon() {
      return MapMarker.getIcon(33);
   }

   public final MapMarker[] getPlaces() {
      // While tracking is off this returns an empty array, even if places still holds a marker.
      return SettingsManager.carTracking?super.places:PlaceListScreen.EMPTY_PLACES;
   }

   public final void commandAction(Command command, Displayable displayable) {
      // Back and cancel behave the same from every screen.
      if(command == CommandSet.backCommand || command == CommandSet.cancelCommand) {
         PlaceListScreen.appController.goBack();
      } else if(displayable == PlaceListScreen.mainList && (command == CommandSet.selectCommand || command == List.SELECT_COMMAND)) {
         this.handleSelection();
      } else if(displayable == PlaceListScreen.resultForm) {
         if(command == CommandSet.confirmCommand) {
            // All five settings are saved first. resetSession then works against the newly chosen
            // server, so the next refresh logs in again with the new credentials.
            SettingsManager.carUnitId = this.unitIdField.getString();
            SettingsManager.carUser = this.userField.getString();
            SettingsManager.carPassword = this.passwordField.getString();
            SettingsManager.carServer = this.serverChoice.getSelectedIndex();
            SettingsManager.trackerMode = this.modeChoice.getSelectedIndex();
            ((MapMarker)this.vehicleStatus).wrapLabel(Messages.getMessage(447) + ' ' + SettingsManager.carUnitId);
            this.resetSession();
            if(SettingsManager.carTracking) {
               SettingsManager.downloader.enqueue(this);
            }

            PlaceListScreen.appController.showMessage(Messages.getMessage(448), Messages.getMessage(142), (Displayable)null);
            PlaceListScreen.appController.scheduleTask(1);
         } else if(command == CommandSet.sendCommand) {
            this.sendCommands();
         }
      }

   }

   /**
    * Always returns null. Its work is queuing requests. With tracking off nothing is queued.
    * Without a session it records pendingPath and posts the stored user name and password. With a
    * session it posts a status request for the unit.
    */
   public final String getKey() {
      if(!SettingsManager.carTracking) {
         return null;
      } else if(!this.loggedIn) {
         this.pendingPath = "/remote_latest_status.php";
         HttpRequest loginRequest;
         (loginRequest = new HttpRequest(trackingUrls[SettingsManager.carServer] + "/remote_login.php", "POST", 0)).addParam("login", "true");
         loginRequest.addParam("username", SettingsManager.carUser);
         loginRequest.addParam("password", SettingsManager.carPassword);
         loginRequest.useCookies = true;
         SettingsManager.downloader.enqueue(loginRequest);
         return null;
      } else {
         HttpRequest statusRequest;
         (statusRequest = new HttpRequest(trackingUrls[SettingsManager.carServer] + "/remote_latest_status.php", "POST", 0)).addParam("unit", SettingsManager.carUnitId);
         statusRequest.useCookies = true;
         SettingsManager.downloader.enqueue(statusRequest);
         return null;
      }
   }

   /**
    * Also called from handleResponse for status replies. When tracking is off, nothing changes,
    * not even places.
    */
   public final void setData(byte[][] data) {
      if(!SettingsManager.carTracking) {
         return;
      }

      // With no response body the text stays empty, so no status entry is read.
      String text = "";
      // This sentinel means the coordinate was not found. At a million units per degree it equals
      // -1000 degrees, which is outside any real coordinate.
      int latitude = -1000000000;
      int longitude = -1000000000;
      // These flags start true, so a missing key or a failed lookup counts as success. Only an
      // explicit value of "false" marks a failure.
      boolean loginOk = true;
      boolean unitValid = true;
      boolean dataAvailable = true;
      if(data != null && data[0] != null) {
         text = StringUtil2.bytesToString(data[0]);
         try {
            loginOk = !StringUtil2.extractValue(text, "login", false, false).equals("false");
         } catch (Exception e) {
            ;
         }

         try {
            unitValid = !StringUtil2.extractValue(text, "unit_valid", false, false).equals("false");
         } catch (Exception e) {
            ;
         }

         try {
            dataAvailable = !StringUtil2.extractValue(text, "data_avail", false, false).equals("false");
         } catch (Exception e) {
            ;
         }
      }

      String message = null;
      // The first check that fails picks the message. A missing-data result is only logged and
      // does not count as a failure below.
      if(!loginOk) {
         message = Messages.getMessage(467);
         // The session has expired: it is dropped so that the next refresh logs in again.
         this.loggedIn = false;
         DownloadThread.removeCookies(StringUtil2.extractHost(trackingUrls[SettingsManager.carServer]));
      } else if(!unitValid) {
         message = Messages.getMessage(468);
      } else if(!dataAvailable) {
         Logger.error("No data available for unit #" + SettingsManager.carUnitId);
      }

      // On success the map request is sent once per session. On failure, only the first attempt
      // since the reset shows the message and schedules task 5.
      if(loginOk && unitValid) {
         if(!this.mapSent) {
            this.openMap();
         }
      } else if(this.firstAttempt) {
         this.firstAttempt = false;
         PlaceListScreen.appController.showMessage(Messages.getMessage(448), message, (Displayable)null);
         PlaceListScreen.appController.scheduleTask(5);
      }

      StringBuffer status = new StringBuffer();

      int index;
      // Each pass cuts the text just past an <E> marker and reads the N and V values from what
      // follows. Because the text has already moved on, an entry that throws is skipped and the
      // loop goes on to the next one. Unknown names add nothing.
      while((index = text.indexOf("<E>")) >= 0) {
         text = text.substring(index + 3);

         try {
            String name = StringUtil2.extractValue(text, "N", false, false);
            String value = StringUtil2.extractValue(text, "V", false, false).trim();
            if(!name.equals("GPS_LAT") && !name.equals("GPS_LONG")) {
               if(name.equals("ENGINE")) {
                  status.append("Engine: ");
                  status.append(value);
                  status.append('\n');
               } else if(name.equals("ENGINE_RPM")) {
                  status.append("Engine: ");
                  status.append(value);
                  status.append(" RPM\n");
               } else if(name.equals("GPS_LONG")) {
                  status.append("GPS longitude: ");
                  status.append(value);
                  status.append('\n');
               } else if(name.equals("GPS_LAT")) {
                  status.append("GPS latitude: ");
                  status.append(value);
                  status.append('\n');
               } else if(name.equals("GPS_T_LONG")) {
                  status.append("Cell Tower longitude: ");
                  status.append(value);
                  status.append('\n');
               } else if(name.equals("GPS_T_LAT")) {
                  status.append("Cell Tower latitude: ");
                  status.append(value);
                  status.append('\n');
               } else if(name.equals("GPS_VEL")) {
                  status.append("GPS Velocity: ");
                  status.append(value);
                  status.append(" mph\n");
               } else if(name.equals("GPS_HEAD")) {
                  status.append("GPS Heading: ");
                  status.append(value);
                  status.append("\u00b0\n");
               } else if(name.equals("GPS_ALT")) {
                  status.append("GPS Altitude: ");
                  status.append(value);
                  status.append(" ft\n");
               } else if(name.equals("SATS")) {
                  status.append("GPS Satellites tracked: ");
                  status.append(value);
                  status.append('\n');
               } else if(name.equals("GPS_ASSIST")) {
                  status.append("GPS Tower Assist: ");
                  status.append(value);
                  status.append('\n');
               } else if(name.equals("GPS_RESPONSE")) {
                  status.append("GPS Position Status: ");
                  status.append(value);
                  status.append('\n');
               } else if(name.equals("GPS_STATE")) {
                  status.append("GPS Device State: ");
                  status.append(value);
                  status.append('\n');
               } else if(name.equals("SIGNAL_STRENGTH")) {
                  status.append("Communication signal strength: ");
                  status.append(value);
                  status.append(" bars\n");
               } else if(name.equals("BATTERY_STRENGTH")) {
                  status.append("GPS backup battery strength: ");
                  status.append(value);
                  status.append(" bars\n");
               } else if(name.equals("ALARM")) {
                  status.append("Alarm Intrusion: ");
                  status.append(value);
                  status.append('\n');
               }
            } else {
               // Coordinates are kept in millionths of a degree.
               int microDegrees = (int)Decimal.parse(value, 10).multiplyByLong(1000000L).toLong();
               if(name.equals("GPS_LAT")) {
                  latitude = microDegrees;
               } else {
                  longitude = microDegrees;
               }
            }
         } catch (Exception e) {
            ;
         }
      }

      // A point is only set when both coordinates were found. GeoPoint takes the longitude first.
      if(latitude != -1000000000 && longitude != -1000000000) {
         ((MapMarker)this.vehicleStatus).point = new GeoPoint(longitude, latitude);
      } else {
         ((MapMarker)this.vehicleStatus).point = null;
      }

      this.vehicleStatus.title = status.toString();
      synchronized(this) {
         // places is replaced while holding this object's lock. It holds the marker only when it
         // has a point, and is empty otherwise.
         if(latitude != -1000000000 && longitude != -1000000000 && ((MapMarker)this.vehicleStatus).point != null) {
            super.places = new MapMarker[]{this.vehicleStatus};
         } else {
            super.places = PlaceListScreen.EMPTY_PLACES;
         }
      }

      PlaceListScreen.appController.reloadLayers(true, false);
   }

   public final void handleResponse(String url, byte[][] data) {
      // The path is found by stripping the current server's base URL. For example, base +
      // "/remote_login.php" gives "/remote_login.php". So the reply must come from the server
      // still selected in carServer.
      String path = url.substring(trackingUrls[SettingsManager.carServer].length());
      if(path.startsWith("/remote_login.php")) {
         boolean success = false;
         if(data != null && data[0] != null) {
            String text = StringUtil2.bytesToString(data[0]);

            try {
               // Here only a literal "true" counts as success. A missing key or a failed lookup
               // means failure, unlike the other replies, where only "false" fails.
               success = StringUtil2.extractValue(text, "login", false, false).equals("true");
            } catch (Exception e) {
               ;
            }
         }

         if(success) {
            this.loggedIn = true;
            // A login started by getKey queues this object again so the status request follows at
            // once.
            if(this.pendingPath != null && this.pendingPath.equals("/remote_latest_status.php")) {
               this.pendingPath = null;
               SettingsManager.downloader.enqueue(this);
            }
         } else {
            this.handleError(url);
         }

         // Cleared whatever the result, so a later login not started by getKey does not trigger a
         // refresh.
         this.pendingPath = null;
      } else if(path.startsWith("/remote_sendcommands_secure.php")) {
         boolean loginOk = true;
         boolean sent = false;
         boolean pending = false;
         if(data != null && data[0] != null) {
            String text = StringUtil2.bytesToString(data[0]);

            try {
               // As with status replies, only an explicit false login fails. sent and pend must be
               // literally "true" to count.
               loginOk = !StringUtil2.extractValue(text, "login", false, false).equals("false");
            } catch (Exception e) {
               ;
            }
            try {
               sent = StringUtil2.extractValue(text, "sent", false, false).equals("true");
            } catch (Exception e) {
               ;
            }
            try {
               pending = StringUtil2.extractValue(text, "pend", false, false).equals("true");
            } catch (Exception e) {
               ;
            }
         }

         String message = Messages.getMessage(471);
         if(!loginOk) {
            message = Messages.getMessage(467);
         } else {
            if(!this.mapSent) {
               this.openMap();
            }

            // A pending flag takes precedence over a false sent flag when the message is chosen.
            if(pending) {
               message = Messages.getMessage(469);
            } else if(!sent) {
               message = Messages.getMessage(470);
            }
         }

         PlaceListScreen.appController.showMessage(Messages.getMessage(448), message, (Displayable)null);
      } else if(path.startsWith("/remote_checkpending.php")) {
         boolean loginOk = true;
         boolean unitValid = true;
         boolean dataAvailable = true;
         String message = null;
         String text = null;
         // With no body, the no-data message is shown and the flags stay true. A body whose login
         // or unit check fails replaces the message.
         if(data != null && data[0] != null) {
            text = StringUtil2.bytesToString(data[0]);

            try {
               loginOk = !StringUtil2.extractValue(text, "login", false, false).equals("false");
            } catch (Exception e) {
               ;
            }
            try {
               unitValid = !StringUtil2.extractValue(text, "unit_valid", false, false).equals("false");
            } catch (Exception e) {
               ;
            }
            try {
               dataAvailable = !StringUtil2.extractValue(text, "data_avail", false, false).equals("false");
            } catch (Exception e) {
               ;
            }
         } else {
            message = Messages.getMessage(472);
         }

         if(!loginOk) {
            message = Messages.getMessage(467);
         } else if(!unitValid) {
            message = Messages.getMessage(468);
         } else if(!dataAvailable) {
            Logger.error("No data available for unit #" + SettingsManager.carUnitId);
         } else if(!this.mapSent) {
            this.openMap();
         }

         if(message != null) {
            PlaceListScreen.appController.showAlert(Messages.getMessage(448), message, false);
         } else {
            // The list is only parsed when no message was set, including when data_avail is false.
            // Each <FUNC> entry gives an ID and a VALUE. For example, ID 3 with VALUE TRUE adds
            // "Engine Start: pending". An id outside 1 to 7 is shown as Unknown with its number.
            try {
               StringBuffer list = new StringBuffer("\n");
               String rest = text;

               int index;
               while((index = rest.indexOf("<FUNC>")) >= 0) {
                  rest = rest.substring(index + 6);
                  int id = Integer.parseInt(StringUtil2.extractValue(rest, "ID", false, false));
                  boolean isPending = StringUtil2.extractValue(rest, "VALUE", false, false).equalsIgnoreCase("TRUE");
                  if(id > 0 && id <= 7) {
                     list.append(pendingLabels[id]);
                  } else {
                     list.append("Unknown (ID# " + id + ")");
                  }

                  list.append(": ");
                  list.append(isPending?"pending":"not pending");
                  list.append("\n");
               }

               this.pendingItem = new StringItem(Messages.getMessage(450) + ':', list.toString());
               PlaceListScreen.resultForm = StringUtil2.createForm(PlaceListScreen.resultForm, Messages.getMessage(448), new Item[]{this.pendingItem}, new Command[]{CommandSet.okCommand, CommandSet.cancelCommand}, this);
               // The form is set on the display directly instead of being pushed onto the screen
               // stack.
               PlaceListScreen.appController.display.setCurrent(PlaceListScreen.resultForm);
            } catch (Exception e) {
               String error = Messages.getMessage(474);
               Logger.logException(e, false, error);
               PlaceListScreen.appController.showAlert(Messages.getMessage(448), error, false);
            }
         }
      } else if(path.startsWith("/remote_latest_status.php")) {
         // Status replies feed the same parser that updates the marker.
         this.setData(data);
      }

   }

   /**
    * Builds a GET URL with the URL-encoded unit and user and the server index, and queues it.
    * Setting mapSent keeps it to one request per session.
    */
   private void openMap() {
      StringBuffer url = new StringBuffer("http://www.app-updates.example/c2c.php");
      url.append("?unit=");
      url.append(StringUtil2.urlEncode(SettingsManager.carUnitId));
      url.append("&user=");
      url.append(StringUtil2.urlEncode(SettingsManager.carUser));
      url.append("&server=");
      url.append(SettingsManager.carServer);
      SettingsManager.downloader.enqueueUrl(url.toString());
      this.mapSent = true;
   }

   /**
    * Removing the current server host's cookies drops the session, so the next refresh must log
    * in. firstAttempt is set again so the next failure is reported.
    */
   public final void resetSession() {
      this.loggedIn = false;
      this.mapSent = false;
      this.firstAttempt = true;
      DownloadThread.removeCookies(StringUtil2.extractHost(trackingUrls[SettingsManager.carServer]));
   }

   /**
    * Used when a status request fails. It passes an error text to the base loadPlaces.
    */
   public final void close() {
      super.loadPlaces("Error retrieving car position.", (String)null, (String)null, false);
   }

   public final void handleError(String url) {
      // The path is stripped the same way as in handleResponse. A failed login is only logged,
      // apart from scheduling task 5 on the first attempt.
      String path = url.substring(trackingUrls[SettingsManager.carServer].length());
      if(path.startsWith("/remote_login.php")) {
         Logger.error("Error logging in to Connect2Car server");
         if(this.firstAttempt) {
            this.firstAttempt = false;
            PlaceListScreen.appController.scheduleTask(5);
         }
      } else if(path.startsWith("/remote_sendcommands_secure.php")) {
         String message = Messages.getMessage(470);
         PlaceListScreen.appController.showMessage(Messages.getMessage(448), message, (Displayable)null);
      } else if(path.startsWith("/remote_checkpending.php")) {
         PlaceListScreen.appController.showMessage(Messages.getMessage(448), Messages.getMessage(472), (Displayable)null);
      } else if(path.startsWith("/remote_latest_status.php")) {
         this.close();
      }

   }
}
