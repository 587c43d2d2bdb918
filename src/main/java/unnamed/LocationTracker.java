package unnamed;

import com.motorola.location.AggregatePosition;
import com.motorola.location.PositionListener;
import com.motorola.location.PositionSource;

import javax.microedition.io.Connector;

/**
   GPS source using the Motorola proprietary location API
*/
public class LocationTracker extends GpsReceiver implements PositionListener {
	private PositionSource positionSource;
	private AggregatePosition motorolaTrackerObject;

	public final boolean pollReceiver() {
		// connected is set even when opening fails, so later calls do not retry the open. A close
		// clears connection, so choosing the source again opens and listens anew.
		if (!connected&&connection==null)
			try {
				connection = Connector.open("location://");
				positionSource = (PositionSource)connection;
				positionSource.addPositionListener(this);
				positionSource.generatePosition(5,
				  1000, 0);
			} catch (Exception e) {
				Logger.logException(e, false, "Error initializing location services");
			}
		connected = true;
		return true;
	}

	/** Takes each position the location API reports as the current fix. */
	public final synchronized void positionUpdated(final AggregatePosition position) {
		motorolaTrackerObject = position;
		latitude = position.getLatitude();
		longitude = position.getLongitude();
		speed = position.getSpeed() * 1000;
		course = position.getTravelDirection() * 1000;
		altitude = position.getAltitude() * 1000;
		fixTime = (int) (System.currentTimeMillis() / 1000);
		suspended = true;
		done = true;
	}

	public final synchronized void close(final boolean expectLost) {
		// positionSource stays null until an open succeeds, so a failed or untried open skips it.
		if (positionSource != null)
			positionSource.removePositionListener(this);
		super.close(expectLost);
	}

	public void run() {
		while (!isStopped()) {
			if (!isEnabled()) {
				waitForData();
				continue;
			}
			// (re)connect if not yet running
			if (!hasWork())
				pollReceiver();
			while (hasWork()&&!isStopped()) {
				synchronized (this) {
					try {
						// Waits at most 2 s per round before discarding the last position and
						// requesting a new one.
						wait(2000);
					} catch (InterruptedException ix) {
					}
					motorolaTrackerObject = null;
				}
				done = false;
				if (positionSource != null)
					positionSource.generatePosition(5,
					  1000, 0);
			}
		}
	}

}
