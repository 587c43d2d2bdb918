/*
 * Command listener that reacts to any command on any screen by asking the shared midlet to exit,
 * passing false.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class DismissListener implements CommandListener {

  public final void commandAction(Command c, Displayable d) {
    Logger.midlet.exit(false);
  }
}
