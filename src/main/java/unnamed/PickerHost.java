package unnamed;

import javax.microedition.lcdui.TextField;

/**
 * Fills a text field with a value the user picks from a list.
 */
public interface PickerHost
{
    void showPicker(TextField target, String value);
}
