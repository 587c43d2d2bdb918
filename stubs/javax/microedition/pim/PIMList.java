// Stand-in for JSR-75 javax.microedition.pim.PIMList: the members the app calls on a list.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList
{
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    void close() throws PIMException;
}
