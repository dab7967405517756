/*
 * One start handler joins seven com_dalvavan_Properties lookups (method 0 with source, key and
 * default), each followed by "|". "jad" answers only from the JAD and "system" only from system
 * properties; "any" finds a key in either. An unknown source or an absent key gives the default.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ModuleWriter.*;

import org.junit.Test;

public class PropertiesTest
{
    @Test
    public void answersFromTheJadTheSystemOrTheDefault() throws Exception
    {
        // Set before the module plays, so the lookups can see it.
        System.setProperty("test.system.only", "from-system");
        ModuleWriter m = new ModuleWriter();
        int p = m.element("p", 4, false), out = m.element("out", 1, false);
        String[][] asks = { { "jad", "Test-Property" }, { "system", "test.system.only" }, { "any", "test.system.only" },
                            { "any", "Test-Property" }, { "jad", "test.system.only" }, { "muglet", "Test-Property" },
                            { "any", "absent.key" } };
        // Starting from "" makes the whole chain a text concatenation.
        byte[] all = str("");
        for (String[] a : asks)
            all = add(all, add(call(get(p), 0, str(a[0]), str(a[1]), str("default")), str("|")));
        int start = m.code(set(p, make("com_dalvavan_Properties")), set(out, all), END);
        Player.play(m.bytes(range(start, 0, 0, 0), NONE));
        assertEquals("from-jad|from-system|from-system|from-jad|default|default|default|",
                     Player.element(out).getValue());
    }
}
