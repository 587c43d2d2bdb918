package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * GPS connection over a local TCP socket on port 20175.
 */
public class TcpGpsConnection extends GpsReceiver {
	private boolean errorLogged = false;
	private boolean connectRequested = false;
	private boolean wasConnected = false;
	public final synchronized void wake() {
		connectRequested=true;
		super.wake();
	}
	/**
	 * Connects this receiver, if a connection was requested or made before.
	 */
	public final synchronized boolean pollReceiver() {
		try {
			// Connects only after wake() or once a connection has succeeded. wasConnected is never
			// cleared, so later polls reconnect after a drop.
			if (connectRequested || wasConnected) { 
				// The request is consumed even when the tracker type is not TCP or the connect
				// fails.
				connectRequested=false;
				if (SettingsManager.trackerType.length() == 0	|| !SettingsManager.trackerType.equals("TCP")) {
					return false;
				}
				
				connection = Connector.open(StringUtil2.normalizeUrl("socket://127.0.0.1:20175"));
				input = ((StreamConnection)connection).openDataInputStream();
				connected = true;
				wasConnected=true;
				Logger.debug("(Re-)connected to GPS");
			} 
		} catch (Exception e) {
			if (!errorLogged) {
				errorLogged = true;
				Logger.logException(e, false, "Error connecting to GPS");
			}
			close(false);
		}
		return connected;
	}

	public final synchronized void halt() {
		stopped = true;
		if (SettingsManager.keepAlive)
			tick();
		else
			notify();
	}
	
}
