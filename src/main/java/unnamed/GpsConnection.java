package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * GPS receiver connected to a Bluetooth device over a serial port profile URL.
 */
public class GpsConnection extends GpsReceiver {

	/** Internal flag to retry the connection */
	private boolean reconnectRequested;

	/** Whether an error has already been reported */
	private boolean errorLogged;

	/** Whether a connection was made before, so later polls reconnect */
	private boolean keepAlive;
	/**
	 * Requests a reconnect and wakes up the thread.
	 */
	public final synchronized void wake() {
		// The flag is set before waking, so the woken poll sees the request; both happen under
		// this object's lock.
		this.reconnectRequested = true;
		super.wake();
	}

	/**
	 * (Re-)connects to the configured Bluetooth GPS when requested or after an earlier connection.
	 * @return		GPS receiver connection status, false if no Bluetooth URL is configured
	 */
	public final synchronized boolean pollReceiver() {
		// Only a request or an earlier successful connection leads to a connect attempt.
		if (this.reconnectRequested || this.keepAlive) {
			// (Re-)connect to the configured Bluetooth GPS
			this.reconnectRequested = false;
			try {
				// An empty or non-btspp URL returns false without connecting. The request flag is
				// already cleared, so without keepAlive a new wake is needed to retry.
				if (SettingsManager.trackerType.length() == 0 ||
						!SettingsManager.trackerType.startsWith("btspp://")) {
					return false;
				}
				this.connection = Connector.open(SettingsManager.trackerType);
				this.input = ((StreamConnection) this.connection).openDataInputStream();
				this.connected = true;
				this.keepAlive = true;
				Logger.debug("(Re-)connected to GPS");
			} catch (Exception e) {
				// Only the first failure is logged, since nothing here clears errorLogged.
				if (!this.errorLogged) {
					this.errorLogged = true;
					Logger.logException(e, false, "Error connecting to GPS");
				}
				this.close(false);
			}
		}
		return this.connected;
	}

	/**
	 * Flags the thread to stop, and notifies it if it's sleeping.
	 * This method is thread safe.
	 */
	public final synchronized void halt() {
		this.stopped = true;
		// This runs under the lock, so notify is legal. With waitOnStop, tick is used instead.
		if (SettingsManager.waitOnStop) {
			this.tick();
		} else {
			this.notify();
		}
	}
}
