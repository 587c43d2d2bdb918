package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Base class for UI screens that show a list of MapMarker objects.
 */
public abstract class PlaceListScreen extends CommandSet implements CommandListener {

	/** Singleton empty MapMarker array */
	public static final MapMarker[] EMPTY_PLACES = new MapMarker[0];

	/** List of MapMarker items, not including deleted ones */
	public MapMarker[] places;
	/** List of MapMarker items, used for UI contents */
	public MapMarker[] visiblePlaces;
	/** Title of the description list, also appears on the form */
	public String title;
	/** Loading flag */
	public boolean loading;
	/** Refreshing flag */
	public boolean refreshing;
	/** Stored strings, written by save() and read by load() */
	public ObjectList placeStore;

	/** Thread to refresh dynamic content in the background */
	public RefreshThread refreshThread;
	/** List of refresh threads, used to shutdown */
	private static Vector activeThreads;
	/** A dialog to show messages */
	public static Form messageForm;
	/** Multi-purpose dialog text */
	private static StringItem messageText;
	/** Main list of the screen */
	public static List mainList;
	/** List of places */
	public static List placeList;
	/** Displays the description list for a place */
	public static List detailList;
	/** Default command for the description list when not in command mode */
	private static Command detailCommand;
	/** Commands for the description list */
	private static Command[] detailCommands;
	/** Shared form */
	public static Form resultForm;
	/** Parent MainMidlet instance, from which all screens start*/
	public static MainMidlet appController;

	/**
	 * Shuts down the refresh threads.
	 */
	public static void stopAllThreads() {
		// activeThreads is created by initScreens, which must run first. Threads are cancelled
		// here but stay in the vector.
		for (int i = 0, length = PlaceListScreen.activeThreads.size(); i < length; ++i) {
			((RefreshThread) PlaceListScreen.activeThreads.elementAt(i)).cancel();
		}
	}

	/**
	 * Starts or stops the screen refresh thread.
	 * @param force		a positive refresh interval to start or update the thread, otherwise the thread is stopped
	 */
	public final synchronized void setRefreshInterval(int force) {
		// A positive interval starts one thread per screen on first use and afterwards only
		// changes its interval. Zero or less cancels the thread and drops it from activeThreads.
		if (force > 0) {
			if (this.refreshThread == null) {
				this.refreshThread = new RefreshThread(this, force);
				this.refreshThread.start();
				PlaceListScreen.activeThreads.addElement(this.refreshThread);
			} else {
				this.refreshThread.setInterval(force);
			}
		} else if (this.refreshThread != null) {
			this.refreshThread.cancel();
			PlaceListScreen.activeThreads.removeElement(this.refreshThread);
			this.refreshThread = null;
		}
	}

	/**
	 * Initialisation constructor, helps subclasses not overriding construction.
	 * @param title		the initial screen title, overridden by subclasses
	 */
	public final void init(String title) {
		this.title = title;
		// Every screen starts on the shared zero-length array instead of allocating its own.
		// places and visiblePlaces are replaced later, not filled.
		this.places = PlaceListScreen.EMPTY_PLACES;
		this.visiblePlaces = this.places;
		// The store starts out empty; load adds to it.
		this.placeStore = new ObjectList(20);
	}

	/**
	 * Initialise all read-only screens.
	 * @param app	the parent MainMidlet instance
	 */
	public static final void initScreens(MainMidlet app) {
		// This must run before any other static member is used, since the lists, forms and thread
		// vector are all created here.
		PlaceListScreen.appController = app;
		// Set up the main list for this instance
		final List mainList = new List("", Choice.IMPLICIT);
		PlaceListScreen.mainList = mainList;
		if (SettingsManager.hasMidp2) {
			// With useSelectCommand, the command is bound to the select action; otherwise it is an
			// ordinary menu command.
			mainList.setSelectCommand(CommandSet.selectCommand);
		} else {
			mainList.addCommand(CommandSet.selectCommand);
		}
		mainList.addCommand(CommandSet.cancelCommand);
		// Set up the shared details list for this instance
		PlaceListScreen.detailList = new List("", Choice.IMPLICIT);
		PlaceListScreen.detailCommand = null;
		// This is an empty array, not null, so the first setDetailCommands call can loop over it.
		PlaceListScreen.detailCommands = new Command[0];
		// Set up the place list for this instance
		final List placeList = new List("", Choice.IMPLICIT);
		PlaceListScreen.placeList = placeList;
		if (SettingsManager.hasMidp2) {
			placeList.setSelectCommand(CommandSet.selectCommand);
		} else {
			placeList.addCommand(CommandSet.selectCommand);
		}
		placeList.addCommand(CommandSet.backCommand);
		// Initialise shared objects for this class
		PlaceListScreen.messageForm = new Form("");
		PlaceListScreen.messageText = new StringItem("", "");
		PlaceListScreen.messageForm.append(PlaceListScreen.messageText);
		PlaceListScreen.messageForm.addCommand(CommandSet.cancelCommand);
		PlaceListScreen.activeThreads = new Vector();
	}

	/**
	 * Gets all current places of this screen.
	 * @return	a list of all stored MapMarker objects
	 */
	public MapMarker[] getPlaces() {
		return this.places;
	}

	/**
	 * Drops the selection when the selected marker belongs to this screen.
	 */
	public final void clearSelection() {
		for (int i = 0; i < this.places.length; ++i) {
			if (this.places[i] == MapMarker.selected) {
				MapMarker.selected = null;
			}
		}
	}

	/**
	 * Displays the messageForm screen.
	 * @param listener		the result screen or button response handler
	 * @param title			the title text
	 * @param text			the info text
	 */
	public static void showMessage(CommandListener listener, String title, String text) {

		// Build screen and display it
		PlaceListScreen.messageForm.setTitle(title);
		PlaceListScreen.messageText.setText(text);
		// The single shared form takes the latest listener, replacing any earlier one.
		PlaceListScreen.messageForm.setCommandListener(listener);
		PlaceListScreen.appController.display.setCurrent(PlaceListScreen.messageForm);
	}

	/**
	 * Helper method for handling error messages.
	 * @param message	the error message to log
	 * @param title		the text shown as first entry of the description list
	 * @param item		the description list title
	 * @param boot		if the description screen needs to be initialised
	 */
	public final void loadPlaces(String message, String title, String item, boolean boot) {

		Logger.error(message);
		// Places are always cleared, but only with boot is the empty list shown.
		this.places = PlaceListScreen.EMPTY_PLACES;
		if (boot) {
			this.visiblePlaces = this.places;
			this.title = title;
			// item becomes the list title, and title becomes its first entry.
			PlaceListScreen.showPlaces(item, this.title, this.visiblePlaces);
			PlaceListScreen.appController.display.setCurrent(PlaceListScreen.detailList);
		}
	}

	/**
	 * Sets the commands to display in the details list.
	 * @param detailCommand		the default details list command to use in command mode
	 * @param detailCommands	list of additional commands for details list
	 */
	public static final void setDetailCommands(Command detailCommand, Command[] detailCommands) {
		// Remove the previous commands
		try {
			if (PlaceListScreen.detailCommand != null) {
				PlaceListScreen.detailList.removeCommand(PlaceListScreen.detailCommand);
			}
		} catch (Exception e) {}
		// The old commands are detached before the fields are overwritten, because afterwards
		// nothing refers to them. Removal errors are ignored.
		for (int i = 0;i < PlaceListScreen.detailCommands.length;i++) {
			try {
				PlaceListScreen.detailList.removeCommand(PlaceListScreen.detailCommands[i]);
			} catch (Exception e) {}
		}
		// The main command is the select command in select mode
		PlaceListScreen.detailCommand = detailCommand;
		// detailCommands must not be null, because its length is read here and on the next call.
		PlaceListScreen.detailCommands = detailCommands;
		if (SettingsManager.hasMidp2) {
			PlaceListScreen.detailList.setSelectCommand(PlaceListScreen.detailCommand);
		} else {
			PlaceListScreen.detailList.addCommand(PlaceListScreen.detailCommand);
		}
		for (int i = 0;i < PlaceListScreen.detailCommands.length;i++) {
			PlaceListScreen.detailList.addCommand(PlaceListScreen.detailCommands[i]);
		}
	}

	/**
	 * Populates the descriptions screen.
	 * @param title		screen title to show
	 * @param first		first descriptions entry, separate from address items
	 * @param places	the MapMarker items containing strings and icons to add
	 */
	public static final void showPlaces(String title, String first, MapMarker[] places) {

		// Build list
		PlaceListScreen.detailList.setTitle(title);
		StringUtil2.clearList(PlaceListScreen.detailList);
		// When first is given, it takes index 0 and shifts each place to index i+1; selectNearest
		// relies on this.
		if (first != null) {
			PlaceListScreen.detailList.append(first, null);
		}
		for (int i = 0; i < places.length; ++i) {
			MapMarker viewPoint = places[i];
			PlaceListScreen.detailList.append(viewPoint.label, viewPoint.markerImage);
		}
		// Selecting index 0 needs at least one entry, so a null first with no places throws here.
		PlaceListScreen.detailList.setSelectedIndex(0, true);
	}

	/**
	 * Obtains the title of sub-screens.
	 * @return	the name of the screen
	 */
	public abstract String getTitle();

	/**
	 * Obtains an icon describing the screen.
	 * @return	the small image to display next to the entry
	 */
	public Image getIcon() {
		return null;
	}

	/**
	 * Callback for subclasses to handle item selection events.
	 */
	public abstract void onSelect();

	/**
	 * Parses an Atom/RSS feed into an array of MapMarker points.
	 * Atom feeds are detected by their namespace; positions are read from geo:Point elements.
	 * @param namespace			the default item name for the response
	 * @param xml				the XML fragment to parse
	 * @param count				the number of items to process
	 * @return					an optimal-length array containing all MapMarker points
	 * @see #createAtomPlace(String, GeoPoint, String, boolean)
	 */
	private MapMarker[] parseAtomPlaces(String namespace, String xml, int count) {
		MapMarker viewPoint;
		// count is only the capacity. Unused slots are trimmed away at the end.
		MapMarker[] mapMarkers = new MapMarker[count];
		int length = 0;
		// Check feed type (Atom or RSS) using namespace
		boolean atom = xml.indexOf("http://www.w3.org/2005/Atom") >= 0;
		try {
			String rest = xml;
			String item = null;
			// Extract both item elements and geometry data
			for (int n = 0; n < count; ++n) {
				// Extract next item
				String item2 = atom ? "entry" : "item";
				item = StringUtil2.extractValue(rest, item2, false, false);
				if (item == null) {
					break;
				}
				// Move rest past the start of this element
				int anchor = rest.indexOf("<"+item2);
				// For "entry", this moves 6 characters past the tag start, so the next search
				// finds the following element.
				rest = rest.substring(anchor + item2.length() + 1);
				// Use the item title, default to the given name
				String dcTitle = StringUtil2.extractValue(item, "title", false, false);
				if (dcTitle == null) {
					dcTitle = namespace;
				}
				// Geographic data is wrapped in geo:Point
				final String geoPoint = StringUtil2.extractValue(item, "geo:Point", false, false);
				if (geoPoint == null) {
					// An item without geo:Point is skipped
					continue;
				}
				// Extract coordinates and convert to fixed point
				String geoX = StringUtil2.extractValue(geoPoint, "geo:long", false, false).trim();
				int lng = StringUtil2.parseFixed(geoX, 6);
				String geoY = StringUtil2.extractValue(geoPoint, "geo:lat", false, false).trim();
				int lat = StringUtil2.parseFixed(geoY, 6);
				// Create a MapMarker and add it to the list
				viewPoint = createAtomPlace(dcTitle, new GeoPoint(lng, lat), item, atom);
				// The default createAtomPlace returns null, which is stored as is, so without an
				// override the result holds only nulls.
				mapMarkers[length++] = viewPoint;
			}
		} catch (Exception e) {
			// Any exception ends parsing but keeps the markers collected so far.
			Logger.debug("XML parsing ended, " + length + " places processed");
		}
		// Minimise memory usage by trimming array before returning
		MapMarker[] places2 = new MapMarker[length];
		System.arraycopy(mapMarkers, 0, places2, 0, length);
		return places2;
	}

	/**
	 * Parses a KML file into an array of MapMarker points.
	 * @param namespace			the default item name for the response
	 * @param xml				the XML fragment to parse
	 * @param count				the number of items to process
	 * @param googleSoap		whether content without a kml element is parsed as an Atom/RSS feed
	 * @return					an optimal-length array containing all MapMarker points
	 * @see #createPlace(String, GeoPoint, String)
	 */
	public final MapMarker[] parsePlaces(String namespace, String xml, int count, boolean googleSoap) {
		if (googleSoap && xml.indexOf("<kml") < 0) {
			// Content lacking "<kml" goes to the Atom/RSS parser only when googleSoap is set.
			return parseAtomPlaces(namespace, xml, count);
		}
		MapMarker viewPoint;
		MapMarker[] mapMarkers = new MapMarker[count];
		int length = 0;
		try {
			// Check for the non-placemark "Did you mean:"
			boolean suggestions = xml.indexOf("<Folder><name>Did you mean:</name>") >= 0;
			String rest = xml;
			String item = null;
			// Extract both item elements and geometry data
			while (length < count) {
				// Extract next item
				item = StringUtil2.extractValue(rest, "Placemark", false, false);
				if (item == null) {
					break;
				}
				// Move rest past the start of this element
				final int next = rest.indexOf("<Placemark")+10;
				// 10 is the length of "<Placemark", so rest starts just past this tag.
				rest = rest.substring(next);
				// Try to get place label from KML
				String description = null;
				try {
					// If the name can't be read, description stays null and the item is still
					// kept.
					description = StringUtil2.extractValue(item, "name", false, false);
				} catch (Exception e) {
				}
				// Suggestions in "Did you mean:" lists carry no coordinates
				GeoPoint geoPoint = null;
				// In suggestion lists, geoPoint stays null for every marker.
				if (!suggestions) {
					String geoBracket = StringUtil2.extractValue(item, "Point", false, false);
					String geoLong = geoBracket == null ? null : StringUtil2.extractValue(geoBracket, "coordinates", false, false);
					// A Placemark without a Point, such as a line, is skipped
					if (geoLong == null) {
						continue;
					}
					// Coordinates are given as longitude,latitude[,altitude]
					int lng = 0, lat = 0;
					int geoIndex = geoLong.indexOf(",");
					if (geoIndex < 0) {
						break;
					}
					// For "-0.12,51.5,0", this takes "-0.12" as longitude and "51.5" as latitude;
					// the altitude is ignored.
					String geoX = geoLong.substring(0, geoIndex);
					lng = StringUtil2.parseFixed(geoX.trim(), 6);
					// Latitude ends at the next comma or at the end
					int geoEnd = geoLong.indexOf(",", geoIndex+1);
					if (geoEnd < 0) {
						geoEnd = geoLong.length();
					}
					String geoY = geoLong.substring(geoIndex+1, geoEnd);
					lat = StringUtil2.parseFixed(geoY.trim(), 6);
					geoPoint = new GeoPoint(lng, lat);
				}
				// Create a placemark and add it to the list
				viewPoint = createPlace(description, geoPoint, item);
				// A null from the default createPlace is stored as is.
				mapMarkers[length++] = viewPoint;
			}
		} catch (Exception e) {
			Logger.debug("XML parsing ended, " + length + " places processed");
		}
		// Minimise memory usage by trimming array before returning
		MapMarker[] places2 = new MapMarker[length];
		System.arraycopy(mapMarkers, 0, places2, 0, length);
		return places2;
	}

	/**
	 * Fills in the MapMarker details. This is called by the parent parsePlaces method.
	 * Returns null by default; subclasses create their markers.
	 * @param description		the place label as given in the name element
	 * @param geoPoint			the position parsed from the coordinates element
	 * @param item				the full item XML fragment to extract metadata
	 * @return					a MapMarker for a specific implementation
	 */
	public MapMarker createPlace(String description, GeoPoint geoPoint, String item) {
		return null;
	}

	/**
	 * Fills in Atom/RSS details. This is called by the parent parseAtomPlaces method.
	 * Returns null by default; subclasses create their markers.
	 * @param description		the place label as given in the title element
	 * @param geoPoint			the position parsed from the geo:Point element
	 * @param item				the full item XML fragment to extract metadata
	 * @param isAtom			whether the XML is Atom ("entry") or RSS ("item")
	 * @return					a MapMarker for a specific implementation
	 */
	public MapMarker createAtomPlace(String description, GeoPoint geoPoint, String item, boolean isAtom) {
		return null;
	}

	/**
	 * Loads the stored strings from persistent storage.
	 * @param input		the stream to read from
	 */
	public final void load(DataInputStream input) {
		try {
			// The format is a count followed by that many UTF strings, as written by save. Strings
			// are added to what the store already holds, and any read error stops silently,
			// keeping those read so far.
			int count = input.readInt();
			for (int i = 0; i < count; ++i) {
				this.placeStore.add(input.readUTF());
			}
		} catch (Exception ioe) {
		}
	}

	/**
	 * Selects the entry of MapMarker.selected in the details list.
	 * @return true if MapMarker.selected was found in this list
	 */
	public final boolean selectNearest() {
		if (this.places.length > 0) {
			for (int i = 0; i < this.places.length; ++i) {
				// MapMarker.selected is matched by identity.
				if (this.places[i] == MapMarker.selected) {
					// onShow runs before the selection, so a subclass can rebuild the list first.
					// i+1 skips the first entry added by showPlaces.
					this.onShow();
					PlaceListScreen.detailList.setSelectedIndex(i+1, true);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Called before the selection in the details list is set; empty by default.
	 */
	public void onShow() {
	}

	/**
	 * Saves the stored strings to persistent storage.
	 * @param output	the stream to write to
	 * @throws IOException	if writing fails
	 */
	public final void save(DataOutputStream output) throws IOException {
		int count = this.placeStore.size();
		output.writeInt(count);
		for (int i = 0; i < count; ++i) {
			// Entries must be Strings, the type that load reads back.
			output.writeUTF((String) this.placeStore.get(i));
		}
	}
}
