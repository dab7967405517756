/*
 * Stand-in for the phone's address book (JSR 75 PIM), which no registry serves: see PIM.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList
{
}
