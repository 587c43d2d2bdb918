package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

// KML screen - manages KML/KMZ file loading and parsing as well as
// displaying the current KML file
public final class KmlScreen extends PlaceListScreen implements TrackingUrls,
		Runnable, DataSink {
	private TextField urlField = new TextField(Messages.getMessage(223),
			"http://", 250, TextField.URL);
	private TextField fileField = new TextField(Messages.getMessage(492), "",
			250, TextField.ANY);
	private TextField intervalField = new TextField(
			Messages.getMessage(421), "", 5, TextField.NUMERIC);
	private String kmlUrl, filePath;
	/**
	 * True when the form asks for a URL, false for a file path; the OK handler reads it to choose
	 * where to load from.
	 */
	private boolean fromNetworkLink; // used to decide if form is URL or a file

	// Constructor
	public KmlScreen() {
		init(Messages.getMessage(221));
	}

	// Gets the title of this provider.
	public final String getTitle() {
		return Messages.getMessage(213);
	}

	// Gets the icon of this provider.
	public final Image getIcon() {
		return DetailRecord.getIcon(19);
	}

	// Set up the KML menu, the history list and the detail list
	private void buildMenu() {
		mainList.setTitle(Messages.getMessage(213));
		StringUtil2.clearList(mainList);
		mainList.append(Messages.getMessage(224), null);
		mainList.append(Messages.getMessage(491), null);
		mainList.append(Messages.getMessage(225), null);
		mainList.append(Messages.getMessage(226), null);
		mainList.append(Messages.getMessage(227), null);
		// Item order must match the cases of the menu switch in commandAction.
		mainList.setSelectedIndex(0, true);
		// Removing before adding stops repeated builds from stacking slot2; slot1 is removed and
		// not added back.
		try {
			mainList.removeCommand(CommandSet.cancelCommand);
		} catch (Exception err) {
			// Couldn't remove the command: proceed
		}
		try {
			mainList.removeCommand(CommandSet.backCommand);
		} catch (Exception err) {
			// Couldn't remove the command: proceed
		}
		mainList.addCommand(CommandSet.cancelCommand);
		mainList.setCommandListener(this);
		placeList.setTitle(Messages.getMessage(228));
		placeList.setCommandListener(this);
		setDetailCommands(CommandSet.showOnMapCommand, new Command[] {
				CommandSet.detailsCommand, CommandSet.saveWaypointCommand,
				CommandSet.removeWaypointCommand, CommandSet.backCommand });

		// While a network link reloads, places keeps its current list.
		if (!loading) {
			places = visiblePlaces;
		}

		// Show the cached places in the detail list
		showPlaces(Messages.getMessage(229), this.title, this.visiblePlaces);
		detailList.setCommandListener(this);
	}

	// Called to show this data source
	public final void onShow() {
		buildMenu();
	}

	// Called to select this data source
	public final void onSelect() {
		buildMenu();
		appController.pushScreen(mainList);
	}

	// Create a place named by its content or description tag
	public final DetailRecord createAtomPlace(String type,
			GeoPoint location, String data, boolean useContent) {
		return buildPlace(type, location, data, useContent ? "content"
				: "description");
	}

	// Create a place named by its description tag
	public final DetailRecord createPlace(String type,
			GeoPoint location, String data) {
		return buildPlace(type, location, data, "description");
	}

	// Build a place record from the tags of a data block
	private static DetailRecord buildPlace(String type,
			GeoPoint location, String data, String contentTag) {
		String description = "", address = "", phone = "";

		try {
			// Some feeds include an empty <content> block, so don't assume it
			// is the address. This catches the exception and leaves the
			// string as "".
			description = StringUtil2.decodeUtf8(
					StringUtil2.unescapeXml(StringUtil2.extractValue(data,
							contentTag, false, false))).trim();
		} catch (Exception err) {
			// No content
		}

		try {
			address = StringUtil2.decodeUtf8(
					StringUtil2.unescapeXml(StringUtil2.extractValue(data,
							"address", false, false))).trim();
		} catch (Exception err) {
			// No address
		}

		try {
			phone = StringUtil2.decodeUtf8(
					StringUtil2.unescapeXml(StringUtil2.extractValue(data,
							"phone", false, false))).trim();
		} catch (Exception err) {
			// No phone number
		}

		// With no type, the description is used; if that is empty too, message 230.
		if (type == null) {
			type = description;
		}

		if (type.length() == 0) {
			type = Messages.getMessage(230);
		}

		DetailRecord place = new DetailRecord();
		place.wrapLabel(type);
		place.point = location;
		place.updateScreenPos(appController.mapScreen.viewPoint.zoom,
				appController.mapScreen.viewPoint.index);
		place.description = description;
		place.address = address;
		place.phone = phone;

		return place;
	}

	// Receives loaded KML data and shows the places in it
	public final void setData(byte[][] data) {
		String newUrl, strData;

		// If this request was from a network link, it could be just an update
		// to the visible map area, so only do this if data is received.
		if (fromNetworkLink && kmlUrl.length() <= 0) {
			// No URL, so return (new data coming)
			if (loading) {
				return;
			}

			// A network link with no URL and no reload pending ends with no places.
			places = EMPTY_PLACES;
		} else {

			// Check for gzipped data.
			if (SettingsManager.useGzip) {
				// If decompress throws, data[0] stays as received and is read as plain text.
				try {
					data[0] = GzipUtil
							.decompress(data[0]);
				} catch (Exception err) {
					// Data is already uncompressed? Doesn't look like gzipped
					// data
				}
			}

			strData = StringUtil2.bytesToString(
					data[0]).trim();

			// Handle KML <NetworkLink>s by fetching the URL in next iteration
			// of fetcher
			if ((newUrl = extractNetworkLink(strData)) != null) {
				places = EMPTY_PLACES;
				loading = true;
				this.kmlUrl = newUrl;
				setRefreshInterval(SettingsManager.refreshInterval);
				SettingsManager.downloader.enqueue(this);
				appController.reloadLayers(true, false);
				// The link's places are shown on the map, fetched again as it moves.
				appController.showMainScreen();
				return;
			} else {
				places = parsePlaces(Messages.getMessage(230), strData,
						100, true);
			}
		}
		appController.reloadLayers(true, false);

		// KML file is loaded: update the caption in the list and move forward
		String caption;
		int placemarkCount;
		// Caption is the count and message 231, or 232 when exactly one, then ':'.
		if ((placemarkCount = places.length) == 0) {
			caption = Messages.getMessage(221);
		} else {
			caption = placemarkCount
					+ " "
					+ ((placemarkCount != 1) ? Messages.getMessage(231)
							: Messages.getMessage(232)) + ':';
		}
		visiblePlaces = places;
		title = caption;

		// loading means a reload of a network link for the map: the list is not shown.
		if (loading) {
			return;
		}
		// Show the list of loaded places.
		showPlaces(Messages.getMessage(229), caption, places);
		appController.display.setCurrent(detailList);
	}

	// Set loading failed alert
	public final void close() {
		loadPlaces("Error loading KML file.", Messages
				.getMessage(234), Messages.getMessage(229),
				!loading);
	}

	// Extract URL from KML Network Link
	private static String extractNetworkLink(String kml) {
		try {
			String linkBlock = StringUtil2.extractValue(kml,
					"NetworkLink", false, false);
			String url = StringUtil2.extractValue(linkBlock, "Url", false,
					false);
			// A link given as Link rather than Url is read from that tag; any exception means no
			// network link.
			if (url == null) {
				url = StringUtil2.extractValue(linkBlock, "Link", false, false);
			}
			return StringUtil2.extractValue(url, "href", false, false);
		} catch (Exception err) {
			return null;
		}
	}

	// Build the URL used to fetch the current KML data
	public final String getKey() {
		String url = kmlUrl;

		// If loading network KML, then add bounding box
		if (loading) {
			// This local shadows the field; the separator test reads the field, which holds the
			// same string as url.
			StringBuffer kmlUrl = new StringBuffer(url)
					.append(
							(this.kmlUrl.indexOf('?') >= 0) ? '&' : '?');

			// Determine the coordinates of the current map view.
			TileCoords viewPoint = appController.mapScreen.viewPoint;
			// Corners span viewTilesX tiles each side: with tileX 100 and viewTilesX 2, x runs
			// from 98 to 101.
			GeoPoint gp1 = GeoPoint.fromTile(new TileCoords(viewPoint.tileX
					- SettingsManager.centerX, viewPoint.tileY
					- SettingsManager.centerY, viewPoint.zoom,
					viewPoint.index));
			GeoPoint gp2 = GeoPoint.fromTile(new TileCoords(viewPoint.tileX
					+ SettingsManager.centerX - 1, viewPoint.tileY
					+ SettingsManager.centerY - 1, viewPoint.zoom,
					viewPoint.index));

			// Adjust the calculated LATs to take the y-axis reversal into
			// account
			if (gp2.y < gp1.y) {
				int latTemp = gp1.y;
				gp1.y = gp2.y;
				gp2.y = latTemp;
			}

			StringBuffer bbox = new StringBuffer("BBOX=");
			bbox.append(StringUtil2.formatFixed(gp1.x, 6));
			bbox.append(',');
			bbox.append(StringUtil2.formatFixed(gp1.y, 6));
			bbox.append(',');
			bbox.append(StringUtil2.formatFixed(gp2.x, 6));
			bbox.append(',');
			bbox.append(StringUtil2.formatFixed(gp2.y, 6));

			kmlUrl.append(bbox.toString());

			url = kmlUrl.toString();
		}

		// The whole URL, bounding box included, is encoded as one parameter; gzip=yes matches the
		// decompression in setData.
		return "http://www.kmlproxy.example/unzipkml.php?url=" + StringUtil2.urlEncode(url)
				+ (SettingsManager.useGzip ? "&gzip=yes" : "");
	}

	private void showInputForm(boolean isNetworkLink) {
		intervalField.setString(Integer
				.toString(SettingsManager.refreshInterval));
		this.fromNetworkLink = isNetworkLink;
		if (isNetworkLink) {
			resultForm = StringUtil2.createForm(resultForm, Messages
					.getMessage(213), new Item[] { urlField,
					intervalField }, new Command[] { CommandSet.loadCommand,
					CommandSet.backCommand }, this);
		} else {
			resultForm = StringUtil2.createForm(resultForm, Messages
					.getMessage(213), new Item[] { fileField,
					intervalField }, new Command[] { CommandSet.loadCommand,
					CommandSet.browseCommand, CommandSet.backCommand },
					this);
		}
	}

	// Reads the selected KML file in its own thread
	public final void run() {
		// setData takes byte[][] and reads only data[0].
		byte[][] source = new byte[1][];
		try {
			source[0] = appController.fileBrowser
					.readBytes("file:///" + filePath);
			setData(source);
		} catch (Exception err) {
			Logger.logException(err, false, "Error loading KML file.");
			close();
		}
	}

	// Command action
	public final void commandAction(Command command, Displayable displayable) {
		KmlScreen dataProvider = this;
		// No return here: the checks below still run for the same command.
		if (command == CommandSet.backCommand
				|| command == CommandSet.cancelCommand) {
			appController.goBack();
		}

		// Handle the KML menu
		if (displayable == mainList
				&& (command == CommandSet.selectCommand || command == List.SELECT_COMMAND)) {
			switch (mainList.getSelectedIndex()) {
				case 0: {
					// Enter KML URL
					dataProvider.showInputForm(true);
					appController.pushScreen(resultForm);
					break;
				}
				case 1: {
					// Browse for local KML/KMZ file
					if (!SettingsManager.hasAnyFileApi) {
						appController
								.showError(Messages.getMessage(322));
						return;
					}
					dataProvider.showInputForm(false);
					appController.pushScreen(resultForm);
					break;
				}
				case 2: {
					appController.pushScreen(detailList);
					break;
				}
				case 3: {
					// Clear loaded KML places
					dataProvider.clearItems();
					appController.reloadLayers(true, false);
					break;
				}
				case 4: {
					// Choose from recently used KML files
					StringUtil2.clearList(placeList);

					// List the stored entries, newest first
					int listCount;
					// Entries are stored oldest first and listed newest first, so list row idx
					// maps to store index size - idx - 1.
					for (int i = (listCount = dataProvider.placeStore.size()) - 1; i >= 0; i--) {
						String url = (String) dataProvider.placeStore.get(i);
						placeList.append(url, DetailRecord.getIcon(0));
					}

					if (listCount > 0) {
						placeList.setSelectedIndex(0, true);
					}
					appController.pushScreen(placeList);
					break;
				}
			}
		} else if (displayable == resultForm && command == CommandSet.loadCommand) {
			// Set the interval between two KML fetches
			if (!StringUtil2.isNumberInRange(intervalField, 1, 9999999,
					false)) {
				appController.showError(Messages.getMessage(422));
			} else {
				// If OK is clicked, proceed to load the KML/KMZ file
				dataProvider.loading = false;
				dataProvider.setRefreshInterval(0);
				SettingsManager.refreshInterval = Integer
						.parseInt(dataProvider.intervalField.getString());
				// Check if the file must be loaded from filesystem or
				// network.
				if (!dataProvider.fromNetworkLink) {
					appController.scheduleTask(1);
					dataProvider.filePath = dataProvider.fileField
							.getString().trim();
					// Each confirmed path is appended to the history listed by menu item 4.
					dataProvider.placeStore.add(dataProvider.filePath);

					// Queue this screen to read the file
					SettingsManager.taskRunner.post(dataProvider);
				} else {
					dataProvider.kmlUrl = dataProvider.urlField
							.getString().trim();
					dataProvider.placeStore.add(dataProvider.kmlUrl);
					showMessage(dataProvider, Messages.getMessage(213),
							Messages.getMessage(235));
					SettingsManager.downloader.enqueue(dataProvider);
					appController.scheduleTask(1);
				}
			}
		} else if (command == CommandSet.browseCommand) {
			// Browse for the file
			appController.fileBrowser.bindInput(fileField,
					2, ".kml|.kmz", null);
			SettingsManager.taskRunner
					.post(appController.fileBrowser);
		} else if (displayable == detailList) {
			int idx = detailList.getSelectedIndex();
			// Row 0 is not a place; row k shows places[k - 1].
			if (idx == 0) {
				return;
			}
			if (command == CommandSet.detailsCommand) {
				places[idx - 1].refreshAndShow();
			} else if (command == CommandSet.saveWaypointCommand) {
				// Save as waypoint
				places[idx - 1].saveWaypoint();
			} else if (command == CommandSet.removeWaypointCommand) {
				// Delete waypoint
				places[idx - 1].removeWaypoint();
			} else if (command == CommandSet.showOnMapCommand
					|| command == List.SELECT_COMMAND) {
				// Open
				places[idx - 1].openMap();
			}
		} else if (displayable == placeList
				&& (command == CommandSet.selectCommand || command == List.SELECT_COMMAND)) {
			// Choose from previously used entries
			int idx = placeList.getSelectedIndex();
			int listCount = dataProvider.placeStore.size();
			// With 3 entries, row 0 is store index 2.
			String url = (String) dataProvider.placeStore.get(listCount
					- idx - 1);
			if (url.startsWith("http://")) {
				dataProvider.urlField.setString(url);
				dataProvider.showInputForm(true);
			} else {
				if (!SettingsManager.hasAnyFileApi) {
					appController.showError(Messages.getMessage(322));
					return;
				}

				dataProvider.fileField.setString(url);
				dataProvider.showInputForm(false);
			}

			appController.display.setCurrent(resultForm);
		}
	}

	// Clear KML items.
	public final void clearItems() {
		// Clearing loading makes the next setData show its list instead of treating it as a
		// reload.
		loading = false;
		setRefreshInterval(0);
		places = visiblePlaces = EMPTY_PLACES;
		title = Messages.getMessage(221);
		showPlaces(Messages.getMessage(229), title, places);
	}

}
