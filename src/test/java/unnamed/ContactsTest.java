/*
 * Writes a contact file for the PIM stub, plays a module that walks the list through the
 * uie_att_IContactList bridge and compares the text it builds. The other tests change the
 * attribute-map property or remove the PIM version property first.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ModuleWriter.*;

import java.io.FileWriter;

import org.junit.Test;

public class ContactsTest
{
    private ModuleWriter m = new ModuleWriter();
    private int c = m.element("c", 4, false), out = m.element("out", 1, false);

    /** Reads the list and walks it: name:number:attributes:numbers:names; for each contact. */
    private String walk() throws Exception
    {
        FileWriter f = new FileWriter("target/contacts.txt");
        // Each line is name fields, then numbers, each with its attribute after a colon; a line
        // starting with # is a comment.
        f.write("Zed Zulu||+16135550100:8\n|Amy;;Adams|6135550101:16,18005551234:512\n# comment\n"
                + "Toll Free||18005550000:8\nBob||613 555 0102:8\n");
        f.close();
        System.setProperty("stubs.pim.contacts", "target/contacts.txt");
        byte[] r = get(c);
        // Handler 0's answer opens the text: 0 when the list opens, -2 without the PIM API.
        int loop = m.code(set(c, make("uie_att_IContactList")), set(out, add(call(r, 0), str(";"))));
        byte[] entry = set(out, add(get(out), add(add(add(call(r, 3, lit(105), lit(0)), str(":")), add(call(r, 3, lit(115), lit(0)), str(":"))),
                                                  add(add(call(r, 4, lit(115), lit(0)), str(":")), add(add(add(call(r, 2, lit(115)), str(":")), call(r, 2, lit(105))), str(";"))))));
        int head = m.size();
        // The exit target is head plus the conditional jump (5 bytes plus its condition), the
        // entry and the 5-byte back jump, so it lands just past the loop.
        m.code(jumpUnless(head + 5 + call(r, 1).length + entry.length + 5, call(r, 1)), entry, jump(head));
        m.code(eval(call(r, 6)), set(out, add(add(get(out), call(r, 1)), call(r, 3, lit(105), lit(0)))),
               eval(call(r, 5)), set(out, add(get(out), call(r, 1))), END);
        Player.play(m.bytes(range(loop, 0, 0, 0), NONE));
        return (String) Player.element(out).getValue();
    }

    @Test
    public void listsAcceptedContactsByNameWithMappedAttributes() throws Exception
    {
        assertEquals("0;Amy Adams:6135550101:8:1:1;Zed Zulu:+16135550100:16:1:1;trueAmy Adamsfalse", walk());
    }

    @Test
    public void malformedAttributeMapIsDropped() throws Exception
    {
        Player.app();
        // A space-separated map, and the expected attributes change from the default run.
        Player.jad("UJinn-X-PIM-ContactAttributes", "8 16");
        try
        {
            assertEquals("0;Amy Adams:6135550101:16:1:1;Zed Zulu:+16135550100:8:1:1;trueAmy Adamsfalse", walk());
        }
        finally
        {
            // Restores the comma-separated map that the other tests expect.
            Player.jad("UJinn-X-PIM-ContactAttributes", "8,16,512");
        }
    }

    @Test
    public void withoutThePimApiReadingAnswersMinusTwo() throws Exception
    {
        // Without this property the open answers -2 and handler 1 is false at once, so no contact
        // is listed.
        System.clearProperty("microedition.pim.version");
        try
        {
            assertTrue(walk().startsWith("-2;false"));
        }
        finally
        {
            System.setProperty("microedition.pim.version", "1.0");
        }
    }
}
