/*
 * Receives locations sent by SMS and shows them on the map. run opens message connections while
 * listening is set, taking them from the push registry when auto-start is registered and otherwise
 * from port 4627; when listening is cleared, it closes them all, so setListening must be called
 * before run. registerAutoStart and unregisterAutoStart manage the push registration for that port
 * using the sender filter. Each message is received in notifyIncomingMessage and parsed by
 * handleSmsPayload, either as an NMEA RMC sentence or as free text with a quoted label and two
 * numbers; the bits of smsActions decide whether a marker is added, the map is centred, or both.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SmsLocationReceiver implements TrackingUrls, Startable, MessageListener {
	/**
	 * Open connections that have this object as their listener.
	 */
	private Vector connections = new Vector();
	private boolean listening;
	/**
	 * Whether the push registration is taken to exist; registerAutoStart sets it even when
	 * registration throws.
	 */
	private boolean autoStartRegistered;

									// object methods ----------

	public final void setListening(final boolean flag) {
		this.listening = flag;
	}
	
	private void closeConnections() {
		while (!this.connections.isEmpty()) {
			final MessageConnection conn = (MessageConnection) this.connections.firstElement();
			if (conn != null) {
				try {
					// The listener is detached before closing, so the closing connection sends no
					// further callbacks.
					conn.setMessageListener(null);
					conn.close();
				} catch (final Exception e) {
					Logger.logException(e, false, "Error closing message connection");
				}
				this.connections.removeElementAt(0);
			}
		}
	}
	
	public void run() {
		if (!this.listening) {
			this.closeConnections();
			return;
		}
		if (this.autoStartRegistered) {
			try {
				// The true argument lists only connections with pending input; if there are none,
				// every registered connection is opened instead.
				String[] connections = PushRegistry.listConnections(true);
				if (connections.length == 0) connections = PushRegistry.listConnections(false);
				for (int i = connections.length - 1; i >= 0; --i) {
					try {
						final MessageConnection source = (MessageConnection) Connector.open(connections[i]);
						source.setMessageListener(this);
						Logger.debug("Started receiving SMS messages on " + connections[i]);
						this.connections.addElement(source);
					} catch (final Exception ec) {
						Logger.logException(ec, false, "Error listening for auto-start messages");
					}
				}
			} catch (final Exception e) {
				Logger.logException(e, false, "Error listening for auto-start messages");
			}
		}
		// Port 4627 is opened directly only when no push connection was opened.
		if (this.connections.size() == 0) {
			try {
				final MessageConnection source = (MessageConnection) Connector.open("sms://:4627");
				source.setMessageListener(this);
				Logger.debug("Started receiving SMS messages on sms://:4627");
				this.connections.addElement(source);
			} catch (final Exception e) {
				Logger.logException(e, false, "Error listening for messages");
			}
		}
	}
	
	public final void registerAutoStart() {
		if (this.autoStartRegistered) return;
		try {
			final String[] connections = PushRegistry.listConnections(false);
			if (connections != null) {
				for (int i = 0; i < connections.length; ++i)
					if (connections[i] != null && connections[i].equals("sms://:4627")) {
						this.autoStartRegistered = true;
						return;
					}
			}
			if (!this.autoStartRegistered) {
				// The registration names this MIDlet's class, so an incoming SMS from a sender
				// matching the filter can start the application.
				PushRegistry.registerConnection("sms://:4627", PlaceListScreen.appController.midlet.getClass().getName(), SettingsManager.smsSenderFilter);
				Logger.debug("Registered auto-start on SMS");
			}
		} catch (final Exception e) {
			Logger.logException(e, false, "Error registering SMS auto-start");
		}
		this.autoStartRegistered = true;
	}

	public final void unregisterAutoStart() {
		if (!this.autoStartRegistered) return;
		try {
			if (PushRegistry.unregisterConnection("sms://:4627"))
				Logger.debug("Unregistered auto-start on SMS");
			else Logger.debug("Could not unregister auto-start on SMS");
		} catch (final Exception e) {
			Logger.logException(e, false, "Error unregistering SMS auto-start");
		}
		this.autoStartRegistered = false;
	}
	
									// SMS receiving ----------
	
	public void notifyIncomingMessage(MessageConnection connection) {
		Message message;
		try {
			// If receive fails, the message is logged and dropped.
			message = connection.receive();
		} catch (final Exception e) {
			Logger.logException(e, false, "Error receiving message");
			return;
		}
		Logger.debug("Received SMS from " + message.getAddress());
		if (message instanceof TextMessage) {
			final TextMessage tm = (TextMessage) message;
			final String payload = tm.getPayloadText();
			message.getAddress();
			handleSmsPayload(payload);
		} else if (message instanceof BinaryMessage) {
			final BinaryMessage bm = (BinaryMessage) message;
			// A binary payload is turned into text and parsed the same way as a text message.
			final String payload = StringUtil2.bytesToString(bm.getPayloadData());
			message.getAddress();
			handleSmsPayload(payload);
		}
	}

	private static void handleSmsPayload(String text) {
		String lat = null;
		String lon = null;
		String label = null;
		text = text.trim();
		if (!text.startsWith("$GPRMC")) {
			// Free text is split into runs of digits, '.', '+' and '-' that are checked as
			// numbers; the first number is the latitude and the second the longitude. Text inside
			// the first pair of quotes becomes the label. For example, "Home" 52.37 4.89 gives
			// label Home, latitude 52.37 and longitude 4.89.
			final char[] chars = text.toCharArray();
			final char[] n = new char[chars.length];
			int p = 0;
			boolean quoted = false;
			for (int i = 0; i < chars.length; ++i) {
				final char c = chars[i];
				if (c == '"') {
					quoted = !quoted;
					if (!quoted && label == null) {
						label = new String(n, 0, p);
						p = 0;
					}
				} else if ((quoted && label == null) || (c >= '0' && c <= '9') || c == '.' || c == '+' || c == '-')
					n[p++] = c;
				else if (p > 0) {
					final String nstr = new String(n, 0, p);
					p = 0;
					if (StringUtil2.isNumeric(nstr)) {
						if (lat == null) lat = nstr;
						else if (lon == null) lon = nstr;
					}
				}
			}
			// A number at the very end of the text has no separator after it, so it is handled
			// here as the longitude, unless it lies inside an unclosed first quote.
			if (p > 0 && lon == null && (!quoted || label != null)) {
				final String nstr = new String(n, 0, p);
				if (StringUtil2.isNumeric(nstr)) lon = nstr;
			}
		} else {
			// The checksum after '*' is dropped. A sentence needs at least 12 fields, and status V
			// in field 2 rejects it; fields 3 to 6 hold the latitude and longitude, each with its
			// hemisphere.
			final String[] gprmc = StringUtil2.split(text, '*');
			final String[] rmc = StringUtil2.split(gprmc[0], ',');
			if (rmc.length < 12) return;
			if (rmc[2].equals("V")) return;
			lat = StringUtil2.formatFixed(StringUtil2.parseCoordinatePair(rmc[3], rmc[4]), 6);
			lon = StringUtil2.formatFixed(StringUtil2.parseCoordinatePair(rmc[5], rmc[6]), 6);
		}
		if (lat != null && lon != null) {
			Logger.debug("Location received over SMS, name=\"" +
					(label != null ? label : "(null)") + '"');
			// Longitude becomes x and latitude becomes y, in millionths of a degree.
			final GeoPoint ll = new GeoPoint(
					StringUtil2.parseFixed(lon, 6),
					StringUtil2.parseFixed(lat, 6));
			// flag 2: add a marker for named locations
			if ((SettingsManager.smsActions & 2) != 0
					&& label != null) {
				final TileCoords pos = PlaceListScreen.appController.mapScreen.viewPoint;
				SettingsManager.placeListScreen.addEntry(new DetailMarker(label, ll, pos.zoom, pos.index));
				// Layers are reloaded here only when bit 1 is clear; with bit 1 set, the map is
				// moved instead.
				if ((SettingsManager.smsActions & 1) == 0)
					PlaceListScreen.appController.reloadLayers(true, false);
			}
			// flag 1: center the map on the received location
			if ((SettingsManager.smsActions & 1) != 0)
				PlaceListScreen.appController.mapScreen.moveTo(ll, true, false);
		}
	}
}
