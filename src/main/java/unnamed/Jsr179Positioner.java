package unnamed;

import javax.microedition.location.Criteria;
import javax.microedition.location.Location;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/** Position data receiver using the JSR 179 location API. */
public class Jsr179Positioner
        extends GpsReceiver
        implements TrackingUrls, LocationListener {

  private Criteria criteria;
  private LocationProvider provider;
  private Location lastLocation;
  private QualifiedCoordinates qualifiedCoords;

  public Jsr179Positioner() {
    // When the Sprint API is enabled, load its helper class by name. If that
    // fails, the Sprint API is turned off.
    if (SettingsManager.hasSprintLocation) {
      try {
        Class.forName("unnamed.LocationService").newInstance();
      } catch (Exception e) {
        Logger.logException(e, false, "Error initializing Sprint API");
        SettingsManager.hasSprintLocation = false;
      }
    }
  }

  /** Initialize the location provider and register this object as its listener. */
  public final boolean pollReceiver() {
    try {
      // The provider is built only on a call that finds criteria null: the first, or the first
      // after a close or a failed setup. Other calls just report the receiver as connected.
      if (!super.connected && criteria == null) {
        criteria = new Criteria();

        // High accuracy asks for 500 m accuracy, otherwise there is no
        // accuracy requirement.
        if (SettingsManager.highAccuracy) {
          criteria.setHorizontalAccuracy(500);
          criteria.setVerticalAccuracy(500);
        } else {
          criteria.setHorizontalAccuracy(0);
        }

        provider = LocationProvider.getInstance(criteria);

        // Fast updates request a 3 second interval, otherwise the provider's
        // default interval is used.
        if (SettingsManager.fastUpdates) {
          // Interval and timeout are 3 seconds. -1 keeps the provider's default maximum age.
          provider.setLocationListener(this, 3, 3, -1);
        } else {
          provider.setLocationListener(this, -1, -1, -1);
        }
      }
    } catch (Exception e) {
      Logger.logException(e, false, "Error initializing location services");
      criteria = null;
    }

    super.connected = true;
    return true;
  }

  public void locationUpdated(LocationProvider provider, Location location) {
    setLastLocation(location);
  }

  public void providerStateChanged(LocationProvider provider, int newState) {
  }

  /**
   * notify wakes run() if it is waiting in its loop for a fix.
   */
  private synchronized void setLastLocation(Location lastLocation) {
    this.lastLocation = lastLocation;
    notify();
  }

  /** This is the thread entry point for this receiver thread. */
  public void run() {
    while (!isStopped()) {

      // Wait until some map view that needs periodic updates shows up.
      if (!isEnabled()) {
        waitForData();
        continue;
      }

      if (!hasWork()) {
        pollReceiver();
      }

      // Do the main work loop as long as someone's waiting for position updates.
      Location location = null;
      while (hasWork() && !isStopped()) {

        // Here we wait until we get a position data update.
        synchronized (this) {
          // This is a single wait, not a loop. A wakeup from close(), or a spurious one, leaves
          // location null, and the check below skips it.
          if (lastLocation == null) {
            try {
              this.wait();
            } catch (InterruptedException e) {
            }
          }
          location = lastLocation;
          // Clearing the field makes sure each fix is processed only once.
          lastLocation = null;
        }
        if (location == null || !location.isValid()) {
          done = false;
          continue;
        }

        Jsr179Positioner p = this;

        // Get the qualified coordinates object from the location. This has the
        // latitude, longitude and altitude.
        QualifiedCoordinates qc = location.getQualifiedCoordinates();
        p.qualifiedCoords = qc;

        // Convert the JSR 179 location data into internal representation.
        p.speed = (int) (location.getSpeed() * 3600);
        // Course is stored in thousandths of a degree: 90.5 becomes 90500.
        p.course = (int) (location.getCourse() * 1000);
        if (p.speed == 0) {
          // A stationary fix has no usable heading, so course gets the same no-course value that
          // IdenPositioner uses.
          p.course = -1000000000;
        }

        // Store the position if coordinates are available.
        if (location != null &&
                p.qualifiedCoords != null) {
          p.suspended = true;
          p.done = true;
          p.fixTime = (int) (System.currentTimeMillis() / 1000);
          // Degrees are scaled to millionths (60.123456 becomes 60123456) and altitude metres to
          // millimetres. A NaN altitude casts to 0.
          p.latitude = (int) (qc.getLatitude() * 1E6);
          p.longitude = (int) (qc.getLongitude() * 1E6);
          p.altitude = (int) (qc.getAltitude() * 1000);
        }

        // Pass any NMEA sentences attached to the location on to the parser.
        String nmea;
        if ((nmea = location.getExtraInfo("application/X-jsr179-location-nmea")) != null) {
          String[] sentences = StringUtil2.split(nmea, '$');
          for (int i = 0; i < sentences.length; i++) {
            // Splitting drops the separator, so each sentence gets its leading '$' back.
            p.parseSentence("$" + sentences[i].trim());
          }
        }
      }
    }
  }

  public final GeoPoint getCurrent() {
    // This stays null until a fix with coordinates has been stored.
    if (qualifiedCoords == null) {
      return null;
    }
    return super.getCurrent();
  }

  public final synchronized void close(boolean stopProvider) {
    if (provider != null) {
      provider.reset();
      // Ends the updates to this receiver; the next poll registers it again.
      provider.setLocationListener(null, -1, -1, -1);
      criteria = null;
    }

    // Clears connected and wakes run() from its wait so it rechecks its loop conditions.
    super.close(stopProvider);
  }
}
