package unnamed;

import javax.microedition.lcdui.Command;

/** Delivers a stored command to the device selector's command listener. */
public final class CommandRunnable implements Runnable {
	private BluetoothDeviceScreen listener;
	private Command command;

						// instance methods ----------

	/**
     * Initialise a new runnable with screen and command.
     */
	public CommandRunnable(final BluetoothDeviceScreen source, final Command command) {
		this.listener = source;
		this.command = command;
	}

	/** Passes the stored command, with the selector's device list, to the selector's command listener. */
	public final void run() {
		((BluetoothDeviceScreen) this.listener).navigator.commandAction(this.command, this.listener.deviceList);
	}
}
