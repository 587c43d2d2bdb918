package unnamed;

/**
 * Location tracking and uploading thread.
 */
public final class PositionTracker extends Thread implements TrackingUrls {
  /** Whether the tracking thread should stop. */
  private boolean stopRequested;

  /** GPS menu. */
  private GpsMenu gpsMenu;

  /** Midlet. */
  private MainMidlet midlet;

  /** current-location MapMarker for display. Takes only one element. */
  public MapMarker[] markers;

  /** Number of times we've looped. */
  private int tickCount;

  /** Last position reported to server. */
  private GeoPoint lastPosition;

  /** Time of the last fix uploaded. */
  private int lastFixTime;

  /** Speed from the receiver. */
  private int speed;

  /** Heading from the receiver, in thousandths of degrees. */
  private int heading;

  /** Altitude from the receiver. */
  private int altitude;

  /** Whether tracking just started. */
  private boolean firstRun;

  /** Whether to upload the first position after current session starts. */
  public boolean pendingUpload;

  /** Set when the login this tracker started has succeeded, so the position is uploaded now. */
  public boolean responseReady;

  /**
   * Constructor.
   *
   * @param  gpsMenu  GPS menu
   * @param  midlet   midlet
   */
  public PositionTracker(GpsMenu gpsMenu, MainMidlet midlet) {
    this.midlet = midlet;
    this.gpsMenu = gpsMenu;
    this.stopRequested = false;
    this.lastFixTime = 0;
    this.firstRun = true;

    // One marker for current location
    markers = new MapMarker[1];
    markers[0] = new MapMarker(2,
                               Messages.getMessage(175),
                               3);
    // The thread starts inside the constructor, so every field it uses must be set before this
    // line.
    start();
  }

  /**
   * Gets the last position returned by the receiver.
   *
   * @return last position
   */
  public GeoPoint getPosition() {
    // The point only changes in update() while tracking is enabled.
    return markers[0].point;
  }

  /**
   * Thread action.
   */
  public void run() {
    this.tickCount = 0;
    // -1 means no receiver. Switching to or from none still triggers one repaint.
    int lastIndex = -1;
    while (!stopRequested) {
      // Check for a position update
      int index = gpsMenu.getActiveReceiverIndex();
      try {
        if (index >= 0) {
          WorkerThread rx = gpsMenu.receivers[index];
          GeoPoint center = rx.getCurrent();
          if (center != null) {
            update(center, rx, false);
          }
        }
      } catch (Exception e) {
        // Errors are swallowed so polling continues.
        Logger.debug("Exception updating position, normal at application startup");
      }

      // Repaint map while a receiver is active or when the selection changed
      if ((index >= 0) || (index != lastIndex)) {
        // Throttled: every tick in fast mode, otherwise every pollFactor seconds.
        if ((SettingsManager.showMyPosition ||
             SettingsManager.followMyPosition) &&
            (SettingsManager.fastMode ||
             (tickCount % (5 * SettingsManager.pollFactor)) == 0)) {
          midlet.repaintMap();
        }

      }
      lastIndex = index;

      // Wait before polling again
      synchronized (this) {
        try {
          // stopTracking's notify cuts this wait short.
          wait(SettingsManager.fastMode ? 200 : 1000);
        } catch (InterruptedException ie) {
          // ignore
        }
      }
      // Slow mode adds 5 per one-second loop and rounds to a multiple of 5, so tickCount counts
      // 200 ms steps in both modes. For example, pollFactor 3 repaints every 15 ticks, which is 3
      // s.
      ++tickCount;
      if (!SettingsManager.fastMode) {
        tickCount += 4;
        tickCount -= (tickCount % 5);
      }
    }
  }

  /**
   * Handles a location update. Method should only be called when locking or
   * if a location update has occurred.
   *
   * @param  center  new location
   * @param  state   receiver state
   * @param  lock    whether to lock the map to the location
   */
  public void update(GeoPoint center, WorkerThread state, boolean lock) {
    boolean fix = state.done;

    // First update sets lock and queues tracking point upload (if enabled)
    if (firstRun) {
      // Applies to the first update only.
      if (SettingsManager.forceCenter) {
        lock = true;
      }
      if (SettingsManager.uploadPosition) {
        pendingUpload = true;
      }
      firstRun = false;
    }

    // Get old map position
    TileCoords coords = midlet.mapScreen.viewPoint == null ?
                        ((MapMarker) SettingsManager.placeListScreen.getFirstEntry()).screenPos :
                         midlet.mapScreen.viewPoint;

    // Lock zoom/pan to position
    if (lock) {
      midlet.mapScreen.moveTo(center,
                              coords.zoom,
                              coords.index,
                              true,
                              false);
    }

    // Update current position marker
    if (SettingsManager.showMyPosition ||
        SettingsManager.followMyPosition) {
      if (SettingsManager.fastMode ||
          (tickCount % (5 * SettingsManager.pollFactor)) == 0) {
        // Auto-lock to marker option
        if (SettingsManager.followMyPosition &&
            (midlet.mapScreen.navMode != 1) &&
            fix &&
            ((System.currentTimeMillis() - SettingsManager.lastUpdateTime) >
             (SettingsManager.trackInterval * 1000))) {
          midlet.mapScreen.moveTo(center,
                                  coords.zoom,
                                  coords.index,
                                  true,
                                  false);
        }

        // Update marker position
        if (SettingsManager.showMyPosition) {
          markers[0].point = center;
          // Cleared so the marker's screen position is recomputed for the new point.
          markers[0].screenPos = null;
          midlet.reloadLayers(true, false);
        }
      }
    }

    if (responseReady) {
      responseReady = false;
      pendingUpload = true;
    }

    // If server tracking enabled, periodically upload current location
    if (SettingsManager.uploadPosition &&
        ((tickCount % (5 * SettingsManager.refreshSeconds)) == 0 ||
         pendingUpload)) {
      // Cleared even when the fix time check below rejects the upload.
      pendingUpload = false;

      // Determine if we should update based on the fix time
      int fixTime = state.fixTime;
      // Uploads only when fixTime exceeds the latched value. The latch is set only once a session
      // exists, so registering does not block the first real upload.
      if (fixTime > lastFixTime) {

        // Remember last position
        lastPosition = center;

        // Latch newer fixes
        if (SettingsManager.sessionId != null) {
          lastFixTime = fixTime;
        }

        // Store extended position values
        if (state.suspended) {
          // Speed and heading are kept only when state.suspended; zero values are left out of the
          // request.
          speed = state.getSpeed();
          heading = state.getCourse();
        } else {
          speed = 0;
          heading = 0;
        }
        altitude = state.getAltitude();

        // Initial session
        if (SettingsManager.sessionId == null) {
          // Without a session it registers first. The position is kept in lastPosition meanwhile.
          SettingsManager.login(this);
        } else {
          // Post update
          StringBuffer url =
              new StringBuffer("http://www.gmap-track.com/api?v=1.05");
          url.append("&out=xml&m=location.set&sid=");
          url.append(SettingsManager.sessionId);
          url.append("&lon=");
          url.append(StringUtil2.formatFixed(lastPosition.x, 6));
          url.append("&lat=");
          url.append(StringUtil2.formatFixed(lastPosition.y, 6));
          if (speed > 0) {
            url.append("&spd=");
            // Adding 50 rounds to the nearest 100 before dividing; for example, 1234 becomes 12.
            url.append(StringUtil2.formatFixed((speed + 50) / 100, 1));
          }
          if (heading > 0) {
            url.append("&hd=");
            // Heading is rounded to whole degrees and wrapped. For example, 359600 gives (360100 %
            // 360000) / 1000 = 0.
            url.append((heading + 500) % 360000 / 1000);
          }
          // -1000000000 marks an unknown altitude
          if (altitude != -1000000000) {
            url.append("&alt=");
            url.append(StringUtil2.formatFixed((altitude + (altitude < 0 ? -50 : 50)) / 100, 1));
          }
          SettingsManager.downloader.enqueueUrl(url.toString());
        }
      }
    }
  }

  /**
   * Stops the location tracker thread.
   */
  public synchronized void stopTracking() {
    // notify wakes the run loop so it exits without waiting out the poll interval.
    stopRequested = true;
    notify();
  }
};
