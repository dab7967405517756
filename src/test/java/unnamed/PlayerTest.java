/*
 * Checks which module the player loads on start(null). With no content property it plays the
 * bundled sample. With UJinn-X-Content set, it plays the named module, whether that is a jar
 * resource path or an HTTP URL on the local server.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ModuleWriter.*;

import java.io.FileOutputStream;

import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

public class PlayerTest
{
    private int[] size = new int[2];

    private int px(int x, int y) throws Exception
    {
        // Each call copies the whole buffer again; the pixel index is x + y * width.
        return Player.screen(size)[x + y * size[0]];
    }

    @Test
    public void playsTheSampleModuleWhenTheJadNamesNone() throws Exception
    {
        PlayerApp app = Player.app();
        app.start(null);
        // The sample frame's border and fill colours, taken from the sample's frame code.
        assertEquals(0xFF000080, px(10, 20));
        assertEquals(0xFFFFFFCC, px(12, 22));
        boolean text = false;
        // The sample's text starts at x 18, so any black pixel along row 38 counts as the drawn
        // line.
        for (int x = 18; x < 120; x++)
            text |= px(x, 38) == 0xFF000000;
        assertTrue("the line of text", text);
    }

    @Test
    public void playsTheModuleTheContentPropertyNames() throws Exception
    {
        ModuleWriter m = new ModuleWriter();
        int frame = m.code(lit(0xFF00FF00), lit(30), lit(30), lit(50), lit(50));
        m.node("other", NONE, NONE, widgets(2, 1, 0x2F, frame, widgets()));
        // NONE for both ranges gives a module with no start or input handler; it only draws.
        byte[] other = m.bytes(NONE, NONE);
        FileOutputStream out = new FileOutputStream("target/test-classes/other.bin");
        out.write(other);
        out.close();
        // The same bytes go to a file in the test classes and to the server, so both kinds of URL
        // load the same module.
        Player.served.put("/other.bin", other);
        String[] urls = { "/other.bin", Player.server() + "/other.bin" };
        try
        {
            for (String url : urls)
            {
                Player.app().start(null);
                Player.jad("UJinn-X-Content", url);
                Player.app().start(null);
                assertEquals(url, 0xFF00FF00, px(60, 60));
            }
        }
        finally
        {
            // Removing the property lets later start(null) calls play the sample again.
            Player.jad("UJinn-X-Content", null);
        }
    }
}
