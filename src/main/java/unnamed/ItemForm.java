/*
 * Wraps a Form holding two empty StringItems and routes its commands to the MainMidlet in
 * listener: the back command calls goBack, and any other command opens the dialog for
 * selectedIndex.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

public final class ItemForm extends Messages implements CommandListener 
{
    public Form form;
    public int selectedIndex;
    public final StringItem firstItem;
    public final StringItem secondItem;
    /**
     * Both commands are static and created once, so all instances share them, with labels read at
     * the first construction.
     */
    private static Command selectCommand = null;
    private static Command backCommand = null;
    public MainMidlet listener;

    public ItemForm(String title)
    {
        firstItem = new StringItem("", "");
        secondItem = new StringItem("", "");
        
        if (selectCommand == null) {
            selectCommand = new Command(Messages.getMessage(60), Command.OK, 102);
        }
        
        if (backCommand == null) {
            backCommand = new Command(Messages.getMessage(78), Command.CANCEL, 103);
        }

        this.form = new Form(title);
        this.form.append(this.firstItem);
        this.form.append(this.secondItem);
        this.form.addCommand(selectCommand);
        this.form.addCommand(backCommand);
        this.form.setCommandListener(this);
        // listener starts null and must be assigned before any command arrives.
        this.listener = null;
    }

    public final void commandAction(Command command, Displayable displayable) 
    {
        if (command == backCommand) { 
            listener.goBack();
        } else { 
            listener.openDialog(this.selectedIndex);
        }
    }    
}
