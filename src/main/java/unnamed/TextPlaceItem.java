package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

/**
 * MapMarker subclass storing a text and a description.
 */
public final class TextPlaceItem extends MapMarker {

	/** Main label text */
	public String text;

	/** Additional information text */
	public String description;

	/** Whether the form is currently editing, not displaying, data */
	public boolean editing;

	/**
	 * Basic constructor.
	 */
	public TextPlaceItem() {
		super(3, "", 1, true);
		this.editing = false;
		this.infoItems = new Item[] {
				MapMarker.nameItem, MapMarker.addressItem,
				MapMarker.phoneItem, MapMarker.latItem,
				MapMarker.lngItem, MapMarker.nacItem
		};
		this.commands = new Command[] {
				CommandSet.backCommand, CommandSet.callCommand,
				CommandSet.showOnMapCommand, CommandSet.saveWaypointCommand,
				CommandSet.removeWaypointCommand, CommandSet.sendBySmsCommand
		};
		this.text = "";
		this.description = "";
	}

	/**
	 * Push text to the details form.
	 */
	public final void refreshItems() {
		super.refreshItems();
		MapMarker.addressItem.setText(this.text);
		MapMarker.phoneItem.setText(this.description);
	}

	/**
	 * Override command response to use the correct command slots.
	 * @param command	the pressed Item command button to handle specifically
	 * @param screen	the screen where the command occurred
	 */
	public final void commandAction(Command command, Displayable screen) {
		// While editing, every command except backCommand is ignored.
		if (this.editing) {
			// Only the back command is handled while editing
			if (command == CommandSet.backCommand) {
				PlaceListScreen.appController.goBack();
			}
		} else if (command == CommandSet.callCommand) {
			// On any other screen, callCommand does nothing.
			if (screen == MapMarker.phoneForm) {
				MapMarker.dial();
			} else if (screen == MapMarker.detailForm) {
				// The description is what the phone form receives.
				this.showPhoneForm(this.description);
			}
		} else {
			super.commandAction(command, screen);
		}
	}

	/**
	 * Passes the text to the clipboard, or uses the default behaviour if there is no text.
	 */
	public final void saveWaypoint() {
		// Non-empty text replaces the default action with a clipboard copy; empty text keeps the
		// inherited behaviour.
		if (this.text.length() > 0) {
			SettingsManager.routeStore.add(null, this.text);
		} else {
			super.saveWaypoint();
		}
	}

	/**
	 * Passes the text to the clipboard, or uses the default behaviour if there is no text.
	 */
	public final void removeWaypoint() {
		if (this.text.length() > 0) {
			// Non-empty text goes to the clipboard's paste call instead of the default action.
			SettingsManager.routeStore.remove(null, this.text);
		} else {
			super.removeWaypoint();
		}
	}

	/**
	 * Sets the image index using selected status and then renders as normal.
	 * @param mapContext		the canvas-like rendering object
	 * @param mapCenter			top-left position in world coordinates
	 * @param vecDraw			drawing flag passed to the default implementation
	 * @return					the result of the default drawing
	 */
	public final boolean drawMarker(Graphics mapContext, TileCoords mapCenter, boolean vecDraw) {
		// markerIndex is set before the inherited drawing runs: 0 for the selected marker, 1
		// otherwise.
		super.markerIndex = MapMarker.selected == this ? 0 : 1;
		return super.drawMarker(mapContext, mapCenter, vecDraw);
	}
}
