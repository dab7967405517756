/*
 * Stand-in for the phone's address book (JSR 75 PIM), which no registry serves. It holds only
 * what the player calls, and reads the contacts from the plain text file that the system property
 * stubs.pim.contacts names, one contact a line:
 *
 *   formatted name|name part;name part;...|number:attributes,number:attributes,...
 *
 * Any field may be empty; blank lines and lines starting with # are skipped.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Each call to openPIMList reads the whole file again and returns a fresh list, unlike a phone's
 * live address book; a malformed attributes number makes the call throw NumberFormatException
 * instead of PIMException.
 */
public class PIM
{
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static final PIM instance = new PIM();

    public static PIM getInstance()
    {
        return instance;
    }

    /**
     * Only the contact list can be opened, and only for reading.
     */
    public PIMList openPIMList(int type, int mode) throws PIMException
    {
        // Unlike JSR 75, where a phone may also open event and to-do lists and open lists for
        // writing, this stub throws PIMException for every request but reading contacts.
        if (type != CONTACT_LIST || mode != READ_ONLY)
            throw new PIMException("only the contact list opens, read only");
        String file = System.getProperty("stubs.pim.contacts");
        if (file == null)
            throw new PIMException("stubs.pim.contacts names no contacts file");
        final Vector contacts = new Vector();
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(file));
            try
            {
                for (String line; (line = in.readLine()) != null;)
                    if (line.trim().length() > 0 && !line.startsWith("#"))
                        contacts.addElement(new Entry(line));
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            throw new PIMException(e.toString());
        }
        return new ContactList()
        {
            public Enumeration items()
            {
                return contacts.elements();
            }
        };
    }

    private static final class Entry implements Contact
    {
        private final String name;
        private final String[] parts;
        private final String[] numbers;
        private final int[] attributes;

        Entry(String line)
        {
            String[] fields = (line + "||").split("\\|", -1);
            name = fields[0].trim();
            parts = fields[1].trim().length() > 0 ? fields[1].split(";", -1) : null;
            String[] tels = fields[2].trim().length() > 0 ? fields[2].split(",") : new String[0];
            numbers = new String[tels.length];
            attributes = new int[tels.length];
            for (int i = 0; i < tels.length; i++)
            {
                int colon = tels[i].indexOf(':');
                numbers[i] = (colon < 0 ? tels[i] : tels[i].substring(0, colon)).trim();
                attributes[i] = colon < 0 ? 0 : Integer.parseInt(tels[i].substring(colon + 1).trim());
            }
        }

        public int countValues(int field)
        {
            switch (field)
            {
            case FORMATTED_NAME:
                return name.length() > 0 ? 1 : 0;
            case NAME:
                return parts != null ? 1 : 0;
            case TEL:
                return numbers.length;
            }
            return 0;
        }

        public String getString(int field, int index)
        {
            if (field == FORMATTED_NAME && index < countValues(field))
                return name;
            if (field == TEL)
                return numbers[index];
            throw new IndexOutOfBoundsException(field + "/" + index);
        }

        public String[] getStringArray(int field, int index)
        {
            if (field == NAME && index < countValues(field))
                return parts;
            throw new IndexOutOfBoundsException(field + "/" + index);
        }

        public int getAttributes(int field, int index)
        {
            if (field == TEL)
                return attributes[index];
            return 0;
        }
    }
}
