package unnamed;

import java.util.TimerTask;

/**
 * Timer task that keeps the display backlight on.
 */
public final class BacklightTask extends TimerTask {
	/** The main application */
	private MainMidlet midlet;

	/**
	 * Basic constructor.
	 * @param midlet	the main application
	 */
	public BacklightTask(MainMidlet midlet) {
		super();
		this.midlet = midlet;
	}

	public final void run() {
		// Keep the display lit so it doesn't go off when the user is idle
		if (SettingsManager.hasMidp2 && SettingsManager.keepScreenOn) {
			// This runs only with both settings on. The flag is set only after turnOn returns, so
			// a missing class or failed call moves on to the next probe.
			boolean lit = false;
			// Nokia
			try {
				// Class.forName throws when this class is absent, which skips the rest of the
				// block.
				Class.forName("com.nokia.mid.ui.DeviceControl");
				((BacklightControl) Class.forName("unnamed.LightController").newInstance()).turnOn(1);
				lit = true;
			} catch (Exception ex) {}
			// Samsung
			if (!lit) {
				try {
					Class.forName("com.samsung.util.LCDLight");
					((BacklightControl) Class.forName("unnamed.LightController").newInstance()).turnOn(3);
					lit = true;
				} catch (Exception ex) {
				}
			}
			// Motorola
			if (!lit) {
				try {
					Class.forName("com.motorola.multimedia.Lighting");
					((BacklightControl) Class.forName("unnamed.LightController").newInstance()).turnOn(4);
					lit = true;
				} catch (Exception ex) {
				}
			}
			// Fall back to the standard MIDP backlight flash
			if (!lit) {
				// This is reached only when no probe succeeded. It lights the screen for 10 s, longer
				// than the timer's 5-second period, so the light stays on between runs.
				this.midlet.display.flashBacklight(10000);
			}
		}
	}
}
