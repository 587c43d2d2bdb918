package unnamed;

import com.motorola.multimedia.Lighting;
import com.nokia.mid.ui.DeviceControl;
import com.samsung.util.LCDLight;

// Calls the vendor specific backlight API
public class LightController implements BacklightControl
{
	/** 
	 * Turns on the screen lights
	 */
	public final void turnOn(int brand)
	{
		// Brand codes: 4 is Motorola, 1 is Nokia, 3 is Samsung. Any other code leaves the light
		// unchanged.
		switch (brand)

		{
			case 4:
				//Motorola
				Lighting.backlightOn();
				break;
			case 1:
				//Nokia
				DeviceControl.setLights(0,SettingsManager.lightLevel);
				break;
			case 3:
				// Lit for a 10000 ms duration.
				LCDLight.on(10000);
				break;
		}
	}
	/**
	 * Turns off the screen lights 
	 */
	
	public final void turnOff(int brand)
	{
		switch (brand)
		{
			case 4:
				//Motorola
				Lighting.backlightOff();
				break;
			case 1:
				//Nokia
				DeviceControl.setLights(0, 0);
				break;
			case 3:
				LCDLight.off();
				break;
		}
	}
	
}
