/*
 * Shows a form with a title item, a body item and one shared back command, and tracks whether a
 * timed refresh is pending. scheduleRefresh sets pending and, for a positive delay, schedules an
 * OwnerTimerTask on this screen's own timer. cancelRefresh clears the flag and cancels the last
 * scheduled task. Pressing the command clears pending and, if this form is on display, returns to
 * the main screen or to the previous one.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class RefreshScreen extends Messages implements CommandListener 
{
    public Form form;
    public final StringItem titleItem = new StringItem("", "");
    public final StringItem bodyItem = new StringItem("", "");
    public static Command backCommand;
    
	public int refreshDelay;
    public MainMidlet owner;
    public boolean autoAdvance;
    
    private final Timer timer = new Timer();
    private OwnerTimerTask task;
    public boolean pending;

    
    public RefreshScreen(String title) 
    {
    	// The command is static, so it is created once and shared by every instance.
    	if (backCommand == null) 
    	{
        	backCommand = new Command(getMessage(352), Command.OK, 100);
    	}
    	
    	form = new Form(title);
    	form.append(titleItem);
    	form.append(bodyItem);
    	
    	form.addCommand(backCommand);
    	form.setCommandListener(this);
    	
    	refreshDelay = 0;
    	pending = false;
    	autoAdvance = false;
    	owner = null;
    }

    public final void commandAction(Command c, Displayable d) 
    {
    	pending = false;
        
    	// owner is null after construction and must be assigned before any command arrives.
    	if (owner.screenStack != null && owner.display.getCurrent() == form) 
        {
            if (autoAdvance) 
            {
                owner.showMainScreen();
            } 
            else 
            {
                owner.goBack();
            }
        }
    }

    public final void restart() 
    {
    	scheduleRefresh(refreshDelay);
    }

    public final void scheduleRefresh(int delay) 
    {
    	pending = true;
        
        if (delay > 0) 
        {
            timer.schedule(task = new OwnerTimerTask(this), delay);
        }
    }

    public final void cancelRefresh() 
    {
    	// Only the scheduled task is cancelled: the timer takes the next scheduleRefresh.
    	pending = false;
    	if (task != null) 
    	{
    		task.cancel();
    	}
    }
}
