/*
 * Runs the friend-tracking layer: a menu on the shared mainList turns tracking on or off,
 * refreshes, lists friends, searches by name, edits settings or opens help. Position requests go
 * through SettingsManager.downloader, which asks getKey for a request built from the session id,
 * an optional name filter and a box around the map view point; setData turns the reply into
 * markers in places and reloads the map layers. A friend.list reply goes to onFriendListResponse,
 * which fills friends and friendList, and picking a row there sets filterName and requests
 * positions again. filterName is state shared across these steps: it is set before a request, then
 * cleared in setData once that user's marker is centred, or after a not-found alert.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class FriendsScreen extends PlaceListScreen implements TrackingUrls, DataSink {
	public FriendsScreen() {
		this.friendList = new List(Messages.getMessage(407), List.IMPLICIT);
		// On MIDP 2 devices selecting a row fires selectCommand directly; older devices get it as
		// an ordinary menu command.
		if (SettingsManager.hasMidp2) this.friendList.setSelectCommand(CommandSet.selectCommand);
		else this.friendList.addCommand(CommandSet.selectCommand);
		this.friendList.addCommand(CommandSet.backCommand);
		this.friendList.addCommand(CommandSet.detailsCommand);
		this.friendList.setCommandListener(this);
		this.searchField = new TextField("", "", 50, TextField.ANY);
		this.nameItem = new StringItem(Messages.getMessage(297), "");
		this.detailItem = new StringItem(Messages.getMessage(435), "");
		this.infoItem = new StringItem(Messages.getMessage(436), "");
		this.init(Messages.getMessage(410));
	}

	private List friendList;
	private TextField searchField;
	private TextField intervalField;
	private ChoiceGroup publicChoice;
	private StringItem nameItem;
	private StringItem detailItem;
	private StringItem infoItem;
	/**
	 * User name to look for in the next position reply; null means no filter. A row picked from
	 * the friend list gives the name as sent, while a search gives the typed text trimmed and
	 * lower-cased.
	 */
	private String filterName;
	/**
	 * Entries parsed from the last friend.list reply; index i matches row i of friendList.
	 */
	private PositionCodec[] friends;
	
	public final Image getIcon() {
		return MapMarker.getIcon(32);
	}

	/**
	 * loading follows the tracking flag; the refresh interval drops to 0 while tracking is off,
	 * and enqueueing starts a download that calls getKey.
	 */
	public final void refreshMenu() {
		this.loading = SettingsManager.trackingEnabled;
		this.setRefreshInterval(this.loading ? SettingsManager.refreshInterval : 0);
		if (SettingsManager.trackingEnabled) SettingsManager.downloader.enqueue(this);
	}

	/**
	 * Replaces row 0 of mainList with the label for the current tracking state, appending instead
	 * when the list is empty, so the toggle always stays first.
	 */
	private static void updateToggleItem() {
		if (mainList.size() > 0) mainList.delete(0);
		final String label = SettingsManager.trackingEnabled ? Messages.getMessage(359) : Messages.getMessage(358);
		if (mainList.size() == 0) mainList.append(label, null);
		else mainList.insert(0, label, null);
	}
	
	/**
	 * Row indices of mainList, matching the order in which onSelect appends the items.
	 */
	private static final int FRIENDS_ITEM_TOGGLE = 0;
	private static final int FRIENDS_ITEM_REFRESH = 1;
	private static final int FRIENDS_ITEM_FIND = 2;
	private static final int FRIENDS_ITEM_SEARCH = 3;
	private static final int FRIENDS_ITEM_SETTINGS = 4;
	private static final int FRIENDS_ITEM_HELP = 5;

	public final String getTitle() {
		return Messages.getMessage(407);
	}

	public final void onSelect() {
		mainList.setTitle(Messages.getMessage(407));
		StringUtil2.clearList(mainList);
		updateToggleItem();
		mainList.append(Messages.getMessage(165), null);
		mainList.append(Messages.getMessage(357), null);
		mainList.append(Messages.getMessage(361), null);
		mainList.append(Messages.getMessage(103), null);
		mainList.append(Messages.getMessage(439), null);
		mainList.setSelectedIndex(FRIENDS_ITEM_TOGGLE, true);
		mainList.setCommandListener(this);
		StringUtil2.clearList(this.friendList);
		appController.pushScreen(mainList);
	}

	public final void commandAction(final Command c, final Displayable d) {
		if (c == CommandSet.backCommand || c == CommandSet.cancelCommand) appController.goBack();
		else if (d == mainList && (c == CommandSet.selectCommand || c == List.SELECT_COMMAND)) {
			final FriendsScreen me = this;
			switch (mainList.getSelectedIndex()) {
			case FRIENDS_ITEM_TOGGLE: {
				// With tracking off and neither a login user nor a tracker id set, the flag is
				// left unchanged and scheduled task 3 runs instead.
				if (!SettingsManager.trackingEnabled
						&& SettingsManager.loginUser.length() == 0
						&& SettingsManager.trackerId.length() == 0) {
					appController.scheduleTask(3);
					break;
				}
				SettingsManager.trackingEnabled = !SettingsManager.trackingEnabled;
				me.refreshMenu();
				if (!SettingsManager.trackingEnabled) {
					// Turning tracking off empties the markers before the layers reload, so
					// friends disappear from the map.
					me.places = EMPTY_PLACES;
					appController.reloadLayers(true, false);
				}
				updateToggleItem();
				appController.showAlert(SettingsManager.trackingEnabled ? Messages.getMessage(358) : Messages.getMessage(359), Messages.getMessage(142), true);
				appController.scheduleTask(1);
				return;
			}
			case FRIENDS_ITEM_REFRESH: {
				if (appController.gpsMenu != null && appController.gpsMenu.getCurrentLocation() != null
						|| !SettingsManager.trackingEnabled) {
					appController.gpsMenu.showPosition();
					return;
				}
				// Filtering on the own login name makes setData centre the map on the user's own
				// marker once the reply arrives.
				me.filterName = SettingsManager.loginUser;
				showMessage(me, Messages.getMessage(407), Messages.getMessage(431));
				SettingsManager.downloader.enqueue(me);
				return;
			}
			case FRIENDS_ITEM_FIND: {
				if (SettingsManager.sessionId == null || !SettingsManager.trackingEnabled) {
					appController.showAlert(Messages.getMessage(407), Messages.getMessage(362), false);
					return;
				}
				// The friend list is fetched with its own request built from the session id rather
				// than through getKey, and its reply is handled by onFriendListResponse.
				final StringBuffer url = new StringBuffer("http://www.gmap-track.com/api?v=1.05&m=friend.list&out=xml");
				url.append("&sid=");
				url.append(SettingsManager.sessionId);
				appController.screenStack.push(mainList);
				showMessage(me, Messages.getMessage(407), Messages.getMessage(363));
				SettingsManager.downloader.enqueueUrl(url.toString());
				return;
			}
			case FRIENDS_ITEM_SEARCH: {
				if (!SettingsManager.trackingEnabled) {
					appController.showAlert(Messages.getMessage(407), Messages.getMessage(362), false);
					return;
				}
				// The label gains an extra word when public users are included in searches.
				me.searchField.setLabel(Messages.getMessage(432)
						+ (SettingsManager.includePublicUsers ? " " + Messages.getMessage(438) : "") + ':');
				me.filterName = null;
				resultForm = StringUtil2.createForm(resultForm,
						Messages.getMessage(407), new Item[] { me.searchField },
						new Command[] { CommandSet.searchCommand, CommandSet.cancelCommand }, me);
				appController.pushScreen(resultForm);
				return;
			}
			case FRIENDS_ITEM_SETTINGS: {
				me.intervalField = new TextField(Messages.getMessage(64), "", 7, TextField.NUMERIC);
				me.publicChoice = new ChoiceGroup(Messages.getMessage(408),
						ChoiceGroup.EXCLUSIVE,
						new String[] { Messages.getMessage(60), Messages.getMessage(411) },
						null);
				me.intervalField.setString(Integer.toString(SettingsManager.refreshInterval));
				// Choice 0 stands for includePublicUsers; the save handler reads the same index.
				me.publicChoice.setSelectedIndex(SettingsManager.includePublicUsers ? 0 : 1, true);
				resultForm = StringUtil2.createForm(resultForm,
						Messages.getMessage(407), new Item[] { me.intervalField, me.publicChoice },
						new Command[] { CommandSet.confirmCommand, CommandSet.cancelCommand }, me);
				appController.pushScreen(resultForm);
				return;
			}
			case FRIENDS_ITEM_HELP: appController.dispatchAction(22, false);
			}
		} else if (d == this.friendList && (c == CommandSet.selectCommand || c == List.SELECT_COMMAND)) {
			final FriendsScreen me = this;
			final int selectedIndex = me.friendList.getSelectedIndex();
			// The index must lie inside friends, which also rules out -1 when no row is selected.
			if (selectedIndex >= 0 && selectedIndex < me.friends.length) {
				me.filterName = me.friends[selectedIndex].username;
				showMessage(me, Messages.getMessage(407), Messages.getMessage(431));
				SettingsManager.downloader.enqueue(me);
			}
		} else if (c == CommandSet.detailsCommand) {
			final int selectedIndex = this.friendList.getSelectedIndex();
			if (selectedIndex >= 0 && selectedIndex < this.friends.length) {
				this.nameItem.setText(this.friends[selectedIndex].username);
				this.detailItem.setText(this.friends[selectedIndex].fullname);
				this.infoItem.setText(this.friends[selectedIndex].email);
				resultForm = StringUtil2.createForm(resultForm,
						Messages.getMessage(407), new Item[] { this.nameItem, this.detailItem, this.infoItem },
						new Command[] { CommandSet.backCommand }, this);
				appController.pushScreen(resultForm);
			}
		} else if (c == CommandSet.searchCommand) {
			final FriendsScreen me = this;
			// For example, typing " Bob " sets filterName to "bob".
			me.filterName = me.searchField.getString().trim().toLowerCase();
			appController.screenStack.push(resultForm);
			showMessage(me, Messages.getMessage(407), Messages.getMessage(431));
			SettingsManager.downloader.enqueue(me);
		} else if (c == CommandSet.confirmCommand) {
			// The interval must be a number from 1 to 9999999; otherwise an error is shown and the
			// settings stay unchanged.
			if (!StringUtil2.isNumberInRange(this.intervalField, 1, 9999999, false)) {
				appController.showError(Messages.getMessage(145));
				return;
			}
			SettingsManager.refreshInterval = Integer.parseInt(this.intervalField.getString());
			// Choice 0 selected means public users are included, matching the index set when the
			// form was built.
			SettingsManager.includePublicUsers = this.publicChoice.isSelected(0);
			this.refreshMenu();
			if (SettingsManager.trackingEnabled) SettingsManager.downloader.enqueue(this);
			appController.showAlert(Messages.getMessage(141), Messages.getMessage(142), true);
			appController.scheduleTask(1);
		} else if (c == CommandSet.backCommand) appController.goBack();
	}
	
	/**
	 * Without a session id, a login is started with this screen as the callback and null is
	 * returned, so no request is built yet.
	 */
	public final String getKey() {
		if (SettingsManager.sessionId == null) {
			SettingsManager.login(this);
			return null;
		}
		try {
			final TileCoords centerTile = appController.mapScreen.viewPoint;
			// The box reaches one screen width and one screen height on each side of the view
			// point, in the same units as tileX and tileY. For example, tileX 1000 with
			// screenWidth 240 gives x from 760 to 1239.
			final TileCoords topLeftTile = new TileCoords(
				centerTile.tileX - SettingsManager.screenWidth,
				centerTile.tileY + SettingsManager.screenHeight - 1,
				centerTile.zoom, centerTile.index);
			final TileCoords bottomRightTile = new TileCoords(
				centerTile.tileX + SettingsManager.screenWidth - 1,
				centerTile.tileY - SettingsManager.screenHeight,
				centerTile.zoom, centerTile.index);
			final GeoPoint topLeft = GeoPoint.fromTile(topLeftTile);
			final GeoPoint bottomRight = GeoPoint.fromTile(bottomRightTile);
			final StringBuffer url = new StringBuffer(SettingsManager.includePublicUsers
					? "http://www.gmap-track.com/api?v=1.05&m=location.get.fp&metric=1&out=xml"
					: "http://www.gmap-track.com/api?v=1.05&m=location.get.friends&metric=1&out=xml");
			if (SettingsManager.sessionId != null) {
				url.append("&sid=");
				url.append(SettingsManager.sessionId);
			}
			if (this.filterName != null) {
				url.append("&add=");
				url.append(StringUtil2.urlEncode(this.filterName));
			}
			// When public users are included, the reply is limited to 25 users.
			if (SettingsManager.includePublicUsers) {
				url.append("&limit=");
				url.append(25);
			}
			url.append("&BBOX=");
			url.append(StringUtil2.formatFixed(topLeft.x, 6));
			url.append(',');
			url.append(StringUtil2.formatFixed(topLeft.y, 6));
			url.append(',');
			url.append(StringUtil2.formatFixed(bottomRight.x, 6));
			url.append(',');
			url.append(StringUtil2.formatFixed(bottomRight.y, 6));
			return url.toString();
		} catch (final Exception ignored) {
		}
		return null;
	}

	public final void onFriendListResponse(final String url, final byte[][] results) {
		// Only friend.list replies are handled; other URLs are ignored.
		if (url.indexOf("&m=friend.list&") > 0) {
			final String data = StringUtil2.bytesToString(results[0]);
			if (data.indexOf("<users") < 0) {
				showFriendListError(url);
				return;
			}
			int count;
			try {
				// totalCount sizes the array. If the reply holds fewer user tags than that, count
				// is cut to the number found, so the rows appended below never read an empty slot.
				count = Integer.parseInt(StringUtil2.extractBetween(data, "totalCount=", "\""));
				this.friends = new PositionCodec[count];
				String data1 = data;
				String tag;
				int pos;
				for (int i = 0; i < count; ++i)
					if ((pos = data1.indexOf(tag = "<user ")) < 0) {
						count = i;
						break;
					} else {
						data1 = data1.substring(pos + tag.length());
						// Each entry is parsed from the text after its user tag, and the text is
						// then cut past that tag so the next search finds the following user.
						this.friends[i] = new PositionCodec(this, data1);
					}
			} catch (final Exception e) {
				// A reply that fails to parse shows the same alert as showFriendListError.
				appController.showAlert(Messages.getMessage(407), Messages.getMessage(410), false);
				return;
			}
			StringUtil2.clearList(this.friendList);
			for (int i = 0; i < count; ++i) this.friendList.append(this.friends[i].username,
					MapMarker.getIcon(32));
			appController.display.setCurrent(this.friendList);
		}
	}

	public final void setData(final byte[][] results) {
		// A reply arriving after tracking was switched off is dropped, and the current markers are
		// kept.
		if (!SettingsManager.trackingEnabled) return;
		final String data = StringUtil2.bytesToString(results[0]);
		String data1;
		String tag = "<points totalCount=\"";
		int pos = data.indexOf(tag);
		try {
			if (pos < 0) throw new Exception("Invalid response");
			data1 = data.substring(pos + tag.length());
			pos = data1.indexOf("\"");
			// The array is sized by totalCount, while count tracks how many slots are actually
			// filled.
			final MapMarker[] markers = new MapMarker[Integer.parseInt(data1.substring(0, pos))];
			int count = 0;
			for (int i = 0; i < markers.length; ++i) {
				if ((pos = data1.indexOf(tag = "<point user=")) < 0) break;
				try {
					final String u = StringUtil2.extractBetween(data1, "user=", "\"");
					data1 = data1.substring(pos + tag.length());
					// The user's own point is skipped only while logged in and the GPS menu has a
					// current location.
					if (SettingsManager.sessionId == null || !u.equals(SettingsManager.loginUser)
							|| appController.gpsMenu == null
							|| appController.gpsMenu.getCurrentLocation() == null) {
						MapMarker marker = new XmlFriendMarker(u, data1);
						// When the point matches filterName, the map is centred on it and
						// filterName is cleared, so the not-found alert below is not shown.
						if (this.filterName != null && u.equals(this.filterName)) {
							marker.updateScreenPos(appController.mapScreen.viewPoint.zoom, appController.mapScreen.viewPoint.index);
							marker.openMap();
							appController.repaintMap();
							this.filterName = null;
						}
						markers[count++] = marker;
					}
				} catch (final Exception e) {
					// A point that fails to parse ends the loop, keeping the markers parsed so
					// far.
					break;
				}
			}
			// The markers are copied into an array of exactly count entries.
			this.places = new MapMarker[count];
			System.arraycopy(markers, 0, this.places, 0, count);
		} catch (final Exception e) {
			// If the whole reply is invalid, all markers are cleared and the login state is reset.
			Logger.logException(e, false, "Error while retrieving friends");
			this.places = EMPTY_PLACES;
			SettingsManager.clearLoginState();
		}
		appController.reloadLayers(true, false);
		// A filterName still set at this point means no point matched it, so the user is told and
		// the filter is dropped.
		if (this.filterName != null) {
			appController.showAlert(Messages.getMessage(407),
					Messages.getMessage(433) + this.filterName + Messages.getMessage(434),
					false);
			this.filterName = null;
		}
	}

	public final void close() {
		this.loadPlaces(Messages.getMessage(410), null, null, false);
	}

	/**
	 * Shows an alert only for friend.list URLs; other URLs produce nothing.
	 */
	public static void showFriendListError(final String url) {
		if (url.indexOf("&m=friend.list&") > 0)
			appController.showAlert(Messages.getMessage(407), Messages.getMessage(410), false);
	}
}
