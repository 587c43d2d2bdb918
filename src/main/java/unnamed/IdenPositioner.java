package unnamed;

import com.mot.iden.device.StatusManager;
import com.motorola.iden.position.AggregatePosition;

import javax.microedition.io.Connector;

public class IdenPositioner extends GpsReceiver {

	private GpsPollThread worker;
	public AggregatePosition pendingPosition;
	private AggregatePosition lastPosition;

	public final boolean pollReceiver() {
		if (!super.connected) {
			try {
				// Initialize position data polling service.
				connection = Connector.open("mposition:delay=" +
						(StatusManager.getStatus(1) > 0 ? "low" : "high"));
				super.connected = true;

				// Wake up the polling thread.
				synchronized (worker) {
					worker.notify();
				}
			} catch (Exception e) {
				Logger.logException(e, false, "Error initializing iDEN positioning");
			}
		}
		// This stays false while opening fails, so run() keeps retrying.
		return super.connected;
	}

	public void run() {
		// Create and spawn sub-thread for asynchronous collection of position
		// data as it arrives from the position engine.
		worker = new GpsPollThread(this);
		worker.start();

		// The first initialization attempt is made without waiting.
		boolean firstLaunch = true;

		while (!isStopped()) {
			suspended = false;
			done = false;

			// Sleep until we have someone to report the data to.
			if (!isEnabled()) {
				waitForData();
				continue;
			}

			// Keep trying to initialize the receiver until there is work to do.
			while (!hasWork() && !isStopped()) {
				if (!firstLaunch) {
					waitForData();
				} else {
					firstLaunch = false;
				}
				pollReceiver();
			}

			// Main loop. Wait for position data from the sub-thread.
			AggregatePosition pos = null;
			while (hasWork() && !isStopped()) {
				// Empty the position variable after we've grabbed the
				// latest position data.
				synchronized (this) {
					// This is a single wait. A wakeup with nothing pending leaves pos null, and
					// that case is skipped below.
					if (pendingPosition == null) {
						try {
							this.wait();
						} catch (InterruptedException e) {
						}
					}
					pos = pendingPosition;
					pendingPosition = null;
				}
				if (pos == null) {
					done = false;
					continue;
				}

				IdenPositioner p = this;

				if (pos.hasLatLon()) {
					p.suspended = true;
					p.done = true;
					p.fixTime = (int) (System.currentTimeMillis() / 1000);
					// getCurrent() returns null whenever this is null, that is, after a position
					// without latitude and longitude.
					p.lastPosition = pos;

					// Latitude and longitude come as strings with a leading
					// hemisphere letter, so convert them first.
					String lat = pos.getLatitude(1);
					String lon = pos.getLongitude(1);
					p.latitude = StringUtil2.parseFixed(parseCoordinate(lat), 6);
					p.longitude = StringUtil2.parseFixed(parseCoordinate(lon), 6);
				} else {
					p.lastPosition = null;
				}

				// Speed and course are only used when their uncertainty is reported.
				if (pos.hasSpeedUncertainty()) {
					p.speed = pos.getSpeed() * 1000;
					p.course = pos.getTravelDirection() * 1000;
				} else {
					p.speed = 0;
					// Same no-course value that Jsr179Positioner uses for a stationary fix.
					p.course = -(int) 1E9;
				}
				// Without reported uncertainty, the previous altitude is kept.
				if (pos.hasAltitudeUncertainty()) {
					p.altitude = pos.getAltitude() * 1000;
				}
			}
		}
	}

	/** Replace a leading 'S' or 'W' with a minus sign and drop any other leading letter. */
	private static String parseCoordinate(String s) {
		// s must be non-empty. "W 3.2" gives "-3.2" and "N45.1" gives "45.1".
		char suffix = s.charAt(0);
		return ((suffix == 'S' || suffix == 'W') ? "-" : "") +
				s.substring(1).trim();
	}

	public final GeoPoint getCurrent() {
		if (lastPosition == null) {
			return null;
		}
		return super.getCurrent();
	}

	public final synchronized void close(boolean stopProvider) {
		// Close the connection and wake up the polling thread.
		super.close(stopProvider);
		synchronized (worker) {
			// Same monitor that pollReceiver() notifies.
			worker.notify();
		}
	}
}
