/*
 * Starts several IMessages fetches (method 0), cancels the one for c.txt (method 1), and passes a
 * URL (method 2) and a number (method 3) to the platform. Each "arrived" event stores its URL and
 * text in url and text, and the handler appends "url=text;" to log. A MicroEmulator Message
 * listener collects what reaches the platform.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ModuleWriter.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MessagesTest
{
    @Test
    public void fetchesTextsCancelsAndReachesThePlatform() throws Exception
    {
        List<String> platform = new CopyOnWriteArrayList<>();
        // The listener is registered before the module plays, so the platform messages cannot be
        // missed.
        Message.addListener((level, title, text, e) -> platform.add(text));
        String base = Player.server();
        Player.served.put("/a.txt", "A".getBytes());
        Player.served.put("/b.txt", "B".getBytes());
        Player.served.put("/c.txt", "C".getBytes());
        ModuleWriter m = new ModuleWriter();
        // The arrived range puts two arguments from url onward, so text must follow url.
        int msg = m.element("msg", 4, false), url = m.element("url", 1, false), text = m.element("text", 1, false);
        int log = m.element("log", 1, false);
        byte[] r = get(msg);
        int start = m.code(set(msg, make("uie_att_IMessages")), eval(call(r, 0, str(base + "/a.txt"))),
                           eval(call(r, 0, str(base + "/c.txt"))), eval(call(r, 1, str(base + "/c.txt"))),
                           eval(call(r, 0, str(base + "/b.txt"))), eval(call(r, 0, str(base + "/missing"))),
                           eval(call(r, 2, str("http://example.invalid/page"))), eval(call(r, 3, str("5551234"))), END);
        int source = m.code(r);
        int arrived = m.code(set(log, add(get(log), add(add(get(url), str("=")), add(get(text), str(";"))))), END);
        m.node("n", NONE, NONE, widgets(), "arrived", 0, range(source, 0, 0, 0), range(arrived, url, 2, 0));
        Player.play(m.bytes(range(start, 0, 0, 0), NONE));

        Player.await(() -> Player.element(log).getValue().toString().split(";").length == 3);
        // The pause gives a late arrival for the cancelled c.txt time to show up before the check.
        Thread.sleep(300);
        String got = (String) Player.element(log).getValue();
        // The missing path gets a 404 from the server and arrives with empty text.
        for (String s : new String[] { "/a.txt=A;", "/b.txt=B;", "/missing=;" })
            assertTrue(got, got.contains(base + s));
        assertFalse("a cancelled fetch raises nothing", got.contains("C;"));
        // The number given to method 3 reaches the platform as a tel: URL.
        Player.await(() -> platform.toString().contains("http://example.invalid/page")
                           && platform.toString().contains("tel:5551234"));
    }
}
