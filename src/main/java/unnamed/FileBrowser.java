/*
 * Lets the user pick a path by walking a file tree shown in a List, then writes the pick into a
 * bound text field. setup creates the list once, and bindInput resets the state for each new pick.
 * run calls the subclass's scan and shows the list; commandAction posts run to
 * SettingsManager.taskRunner after each folder change. commandAction either accepts a selected
 * entry that matches pattern under matchMode or, for a folder entry, moves currentPath.
 * onPathChosen ends the pick.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextField;

public abstract class FileBrowser implements Runnable, CommandListener
{
    private MainMidlet navigator;
    private TextField targetField;
    /**
     * Set by onPathChosen; run checks it after scan so a finished pick is not shown again.
     */
    private boolean cancelled;
    /**
     * True until the first folder change after bindInput; decides whether the list is pushed or
     * only made current.
     */
    private boolean firstLoad;
    public int matchMode;
    public String pattern;
    /**
     * As commandAction keeps it: a folder path with a trailing slash and no leading slash, or null
     * for the root.
     */
    public String currentPath;
    /**
     * Last path that scanned without error; restored when a scan fails.
     */
    private String lastPath;
    public List fileList;
    
    /**
     * File browser list creation
     * @param navigator Midlet navigator
     */
    public final void setup(MainMidlet navigator)
    {
        this.navigator = navigator;
        this.fileList = new List("", List.IMPLICIT);

        if (SettingsManager.hasMidp2)
        {
            this.fileList.setSelectCommand(CommandSet.selectCommand);
        }
        else
        {
            this.fileList.addCommand(CommandSet.selectCommand);
        }

        this.fileList.addCommand(CommandSet.cancelCommand);
    }

    /**
     * Splits patterns on '|' and returns true when name starts with any part (suffix false) or
     * ends with any part (suffix true). For example, "track.gpx" against ".kml|.gpx" with suffix
     * true matches on the second part.
     */
    private static boolean matchesAny(String name, String patterns, boolean suffix)
    {
        String[] parts = StringUtil2.split(patterns, '|');

        for (int i = 0; i < parts.length; ++i)
        {
            if (!suffix && name.startsWith(parts[i]) || suffix && name.endsWith(parts[i]))
            {
                return true;
            }
        }

        return false;
    }

    public abstract void scan() throws Exception;

    /**
     * Prepares browsing for a path to put into a text field
     * @param targetBox Textbox to move result to
     * @param mode 0 for an exact name, 1 for a prefix match, 2 for a suffix match, 3 for the folder
     *        holding an entry named pattern
     * @param pattern Name or '|'-separated patterns to match
     * @param startPath Unused
     */
    public final void bindInput(TextField targetBox, int mode, String pattern, String startPath)
    {
        this.targetField = targetBox;
        this.pattern = pattern;
        this.currentPath = null;
        this.matchMode = mode;
        this.firstLoad = true;
        this.cancelled = false;
    }

    public final void onPathChosen(String path)
    {
        this.targetField.setString(path);
        this.navigator.goBack();
        this.cancelled = true;
    }

    public void run()
    {
        if (this.firstLoad)
        {
            this.fileList.setCommandListener(this);
        }

        try
        {
            this.scan();

            // onPathChosen may have been called before or during scan; in that case the list is
            // not shown again.
            if (this.cancelled)
            {
                return;
            }

            if (this.fileList.size() > 0)
            {
                this.fileList.setSelectedIndex(0, true);
            }

            this.lastPath = this.currentPath;
        }
        catch (Exception e)
        {
            Logger.logException(e, false, "Error reading filesystem");
            // A failed folder change falls back to the last good path so the title and later
            // navigation stay consistent.
            this.currentPath = this.lastPath;
        }

        ((Screen)this.fileList).setTitle('/' + "" + (this.currentPath == null ? "" : this.currentPath));
        
        // Only the first run after bindInput pushes the list; later runs replace the current
        // display so folder changes do not grow the screen stack.
        if (this.firstLoad)
        {
            this.navigator.pushScreen(this.fileList);
        }
        else
        {
            this.navigator.display.setCurrent(this.fileList);
        }
    }

    /**
     * Handle button press event on listbox
     * @param command Pressed command
     * @param displayable Screen the command came from
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (command == CommandSet.cancelCommand)
        {
            this.navigator.goBack();
        }
        else if (command == List.SELECT_COMMAND || command == CommandSet.selectCommand)
        {
            int index = this.fileList.getSelectedIndex();
            String entry;
            if ((entry = this.fileList.getString(index)) == null)
                return;
            String name = entry;
            boolean isDirectory;
            // Folder entries end with '/'; the slash is dropped for matching and kept when the
            // entry is appended to currentPath.
            if (isDirectory = entry.endsWith("/"))
            {
                name = entry.substring(0, entry.length() - 1);
            }

            // Only modes 0 to 2 are checked here; a matching entry, folder or not, ends the pick
            // with currentPath plus its name.
            if (this.matchMode == 0 && name.equals(this.pattern) || this.matchMode == 1 && matchesAny(name, this.pattern, false) || this.matchMode == 2 && matchesAny(name, this.pattern, true))
            {
                this.onPathChosen(this.currentPath + name);
                return;
            }

            if (isDirectory)
            {
                int length;

                if (name.equals(".."))
                {
                    // Walks back from just before the trailing slash to the previous '/'. For
                    // "a/b/" the walk stops at 1 and leaves "a/"; for "a/" no slash is found and
                    // the path returns to the root (null).
                    length = this.currentPath.length();

                    for (index = length - 2; index >= 0 && this.currentPath.charAt(index) != '/'; --index)
                    {
                        ;
                    }

                    if (index < 0)
                    {
                        this.currentPath = null;
                    }
                    else
                    {
                        this.currentPath = this.currentPath.substring(0, index + 1);
                    }
                }
                else if (this.currentPath != null && !this.currentPath.equals("/"))
                {
                    // Inside a folder the entry, slash included, is appended; at the root it
                    // replaces the path.
                    this.currentPath += entry;
                }
                else
                {
                    this.currentPath = entry;
                }

                if (this.currentPath != null)
                {
                    // Leading slashes are removed and a doubled trailing slash is reduced to one,
                    // so "/a//" becomes "a/".
                    while (this.currentPath.startsWith("/"))
                    {
                        this.currentPath = this.currentPath.substring(1);
                    }

                    while (this.currentPath.endsWith("//"))
                    {
                        this.currentPath = this.currentPath.substring(0, this.currentPath.length() - 1);
                    }
                }

                this.firstLoad = false;
                // The new folder is scanned on the task runner instead of inside this command
                // callback.
                SettingsManager.taskRunner.post(this);
            }
        }
    }

    public abstract byte[] readBytes ( String  path) throws Exception;
}
