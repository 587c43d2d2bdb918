// Stand-in for JSR-75 PIM (javax.microedition.pim.PIM): the phone's contact list, read-only, read
// from stubs/data/contacts.txt (or the file named by -Dstandin.contacts).
package javax.microedition.pim;

public class PIM
{
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM instance = new PIM();

    public static PIM getInstance()
    {
        return instance;
    }

    public PIMList openPIMList(int pimListType, int mode) throws PIMException
    {
        if (pimListType != CONTACT_LIST || mode != READ_ONLY)
        {
            throw new PIMException("Only the contact list can be opened, read-only");
        }
        return new ContactList(System.getProperty("standin.contacts", "stubs/data/contacts.txt"));
    }
}
