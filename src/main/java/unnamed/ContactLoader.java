/*
 * Builds a phone-number picker from the device contact book, on whatever thread runs it, and hands
 * the result to the host ListPicker. run opens the contact list read-only and turns every
 * non-empty phone number into a label and a value, kept in two parallel vectors. It copies them
 * into the host's labelMap and valueMap, sorts them, and creates the host's implicit List with
 * select and cancel commands sent to the given listener. The list is shown only if the host has
 * not been cancelled meanwhile, and any failure is logged and reported through the host midlet's
 * loadFailed.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

public final class ContactLoader implements Runnable 
{
    /**
     * The host receives the built arrays and list, and supplies the list title, the cancel flag
     * and the midlet; the listener receives the list's commands.
     */
    private ListPicker host;
    private CommandListener listener;

    public ContactLoader(ListPicker host, CommandListener listener) 
    {
        this.host = host;
        this.listener = listener;
    }

    public final void run() 
    {
        ContactList contactList = null;
        try {
            // Opened read-only; the finally block closes it on every path, failures included.
            contactList = (ContactList)PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            Vector displayNames = new Vector();
            Vector contactValues = new Vector();

            for (Enumeration items = contactList.items(); items.hasMoreElements(); ) {
                Contact contact = (Contact)items.nextElement();
                String outputValue = null;

                // No contact yields entries when the list does not support phone numbers, so the
                // picker is then empty.
                if (contactList.isSupportedField(Contact.TEL)) {
                    int phoneCount = contact.countValues(Contact.TEL);
                    String displayValue = "";
                    String itemValue = null;

                    // The label falls back from nickname to formatted name to organisation; a
                    // missing or failing field is ignored and leaves the label empty, so the next
                    // field is tried.
                    if (contactList.isSupportedField(Contact.NICKNAME)) {
                        try {
                            displayValue = contact.getString(Contact.NICKNAME, 0); 
                        } catch(Exception e) {}
                    }

                    if (displayValue.length() == 0 && contactList.isSupportedField(Contact.FORMATTED_NAME)) {
                        try {
                            displayValue = contact.getString(Contact.FORMATTED_NAME, 0); 
                        } catch(Exception e) {}
                    }

                    if (displayValue.length() == 0 && contactList.isSupportedField(Contact.ORG)) {
                        try {
                            displayValue = contact.getString(Contact.ORG, 0); 
                        } catch(Exception e) {}                                
                    }

                    for (int phoneIndex = 0; phoneIndex < phoneCount; phoneIndex++) {
                        try {
                            itemValue = contact.getString(Contact.TEL, phoneIndex);

                            if (itemValue.length() != 0) {
                                // A contact with no name at all is labelled by the number itself.
                                outputValue = displayValue.length() == 0 ? itemValue : displayValue;

                                // The suffix is added only when the contact has several numbers
                                // and comes from the first attribute found in this order; a
                                // contact L with one preferred and one mobile number gets the
                                // labels "L (default)" and "L (mobile)".
                                if (phoneCount > 1) {
                                    int attrs = contact.getAttributes(Contact.TEL, phoneIndex);

                                    if ((attrs & Contact.ATTR_PREFERRED) != 0) {
                                        outputValue = outputValue + " (default)";
                                    } else if ((attrs & Contact.ATTR_SMS) != 0) {
                                        outputValue = outputValue + " (SMS)";
                                    } else if ((attrs & Contact.ATTR_MOBILE) != 0) {
                                        outputValue = outputValue + " (mobile)";
                                    } else if ((attrs & Contact.ATTR_HOME) != 0) {
                                        outputValue = outputValue + " (home)";
                                    } else if ((attrs & Contact.ATTR_FAX) != 0) {
                                        outputValue = outputValue + " (fax)";
                                    } else if ((attrs & Contact.ATTR_PAGER) != 0) {
                                        outputValue = outputValue + " (pager)";
                                    } else if ((attrs & Contact.ATTR_OTHER) != 0) {
                                        outputValue = outputValue + " (other)";
                                    }
                                }

                                // Both vectors grow in the same step, so index i of labels and
                                // values refers to the same number; an empty number adds to
                                // neither.
                                displayNames.addElement(outputValue);
                                contactValues.addElement(itemValue);
                            }
                        } catch(Exception e) {}
                    }
                }
            }
            
            this.host.labelMap = StringUtil2.toArray(displayNames);
            this.host.valueMap = StringUtil2.toArray(contactValues);
            // Both maps are passed to sortPairs together after being built index-aligned, so one
            // ordering step covers labels and values.
            StringUtil2.sortPairs(this.host.labelMap, this.host.valueMap);
            this.host.list = new List(this.host.initialValue, Choice.IMPLICIT, this.host.labelMap, null);
            
            // MIDP 2 devices get the select command as the list's own select action; older ones
            // show it as an ordinary command.
            if (SettingsManager.hasMidp2) {
                this.host.list.setSelectCommand(CommandSet.selectCommand);
            } else {
                this.host.list.addCommand(CommandSet.selectCommand);
            }
            this.host.list.addCommand(CommandSet.cancelCommand);
            this.host.list.setCommandListener(this.listener);

            // The user may cancel while contacts are still loading; the list is then built but
            // never displayed.
            if (!this.host.cancelled) {
                this.host.midlet.display.setCurrent(this.host.list);
            }
        } catch (Exception e) {
            // Any failure here, including opening the contact list, is logged and reported to the
            // midlet instead of showing a list.
            Logger.logException(e, false, "Error opening contact list");
            this.host.midlet.loadFailed();
        } finally {
            try {
                if (contactList != null) contactList.close();
            } catch (Exception csEx) {}
        }
    }
}
