package com.daltalio.ui;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.MapHost;
import unnamed.MainMidlet;
import unnamed.SettingsManager;
import unnamed.Startup;

/**
 * Main MIDlet class; This class is responsible for application lifecycle.
 */
public class DaltaLio extends MIDlet implements MapHost {
	private MainMidlet controller = new MainMidlet(this);
	private static Startup startup;

    /**
     * Activates the map display.
     */
    public final void showMap() {
		Display.getDisplay(this).setCurrent(controller.mapScreen);
		controller.startApp();
	}
	
	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public void pauseApp() {
		controller.finishLoading();
		notifyPaused();
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public void destroyApp(boolean unconditional) {
		try {
			// cleanUp runs only when saveOnExit is set and the destroy is not unconditional. Its
			// exception is swallowed so that notifyDestroyed always follows.
			if (SettingsManager.saveOnExit && !unconditional) {
				controller.cleanUp();
			}
		} catch (MIDletStateChangeException e) {
			// Exit anyway
		}
		notifyDestroyed();
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public void startApp() {
		// startApp runs again after each resume, so the start-up is created only once and kept in
		// the static field.
		if (startup == null) startup = new Startup(this);
	}
}
