// Stand-in for a Windows Mobile phone running the app's Java runtime: MicroEmulator's default
// phone (J2SEDevice, its own skin and keys) that reports the platform "Windows CE" in
// microedition.platform instead of MicroEmulator's name. MicroEmulator sets that property from the
// device, over any -D given to the JVM. Start: stubs/start.sh --device standin.WindowsPhone
package standin;

import java.util.HashMap;
import java.util.Map;

import org.microemu.device.j2se.J2SEDevice;

public class WindowsPhone extends J2SEDevice
{
    public Map getSystemProperties()
    {
        Map properties = new HashMap(super.getSystemProperties());
        properties.put("microedition.platform", "Windows CE");
        return properties;
    }
}
