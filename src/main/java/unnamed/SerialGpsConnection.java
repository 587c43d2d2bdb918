package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * GPS connection class for comm connections. Sends a start command on connect and a stop
 * command while shutting down if the connection is "AT"-based.
 */
public class SerialGpsConnection extends GpsReceiver {
	private boolean errorLogged = false;

	private DataOutputStream out;

	private static final byte[] startCommand = new byte[] { '$', 'S', 'T', 'A', '\r', '\n' };

	private static final byte[] stopCommand = new byte[] { '$', 'S', 'T', 'O', '\r', '\n' };

	/**
	 * Connects this receiver.
	 */
	public final synchronized boolean pollReceiver() {
		try {
			// Only comm: tracker types are handled here; any other type, including an empty one,
			// reports not connected.
			if (SettingsManager.trackerType.length() == 0	|| !SettingsManager.trackerType.startsWith("comm:")) {
				return false;
	        }
			try { 
		        String ttype = SettingsManager.trackerType; 
		        // Without a ';' parameter list the port gets 4800 baud, e.g. comm:COM1 is opened
		        // as comm:COM1;baudrate=4800.
		        if (ttype.indexOf(';') < 0) ttype+=";baudrate=4800";
		        connection = Connector.open(ttype);
			} catch (ConnectionNotFoundException e) {
				Logger.logException(e, false, "Error connecting to " + SettingsManager.trackerType);
                // The fallback prefixes the configured string as stored, without the added baud
                // rate.
                connection = Connector.open("nokia" + SettingsManager.trackerType);
            }
			input = ((StreamConnection)connection).openDataInputStream();
			connected = true;
			Logger.debug("(Re-)connected to GPS");
			
			out = null;
			// out stays null unless the start command was sent, so close sends the stop command
			// only on AT ports.
			if (SettingsManager.trackerType.startsWith("comm:at")
				|| SettingsManager.trackerType.startsWith("comm:AT")) {
				
				// try sending start command
				out = ((StreamConnection)connection).openDataOutputStream();
				out.write(startCommand);
				out.flush();
				Logger.debug("Sent start command");
			}
		} catch (Exception e) {
			// Only the first failure is logged, so repeated polling failures do not fill the log.
			if (!errorLogged) {
				errorLogged = true;
				Logger.logException(e, false, "Error connecting to GPS");
			}
			close(false);
		}
		return connected;
	}

	/**
	 * Disconnect this receiver.
	 */
	public final synchronized void close(boolean notify) {
		try {
			if (out != null) {
				// A device that is gone fails the stop command; the streams and the port are
				// closed all the same.
				try {
					out.write(stopCommand);
					out.flush();
					Logger.debug("Sent stop command");
				} catch (IOException e) {
					Logger.logException(e, false, "Error closing connection");
				}
				out.close();
			}
			if (input != null) input.close();
			if (connection != null) connection.close();
		} catch (IOException e) {
			Logger.logException(e, false, "Error closing connection");
		}
		
		// The fields are reset even when closing threw, so the next poll opens a fresh connection.
		connection = null;
		input = null;
		connected = false;
		// close(false) from a failed connect leaves waiting threads asleep.
		if (notify) {
			notify();
		}
	}
}
