package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public interface FormCallback
extends Runnable
{
  /**
   * Extends Runnable, so every implementer must also provide run().
   */
  void handle(MainMidlet midlet, int slot, String s, Object data, TextField field, Form form);
}
