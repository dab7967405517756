/*
 * Stand-in for the phone's address book (JSR 75 PIM), which no registry serves: see PIM.
 */
package javax.microedition.pim;

public class PIMException extends Exception
{
    public PIMException(String message)
    {
        super(message);
    }
}
