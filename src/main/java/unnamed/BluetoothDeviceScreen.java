/*
 * Lets the user pick a nearby Bluetooth device and works out a connection URL for it. When no
 * devices are known, load calls startDiscovery, which runs an inquiry whose deviceDiscovered
 * callbacks fill devices; inquiryCompleted then rebuilds the list from them. Choosing a row starts
 * a service search with defaultUuids, and serviceSearchCompleted retries once with serialPortUuids
 * if no records came back. After that it posts useDeviceCommand on the UI thread, and
 * getServiceUrl turns the collected records, or the chosen device alone, into a URL.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class BluetoothDeviceScreen extends Page implements DiscoveryListener, CommandListener
{
    /**
     * RemoteDevice objects in discovery order, with no duplicates; after populateList runs, list
     * row i shows device i.
     */
    private Vector devices;
    /**
     * Service records from the chosen device's search; cleared each time a device is chosen.
     */
    private Vector services;
    private DiscoveryAgent discoveryAgent;
    private RemoteDevice selectedDevice;
    private final UUID[] defaultUuids = {new UUID(3L)};
    private final UUID[] serialPortUuids = {new UUID(4353L)};
    /**
     * Compared by identity with defaultUuids to tell which search pass has just finished.
     */
    private UUID[] currentUuids;
    public final List deviceList = new List(Messages.getMessage(161), List.IMPLICIT);

    public BluetoothDeviceScreen()
    {
        devices = new Vector();
        services = new Vector();
        // On MIDP 2 the select command doubles as the list's implicit select action; otherwise it
        // is added as an ordinary command.
        if(SettingsManager.hasMidp2)
        {
            deviceList.setSelectCommand(CommandSet.selectDeviceCommand);
        }
        else
        {
            deviceList.addCommand(CommandSet.selectDeviceCommand);
        }
        deviceList.addCommand(CommandSet.searchAgainCommand);
        deviceList.addCommand(CommandSet.cancelSearchCommand);
        deviceList.setCommandListener(this);
        populateList();
    }

    /**
     * Returns the first collected record's URL, with no authentication or encryption. With no
     * records but a chosen device, it builds a btspp URL on channel 1 from the device address.
     * Throws when neither exists.
     */
    public final String getServiceUrl() throws Exception
    {
        if(services.size() > 0)
        {
        {
            return ((ServiceRecord)services.elementAt(0)).getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
        }
        }
        else
            if(selectedDevice != null)
            {
            {
                return ("btspp://" + selectedDevice.getBluetoothAddress()) + ":1";
            }
            }
        throw new Exception("No Bluetooth Service Discovered");
    }

    /**
     * Rebuilds the rows from devices, or shows one placeholder row when there are none, then
     * selects the first row. A failed name lookup stops the loop and leaves the rows appended so
     * far.
     */
    private void populateList()
    {
        StringUtil2.clearList(deviceList);
        int count;
        if((count = devices.size()) == 0)
        {
            deviceList.append(Messages.getMessage(162), null);
        }
        else
        {
            try
            {
                for(int i = 0; i < count; i++)
                {
                    deviceList.append(((RemoteDevice)devices.elementAt(i)).getFriendlyName(false), null);
                }
            }
            
            catch(IOException e1)
            {
                Logger.logException(e1, false, "populateList()");
            }
        }
        deviceList.setSelectedIndex(0, true);
    }

    public final void load()
    {
        populateList();
        navigator.pushScreen(deviceList);
        if(devices.size() == 0)
        {
            startDiscovery();
        }
    }

    /**
     * Clears earlier results before the inquiry so stale devices cannot be chosen; on success the
     * list shows one placeholder row until inquiryCompleted. Any exception is only logged.
     */
    private void startDiscovery()
    {
        devices.removeAllElements();
        selectedDevice = null;
        try
        {
            LocalDevice localDevice;
            (localDevice = LocalDevice.getLocalDevice()).setDiscoverable(DiscoveryAgent.GIAC);
            discoveryAgent = localDevice.getDiscoveryAgent();
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
            StringUtil2.clearList(deviceList);
            deviceList.append(Messages.getMessage(163), null);
            deviceList.setSelectedIndex(0, true);
            return;
        }
        
        catch(Exception e1)
        {
            Logger.logException(e1, false, "Error with device discovery");
        }
    }

    public void deviceDiscovered(RemoteDevice dev, DeviceClass deviceclass)
    {
        try
        {
            // The name is fetched and discarded; a failure here does not keep the device out of
            // the list.
            dev.getFriendlyName(false);
        }
        
        catch(IOException ex)
        {
        }
        // indexOf compares with equals, so a device reported twice is stored once.
        if(devices.indexOf(dev) == -1)
        {
            devices.addElement(dev);
        }
    }

    public void inquiryCompleted(int status)
    {
        // Runs for every completion status, so a failed or cancelled inquiry still shows whatever
        // was found.
        populateList();
    }

    public void servicesDiscovered(int param, ServiceRecord[] srv)
    {
        for(int i = 0; i < srv.length; i++)
        {
            services.addElement(srv[i]);
        }
    }

    public void serviceSearchCompleted(int discType, int respCode)
    {
        // useDeviceCommand runs on the UI thread via callSerially, after this callback returns.
        if(services.size() > 0)
        {
            super.navigator.display.callSerially(
                new CommandRunnable(this, CommandSet.useDeviceCommand));
        }
        else if(currentUuids == defaultUuids)
        {
            // Nothing was found with defaultUuids, so the same device is searched once more with
            // serialPortUuids. respCode is not checked, so error completions take this path too.
            currentUuids = serialPortUuids;
            try
            {
                discoveryAgent.searchServices(null, currentUuids, selectedDevice, this);
            }
            
            catch(Exception e1)
            {
                Logger.logException(e1, false, "Error with service discovery");
            }
        }
        else
        {
            // If nothing is found, getServiceUrl() falls back to the channel 1 URL.
            Logger.debug("Serial port services not found, connecting to the first service available.");
            super.navigator.display.callSerially(
                new CommandRunnable(this, CommandSet.useDeviceCommand));
        }
    }

    public void commandAction(Command c, Displayable s)
    {
        if(s == deviceList)
        {
            if(c == CommandSet.searchAgainCommand)
            {
                startDiscovery();
            }
            else
            {
                if(c == CommandSet.cancelSearchCommand)
                {
                    // Cancel is handed to the UI thread as a CommandRunnable, the same way
                    // useDeviceCommand is.
                    super.navigator.display.callSerially(
                        new CommandRunnable(this, CommandSet.cancelSearchCommand));
                }
                else if(c == CommandSet.selectDeviceCommand || c == List.SELECT_COMMAND)
                {
                    // With no devices the only row is the placeholder, so choosing it does
                    // nothing.
                    if(devices.size() == 0)
                    {
                        return;
                    }
                    // The row index matches the devices index because populateList appends in
                    // order.
                    selectedDevice = (RemoteDevice)devices.elementAt(deviceList.getSelectedIndex());
                    services.removeAllElements();
                    // Resets to the first pass so that serviceSearchCompleted can still fall back
                    // to serialPortUuids.
                    currentUuids = defaultUuids;
                    try
                    {
                        discoveryAgent.searchServices(null, currentUuids, selectedDevice, this);
                    }
                    
                    catch(Exception e1)
                    {
                        Logger.logException(e1, false, "Error with service discovery");
                    }
                }
            }
        }
    }
}
