/*
 * Stand-in for the phone's address book (JSR 75 PIM), which no registry serves: see PIM.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList
{
    Enumeration items() throws PIMException;
}
