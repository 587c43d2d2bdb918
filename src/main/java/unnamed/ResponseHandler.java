package unnamed;

/**
 * HTTP response handler.
 */
public final class ResponseHandler extends Messages
    implements TrackingUrls, ResourceListener {
  /** Midlet. */
  private MainMidlet app;

  /**
   * Constructor.
   *
   * @param  app  midlet
   */
  public ResponseHandler(MainMidlet app) {
    this.app = app;
  }

  // Interface ResourceListener.store(String, byte[][])
  public void store(String url, byte[][] data) {
    // GPS tracking server responses
    if (url.startsWith("http://www.gmap-track.com/api?v=1.05")) {
      // Process login result
      if (url.indexOf("&m=login&") > 0) {
        // The raw reply is passed on; discard passes null for a failed login.
        SettingsManager.handleLogin(data[0]);

      // Check position upload reply
      } else if (url.indexOf("&m=location.set&") > 0) {
        try {
          // Only the gmaptrack element is examined. Failure is flagged by its isError attribute.
          String reply = StringUtil2.extractValue(
              StringUtil2.bytesToString(data[0]), "gmaptrack", false, false);
          if (reply.indexOf("isError=\"yes\"") >= 0) {
            Logger.error("Error reporting position to server: " +
                         StringUtil2.extractValue(reply, "text", false, false));
            SettingsManager.clearLoginState();
          }
        } catch (Exception e) {
          // A parse failure is only logged; onTrackingError is not called.
          Logger.logException(e, false, "Error processing position upload response");
          Logger.error("Error uploading data to server (server unreachable?)");
        }
      // Handle friend tracking
      } else if (url.indexOf("&m=friend.list&") > 0) {
        SettingsManager.friendsScreen.onFriendListResponse(url, data);
      // Unknown response
      } else {
        Logger.error("Unknown GPS tracking download request: " + url);
      }

    // Handle version checker
    } else if (url.startsWith("http://www.app-updates.example/update.php")) {
      // Check for update info
      String buf = StringUtil2.bytesToString(data[0]).trim();
      String[] lines = StringUtil2.split(buf, '\n');
      if (lines.length <= 0) {
        discard(url);
        return;
      }

      // Update map versions
      String cvTimes = "";
      String[] cvTimes2;
      // The second line is optional and applied only when its first '|' field is newer than
      // mapVersion. A non-numeric value throws out of store.
      if ((lines.length >= 2) &&
          (Integer.parseInt((cvTimes2 = StringUtil2.
              split(lines[1], '|'))[0]) > SettingsManager.mapVersion)) {
        SettingsManager.loadMapVersions(lines[1]);
        cvTimes = cvTimes + getMessage(4) + '\n';
      }

      // Split
      String[] arr3 = StringUtil2.splitLimit(lines[0], ' ', 5);
      if (arr3.length < 4) {
        discard(url);
        return;
      }

      // Get URL
      String downloadUrl = (arr3.length > 4) ? arr3[4] : "";

      // Show dialog
      app.showUpdateInfo(arr3[0], arr3[1], arr3[2], arr3[3], cvTimes, downloadUrl);

    // Update map version information
    } else if (url.startsWith("http://www.app-updates.example/mv.txt")) {
      // Check version
      String buf = StringUtil2.bytesToString(data[0]);
      String[] fields = StringUtil2.split(buf, '|');
      if (Integer.parseInt(fields[0]) > SettingsManager.mapVersion) {
        SettingsManager.loadMapVersions(buf);
        Logger.debug("Updated map versions.");
      }

      // If a language file was downloaded too, install it
      if (data.length > 1) {
        // Extract language ID
        int len = url.length();
        // The language ID is the five characters before the last four of the URL.
        String langId = url.substring(len - 9, len - 4);
        try {
          // Find string
          int idx = indexOfLanguage(langId);
          if (idx < 0) {
            throw new Exception("Language not found");
          }

          // Remember language code and install messages
          SettingsManager.localeCode = languageCodes[idx];
          // data[1] is only present when a language file was fetched together with the versions.
          setLanguage(SettingsManager.localeCode, data[1]);
        } catch (Exception e) {
          Logger.logException(e, false, "Error loading language " + langId);
          // Any failure falls back to the default language.
          loadDefaultLanguage();
        }
      }
    } else if (url.startsWith("http://www.app-updates.example/lang/")) {
      // Request was for language list
      if (url.endsWith("languages.txt")) {
        try {
          loadLanguageList(data[0]);
        } catch (Exception e) {
          Logger.logException(e, false, "Error loading language list");
          loadLanguageList(null);
        }

        // Show language screen
        app.showLanguageChoice();

      // Request was for translation
      } else {
        // Extract language ID
        int len = (url = url.substring(
            ("http://www.app-updates.example/lang/").length())).length();
        String langId = url.substring(len - 9, len - 4);
        try {
          // Find string
          int idx = indexOfLanguage(langId);
          if (idx < 0) {
            throw new Exception("Language not found");
          }

          // Remember language code and install messages
          SettingsManager.localeCode = languageCodes[idx];
          setLanguage(SettingsManager.localeCode, data[0]);

          // Set message displayed on load
          app.showAlert(getMessage(141),
                    getMessage(142) + '\n' +
                    getMessage(287), false, 0);
        } catch (Exception e) {
          Logger.logException(e, false, "Error loading language " + langId);
          loadDefaultLanguage();
        }

        // Refresh language menu
        app.scheduleTask(1);
      }

    // Transfer test downloaded
    } else if (url.equals("http://www.app-updates.example/testnet.txt|" +
                           "http://www.app-updates.example/testnet.png|" +
                           "http://www.app-updates.example/testnet.jpg")) {
      app.showTransferResult(data);

    // Bug report uploaded
    } else if (url.equals("http://www.app-updates.example/report.php")) {
      app.showAlert(getMessage(338),
                getMessage(424),
                true, 0);

    // c2c request complete
    } else if (url.startsWith("http://www.app-updates.example/c2c.php")) {
      try {
        // Read result
        String text = StringUtil2.bytesToString(data[0]);

        // Check for success
        int code = Integer.parseInt(text);
        // A non-zero or non-numeric reply resets the c2c state.
        if (code != 0) {
          throw new Exception();
        }
      } catch (Exception e) {
        // Reset state if error occurs
        app.carRemote.resetSession();
        SettingsManager.carTracking = false;
      }
    
    // Known tracking downloads
    } else if (url.startsWith(trackingUrls[SettingsManager.carServer])) {
      app.carRemote.handleResponse(url, data);
    }
  }

  /**
   * Discard a download.
   *
   * @param  url  download URL
   */
  public void discard(String url) {
    // GPS tracking server requests
    if (url.startsWith("http://www.gmap-track.com/api?v=1.05")) {
      // Process login result
      if (url.indexOf("&m=login&") > 0) {
        // null signals a failed login to the same handler used for replies.
        SettingsManager.handleLogin(null);

      // Can't report position
      } else if (url.indexOf("&m=location.set&") > 0) {
        Logger.error("Error uploading data to server (server unreachable?)");

      // Handle friend location failure
      } else if (url.indexOf("&m=friend.list&") > 0) {
        FriendsScreen.showFriendListError(url);
      // Unknown response
      } else {
        Logger.error("Unknown GPS tracking download request: " + url);
      }

    // Discard version information
    } else if (url.startsWith("http://www.app-updates.example/update.php")) {
      app.showUpdateScreen();

    // Discard language file
    } else if (url.startsWith("http://www.app-updates.example/lang/")) {
      // Show language screen
      if (url.endsWith("languages.txt")) {
        app.showLanguageChoice();

      // Show language download failure
      } else {
        app.showAlert(getMessage(130),
                  getMessage(331), false,
                  0);
      }

    // Transfer test download failed
    } else if (url.equals("http://www.app-updates.example/testnet.txt|" +
                           "http://www.app-updates.example/testnet.png|" +
                           "http://www.app-updates.example/testnet.jpg")) {
      app.showTransferResult(null);

    // Bug report upload failed
    } else if (url.equals("http://www.app-updates.example/report.php")) {
      app.showAlert(getMessage(338),
                getMessage(426), true, 0);

    // c2c request failed
    } else if (url.startsWith("http://www.app-updates.example/c2c.php")) {
      // Reset state if error occurs
      app.carRemote.resetSession();
      SettingsManager.carTracking = false;

    // Known tracking downloads
    } else if (url.startsWith(trackingUrls[SettingsManager.carServer])) {
      app.carRemote.handleError(url);
    }
  }
}
