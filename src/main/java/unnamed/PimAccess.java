/*
 * Gives one lazily created shared instance that opens the device's contact list read-only through
 * the PIM API and builds a display name for a contact.
 */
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
     * The formatted name, else the name parts that are set, joined by spaces.
     */
    public final String getDisplayName(Contact contact) throws PIMException
    {
        // Only the first value of each field is read.
        if (contact.countValues(Contact.FORMATTED_NAME) > 0)
            return contact.getString(Contact.FORMATTED_NAME, 0);
        StringBuffer name = new StringBuffer();
        if (contact.countValues(Contact.NAME) > 0)
        {
            String[] parts = contact.getStringArray(Contact.NAME, 0);
            for (int i = 0; i < parts.length; i++)
            {
                // Null and empty parts are skipped, so no spaces are doubled: parts {null, "A",
                // "", "B"} give "A B", and a contact with neither field gives "".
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
