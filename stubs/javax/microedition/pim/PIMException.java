// Stand-in for JSR-75 javax.microedition.pim.PIMException: a contact list that cannot be opened or read.
package javax.microedition.pim;

public class PIMException extends Exception
{
    public PIMException(String message)
    {
        super(message);
    }
}
