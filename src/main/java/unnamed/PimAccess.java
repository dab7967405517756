package unnamed;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;

/**
 * Opens the phone's contact list and names its contacts.
 */
public final class PimAccess
{
    private static PimAccess instance;

    public static PimAccess getInstance()
    {
        if (instance == null)
            instance = new PimAccess();
        return instance;
    }

    public final ContactList getContactList() throws PIMException
    {
        return (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
    }

    /**
     * The formatted name (105), else the name parts (106) that are set, joined by spaces.
     */
    public final String getDisplayName(Contact contact) throws PIMException
    {
        if (contact.countValues(105) > 0)
            return contact.getString(105, 0);
        StringBuffer name = new StringBuffer();
        if (contact.countValues(106) > 0)
        {
            String[] parts = contact.getStringArray(106, 0);
            for (int i = 0; i < parts.length; i++)
            {
                if (parts[i] == null || parts[i].length() == 0)
                    continue;
                if (name.length() > 0)
                    name.append(' ');
                name.append(parts[i]);
            }
        }
        return name.toString();
    }
}
