// Stand-in for a JSR-75 contact (javax.microedition.pim.Contact): the fields and attributes the app
// reads, each field holding its values in order, each value with its attribute bits.
package javax.microedition.pim;

import java.util.Hashtable;
import java.util.Vector;

public class Contact
{
    public static final int FORMATTED_NAME = 105;
    public static final int NICKNAME = 107;
    public static final int ORG = 109;
    public static final int TEL = 115;

    public static final int ATTR_FAX = 4;
    public static final int ATTR_HOME = 8;
    public static final int ATTR_MOBILE = 16;
    public static final int ATTR_OTHER = 32;
    public static final int ATTR_PAGER = 64;
    public static final int ATTR_PREFERRED = 128;
    public static final int ATTR_SMS = 256;

    private final Hashtable values = new Hashtable();     // Integer field -> Vector of String
    private final Hashtable attributes = new Hashtable(); // Integer field -> Vector of Integer

    void add(int field, String value, int attrs)
    {
        if (!values.containsKey(field))
        {
            values.put(field, new Vector());
            attributes.put(field, new Vector());
        }
        ((Vector) values.get(field)).addElement(value);
        ((Vector) attributes.get(field)).addElement(attrs);
    }

    public int countValues(int field)
    {
        Vector v = (Vector) values.get(field);
        return v == null ? 0 : v.size();
    }

    /** Throws IndexOutOfBoundsException when the field has no value at index. */
    public String getString(int field, int index)
    {
        return (String) valuesOf(values, field).elementAt(index);
    }

    public int getAttributes(int field, int index)
    {
        return ((Integer) valuesOf(attributes, field).elementAt(index)).intValue();
    }

    private static Vector valuesOf(Hashtable table, int field)
    {
        Vector v = (Vector) table.get(field);
        return v == null ? new Vector() : v;
    }
}
