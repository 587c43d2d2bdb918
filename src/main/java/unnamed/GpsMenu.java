/*
 * Runs the GPS menu screen and owns the set of position sources. The constructor loads up to four
 * receiver implementations by class name, according to device capability flags, and leaves null
 * slots for those unavailable; it then creates the PositionTracker that consumes positions.
 * activeIndex selects one slot or is -1 for none; setActiveReceiver switches it, waking the new
 * receiver and notifying the tracker, and the getters return empty results while no receiver is
 * active. onSelect rebuilds the shared mainList in a fixed order whose indices commandAction's
 * switch depends on, and the toggle methods flip SettingsManager flags and refresh their own
 * entries.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

// Menu for the GPS receivers

public final class GpsMenu extends PlaceListScreen implements TrackingUrls
{
    public PositionTracker tracker;
    /**
     * Slot 0 holds the Bluetooth source, 1 the serial one, 2 a platform positioning source and 3
     * the TCP one; any slot may be null.
     */
    public WorkerThread[] receivers;
    /**
     * -1 means no receiver is active; otherwise it is an index whose slot was non-null when it was
     * selected.
     */
    private int activeIndex;

    public GpsMenu()
    {
        this.receivers = new WorkerThread[4];
        this.activeIndex = -1;
        
        // Each do-while(false) block uses break to skip the following null assignment once loading
        // succeeds; a failed class load is logged and falls through to null.
        do {
            if (SettingsManager.hasBluetooth) {
                try {
                    this.receivers[0] = (WorkerThread)Class.forName("unnamed.GpsConnection").newInstance();
                    break;
                } catch (Exception cnfEx) {
                    Logger.logException(cnfEx, false, "Error instantiating GPSBluetooth");
                }
            }
            this.receivers[0] = null;
        } while (false);

        do {
            if (SettingsManager.hasCommPorts) {
                try {
                    this.receivers[1] = (WorkerThread)Class.forName("unnamed.SerialGpsConnection").newInstance();
                    break;
                } catch (Exception cnfEx) {
                    Logger.logException(cnfEx, false, "Error instantiating GPSSerial");
                }
            }
            this.receivers[1] = null;
        } while (false);

        do {
            // Slot 2 takes the first of three platform sources whose flag is set, checked in this
            // order; a later one is not tried when an earlier flag is set, even if that load
            // fails.
            if (SettingsManager.hasMotoPosition) {
                try {
                    this.receivers[2] = (WorkerThread)Class.forName("unnamed.IdenPositioner").newInstance();
                } catch (Exception cnfEx) {
                    Logger.logException(cnfEx, false, "Error instantiating GPSIDEN");
                    this.receivers[2] = null;
                }
            } else if (SettingsManager.hasMotoListener) {
                try {
                    this.receivers[2] = (WorkerThread)Class.forName("unnamed.LocationTracker").newInstance();
                } catch (Exception cnfEx) {
                    Logger.logException(cnfEx, false, "Error instantiating GPSMotorola");
                    this.receivers[2] = null;
                }
            } else {
                if (SettingsManager.hasLocationApi) {
                    try {
                        this.receivers[2] = (WorkerThread)Class.forName("unnamed.Jsr179Positioner").newInstance();
                        break;
                    } catch (Exception cnfEx) {
                        Logger.logException(cnfEx, false, "Error instantiating GPSInternal");
                    }
                }
                this.receivers[2] = null;
            }
        } while (false);

        do {
            if (SettingsManager.isWindowsLike) {
                try {
                    this.receivers[3] = (WorkerThread)Class.forName("unnamed.TcpGpsConnection").newInstance();
                    break;
                } catch (Exception cnfEx) {
                    Logger.logException(cnfEx, false, "Error instantiating GPSTCP");
                }
            }
            this.receivers[3] = null;
        } while (false);

        // Created only after every slot is filled, with this menu passed in as its source.
        this.tracker = new PositionTracker(this, appController);
    }

    public final boolean hasActiveReceiver()
    {
        // True only when a receiver is selected and its hasWork reports true, which for a
        // GpsReceiver means it is connected.
        return this.activeIndex >= 0 && this.receivers[this.activeIndex].hasWork();
    }

    public final String getTitle() { return Messages.getMessage(106); }

    /**
     * Keeps the follow entry at index 2. The old entry is removed and the new one inserted there, or
     * appended when the list is shorter.
     */
    public static void updateFollowItem()
    {
        if (mainList.size() > 2) {
            mainList.delete(2);
        }

        String itemText = SettingsManager.followMyPosition ? Messages.getMessage(168) : Messages.getMessage(169);
        
        if (mainList.size() <= 2) {
            mainList.append(itemText, null);
        } else {
            mainList.insert(2, itemText, null);
        }
    }

    /**
     * Same as updateFollowItem for the upload entry at index 3, so it must run after updateFollowItem
     * when the list is rebuilt.
     */
    public static void updateUploadItem()
    {
        if (mainList.size() > 3) {
            mainList.delete(3);
        }
        
        String itemText = SettingsManager.uploadPosition ? Messages.getMessage(12) : Messages.getMessage(43);

        if (mainList.size() <= 3) {
            mainList.append(itemText, null);
        } else {
            mainList.insert(3, itemText, null);
        }
    }

    public final void commandAction(Command command, Displayable source)
    {
        // Cancel goes back; since cancel is not a select command, the check below then returns.
        if (command == CommandSet.cancelCommand) {
            appController.goBack();
        }

        if (source != mainList || (command != CommandSet.selectCommand && command != List.SELECT_COMMAND)) {
            return;
        }

        int selectedIndex = mainList.getSelectedIndex();
        
        // The cases follow the order in which onSelect appends entries: position, coordinate
        // format, follow, upload, and the last entry, which dispatches action 4.
        switch (selectedIndex) {
            case 0:
                this.showPosition();
                break;
            case 1:
                toggleFormat();
                break;
            case 2:
                this.toggleFollow();
                break;
            case 3:
                this.toggleUpload();
                break;
            case 4:
                appController.dispatchAction(4, false);
                break;
        }
    }

    public final void toggleFollow()
    {
        SettingsManager.followMyPosition = !SettingsManager.followMyPosition;
        // The alert text is message 170 and a space, followed by message 171 when following is now
        // on or 172 when it is off.
        String message = Messages.getMessage(170) + ' ';
        
        if (SettingsManager.followMyPosition) {
            message = message + Messages.getMessage(171);
        } else {
            message = message + Messages.getMessage(172);
        }
        
        appController.showAlert(Messages.getMessage(136), message, false);
        // Rebuilds the entry at index 2 so the menu shows the new state.
        updateFollowItem();
    }

    public final void toggleUpload()
    {
        // Switching the upload requires the tracking user name and password. Otherwise setup
        // error 3 is shown and nothing changes.
        if (SettingsManager.loginUser.length() == 0 || SettingsManager.trackerId.length() == 0) {
            appController.scheduleTask(3);
        } else {
            SettingsManager.uploadPosition = !SettingsManager.uploadPosition;
            String message = Messages.getMessage(295) + ' ';
            
            if (SettingsManager.uploadPosition) {
                message = message + Messages.getMessage(171);
            } else {
                message = message + Messages.getMessage(172);
            }
            
            appController.showAlert(Messages.getMessage(136), message, false);
            updateUploadItem();
        }
    }

    public final void onSelect()
    {
        mainList.setTitle(Messages.getMessage(106));
        // After clearing and appending the first entry the list holds one item, so the coordinate
        // entry below is appended at index 1.
        StringUtil2.clearList(mainList);
        mainList.append(Messages.getMessage(165), null);

        if (mainList.size() > 1) {
            mainList.delete(1);
        }
        
        // The entry shows message 360 while format 2 is active and message 166 for any other
        // format.
        String coordString = SettingsManager.coordFormat != 2 ? Messages.getMessage(166) : Messages.getMessage(360);

        if (mainList.size() <= 1) {
            mainList.append(coordString, null);
        } else {
            mainList.insert(1, coordString, null);
        }

        // Follow must be placed before upload so they land at indices 2 and 3, leaving the final
        // entry at 4.
        updateFollowItem();
        updateUploadItem();
        mainList.append(Messages.getMessage(167), null);

        // Both commands are removed, with errors ignored, before cancel is added, so repeated
        // calls leave a single cancel command.
        try {
            mainList.removeCommand(CommandSet.cancelCommand);
        } catch (Exception removeEx) {}

        try {
            mainList.removeCommand(CommandSet.backCommand);
        } catch (Exception removeEx) {}

        mainList.addCommand(CommandSet.cancelCommand);
        mainList.setCommandListener(this);
        mainList.setSelectedIndex(0, true);

        // With no active receiver the list is not pushed; action 4 is dispatched instead, the same
        // as picking the last entry.
        if (this.activeIndex < 0) {
            appController.dispatchAction(4, false);
        } else {
            appController.pushScreen(mainList);
        }
    }

    public static void toggleFormat()
    {
        // Format 1 becomes 2, and 2 or any other value becomes 1.
        if (SettingsManager.coordFormat == 1) {
            SettingsManager.coordFormat = 2;
        } else {
            SettingsManager.coordFormat = 1;
        }

        // The map overlay is redrawn so that coordinates appear in the new format.
        appController.mapScreen.refreshOverlay();
        appController.showMainScreen();
    }

    public final void showPosition()
    {
        if (this.activeIndex < 0) {
            appController.showAlert(Messages.getMessage(173), Messages.getMessage(355), false, 0);
            return;
        }

        GeoPoint position = this.receivers[this.activeIndex].getCurrent();
        
        // A null position means the active receiver has no fix yet; that alert passes true where
        // the no-receiver alert passes false.
        if (position == null) {
            appController.showAlert(Messages.getMessage(173), Messages.getMessage(174), true, 0);
        } else {
            // The tracker receives the fix together with its source receiver before the main
            // screen is shown.
            tracker.update(position, this.receivers[this.activeIndex], true);
            appController.showMainScreen();
        }
    }

    public final void disconnectReceiver()
    {
        if (this.activeIndex >= 0) {
            // For a GpsReceiver, doWork closes its stream and connection and wakes its thread.
            this.receivers[this.activeIndex].doWork();
        }
    }

    public final synchronized boolean setActiveReceiver(int index)
    {
        // Re-selecting the current index does nothing and returns false.
        if (this.activeIndex == index) {
            return false;
        }

        try {
            if (this.activeIndex >= 0) {
                // The previous receiver gets tick before any switch is attempted.
                this.receivers[this.activeIndex].tick();
            }

            // A negative index deselects and the method returns false.
            if (index < 0) {
                this.activeIndex = index;
            }

            // With a null slot, activeIndex stays unchanged even though the old receiver was
            // already ticked, and false is returned; an index past the array throws, which is
            // logged below and also returns false.
            if (index >= 0 && this.receivers[index] != null) {
                this.activeIndex = index;
                this.receivers[this.activeIndex].wake();

                // notify requires holding the tracker's monitor, so it is taken here; this wakes a
                // thread waiting on the tracker.
                synchronized (tracker) {
                    this.tracker.notify();
                }

                return true;
            }

            return false;
        } catch (Exception setEx) {
            Logger.logException(setEx, false, "Error setting active receiver");
            return false;
        }
    }

    public final synchronized int getActiveReceiverIndex()
    {
        return this.activeIndex;
    }

    public final MapMarker[] getPlaces()
    {
        // Markers are returned only when a receiver is active, showing the user's own position is
        // on, and the tracker has a position; otherwise the shared empty array is returned.
        if (this.activeIndex < 0 || !SettingsManager.showMyPosition || this.tracker == null || this.tracker.getPosition() == null) {
            return EMPTY_PLACES;
        }

        return this.tracker.markers;
    }

    public final GeoPoint getCurrentLocation()
    {
        // Null without an active receiver; otherwise whatever the tracker last holds, which may
        // also be null.
        if (this.activeIndex < 0 || this.tracker == null) {
            return null;
        }

        return this.tracker.getPosition();
    }
}
