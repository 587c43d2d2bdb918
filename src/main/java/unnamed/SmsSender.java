/*
 * Sends one text SMS built from values stored by handle, which must be called before run. A
 * negative mode sends text 124 followed by the payload string, clears the input field and shows a
 * confirmation that returns to the stored form. Mode 0 sends the first two list entries and an
 * optional quoted name to port 4627, and mode 1 sends an optional name and two labelled lines. Any
 * failure is logged and reported with a mode-dependent message, and the connection is closed in
 * every case.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsSender extends Messages implements FormCallback {

  private MainMidlet owner;
  private int mode; // < 0 sends the text payload; 0 (to port 4627) and 1 send the String[] payload
  private String phoneNumber;
  private Object payload; // String when mode < 0, otherwise String[]
  private TextField inputField;
  private Form form;

  /**
   * Only stores its arguments; nothing is sent until run.
   */
  public final void handle(MainMidlet parentInstance, int messageIndex, String text, Object downloadData_, TextField responseControl, Form progressScreen_) {
    owner = parentInstance;
    mode = messageIndex;
    phoneNumber = text;
    payload = downloadData_;
    inputField = responseControl;
    form = progressScreen_;
  }

  public void run() {
    String url = "sms://" + phoneNumber;
    // Only mode 0 targets a port; other modes send to the bare number.
    if (mode == 0) {url += ":4627";}
    Logger.debug("Sending SMS to " + url);
    MessageConnection conn = null;
    try {
      conn = (MessageConnection) Connector.open(url);
      TextMessage tmsg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
      String sms;
      if (mode < 0) {
        sms = Messages.getMessage(124) + ' ' + (String) payload;
        tmsg.setPayloadText(sms);
        conn.send(tmsg);
        // The input field is cleared only after the send succeeds.
        inputField.setString("");
        owner.showMessage(Messages.getMessage(80), Messages.getMessage(122) + ' ' + phoneNumber + '.', form);
        return;
      }
      String[] list = (String[]) payload;
      sms = new String();
      if (mode == 0) {
        sms = list[0] + ' ' + list[1];
        // The name is optional and is added only when the list has a third entry that is not null.
        if (list.length >= 3 && list[2] != null) {
          sms += " \"" + list[2] + '"';
        }
      } else if (mode == 1) {
        if (list.length >= 3 && list[2] != null) {
          sms += "Name: \"" + list[2] + "\" ";
        }
        sms += Messages.getMessage(18) + ' ' + list[0] + '\n';
        sms += Messages.getMessage(19) + ' ' + list[1] + '\n';
      }
      tmsg.setPayloadText(sms);
      conn.send(tmsg);
      // A successful list message passes no return screen, while failures return to the stored
      // form.
      owner.showMessage(Messages.getMessage(277), Messages.getMessage(486) + ' ' + phoneNumber + '.', null);
    } catch (Exception e) {
      Logger.logException(e, false, "Error sending SMS");
      if (mode < 0) {
        owner.showMessage(Messages.getMessage(80), Messages.getMessage(123), form);
      } else {
        owner.showMessage(Messages.getMessage(277), Messages.getMessage(487), form);
      }
    } finally {
      // The close also runs after the early return of the text mode, and any error from it is
      // ignored.
      if (conn != null) {try {conn.close();} catch (Exception e) {}}
    }
  }
}
