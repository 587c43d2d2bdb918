package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * Picker that sets a text field from a list selection.
 */
public class ListPicker implements PickerHost, CommandListener {

	/** List shown to pick from */
	public List list;
	/** Map between list indices and preference labels */
	public String[] labelMap;
	/** Map between list indices and values set into the target field */
	public String[] valueMap;
	/** Text field receiving the choice */
	private TextField targetField;
	/** Selected or pre-selected value */
	public String initialValue;
	/** Whether the picker was cancelled */
	public boolean cancelled;
	/** UI controller (i.e. MainMidlet) */
	public MainMidlet midlet;

	/**
	 * Sets the UI controller to push Displayables to.
	 * @param midlet		the MainMidlet instance
	 */
	public final void setMidlet(MainMidlet midlet) {
		this.midlet = midlet;
	}

	/**
	 * Shows the picker for a text field.
	 * @param target		the target field for this picker
	 * @param value			the initial value to select, if any
	 */
	public final void showPicker(TextField target, String value) {
		// Store preference and current value for load
		this.targetField = target;
		this.initialValue = value;
		// The flag is reset for every showing, so an earlier cancel doesn't carry over.
		this.cancelled = false;
		// Show a splash while the list is prepared
		this.midlet.pushScreen((Displayable) null);
		// The picker listens to the splash form, so its back command lands in commandAction.
		// callSerially later runs the loader on the event thread after pending events, so the
		// splash is shown first.
		PlaceListScreen.showMessage(this, Messages.getMessage(79), Messages.getMessage(134));
		// Run the loader serially on the UI thread
		this.midlet.display.callSerially(new ContactLoader(this, this));
	}

	/**
	 * Sets the text field to the value of the selected entry.
	 * @param command the button or item that was pressed
	 * @param source the screen containing the Item that was selected
	 */
	public void commandAction(Command command, Displayable source) {
		int index;

		// Handle return button response
		if (command == CommandSet.cancelCommand) {
			// Cancelled when pressed from the splash screen
			if (source == PlaceListScreen.messageForm) {
				// Back on the splash marks the picker cancelled; back from the list only returns.
				this.cancelled = true;
			}
			// Return to the previous screen
			this.midlet.goBack();
			return;
		}

		// Store selected item and restore menu
		if (command == List.SELECT_COMMAND ||
				command == CommandSet.selectCommand) {
			// No selection
			if ((index = this.list.getSelectedIndex()) < 0) {
				// With no entry selected, the list stays shown.
				return;
			}
			// valueMap is indexed by list position, so it needs an entry for every list item.
			this.targetField.setString(this.valueMap[index]);
			this.midlet.goBack();
		}
	}
}
