// Stand-in for a JSR-75 contact list (javax.microedition.pim.ContactList), read from a text file:
// one contact a line, "formatted name | nickname | organisation | numbers", empty fields left out.
// Numbers are separated by ','; each is a number followed by attribute words (preferred, sms,
// mobile, home, fax, pager, other). Lines starting with '#' are comments.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A class here, where JSR-75 defines ContactList as an interface that the device implements. The
 * contacts are read once from the file when the list is built, and items() gives them in file
 * order. A single malformed line or unknown attribute word makes the whole open fail with
 * PIMException.
 */
public class ContactList implements PIMList
{
    private static final String[] ATTRIBUTE_NAMES = {"preferred", "sms", "mobile", "home", "fax", "pager", "other"};
    private static final int[] ATTRIBUTES = {Contact.ATTR_PREFERRED, Contact.ATTR_SMS, Contact.ATTR_MOBILE,
            Contact.ATTR_HOME, Contact.ATTR_FAX, Contact.ATTR_PAGER, Contact.ATTR_OTHER};
    private static final int[] TEXT_FIELDS = {Contact.FORMATTED_NAME, Contact.NICKNAME, Contact.ORG};

    private final Vector contacts = new Vector();
    private boolean closed;

    ContactList(String file) throws PIMException
    {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                if (line.trim().length() > 0 && !line.startsWith("#"))
                {
                    contacts.addElement(parse(line));
                }
            }
        }
        catch (IOException e)
        {
            throw new PIMException("Cannot read contacts from " + file + ": " + e);
        }
    }

    private static Contact parse(String line) throws PIMException
    {
        String[] parts = line.split("\\|", -1);
        if (parts.length != 4)
        {
            throw new PIMException("Expected 4 fields separated by '|': " + line);
        }
        Contact contact = new Contact();
        for (int i = 0; i < TEXT_FIELDS.length; i++)
        {
            if (parts[i].trim().length() > 0)
            {
                contact.add(TEXT_FIELDS[i], parts[i].trim(), 0);
            }
        }
        String[] numbers = parts[3].split(",");
        for (int i = 0; i < numbers.length; i++)
        {
            String[] words = numbers[i].trim().split("\\s+");
            if (words[0].length() == 0)
            {
                continue;
            }
            int attrs = 0;
            for (int w = 1; w < words.length; w++)
            {
                int a = Arrays.asList(ATTRIBUTE_NAMES).indexOf(words[w]);
                if (a < 0)
                {
                    throw new PIMException("Unknown attribute " + words[w] + " in: " + line);
                }
                attrs |= ATTRIBUTES[a];
            }
            contact.add(Contact.TEL, words[0], attrs);
        }
        return contact;
    }

    public Enumeration items() throws PIMException
    {
        if (closed)
        {
            throw new PIMException("List closed");
        }
        return contacts.elements();
    }

    public boolean isSupportedField(int field)
    {
        return field == Contact.TEL || field == Contact.FORMATTED_NAME || field == Contact.NICKNAME || field == Contact.ORG;
    }

    public void close()
    {
        closed = true;
    }
}
