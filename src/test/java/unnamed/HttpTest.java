/*
 * These tests drive an HTTP request object from module code against the local test server and
 * check what its handlers record. module(url) writes a start handler that makes the object, gives
 * it the URL (method 0) and the body (method 1), then sends twice (method 2) and keeps both
 * results in sends. A node binds the "done" event to a handler that joins the event's argument and
 * three answer calls into out, and module() returns once out is no longer empty. Element indices
 * and code offsets belong to this instance's writer, so each module() call needs a fresh HttpTest.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ModuleWriter.*;

import java.net.ServerSocket;

import org.junit.Test;

public class HttpTest
{
    private ModuleWriter m = new ModuleWriter();
    /**
     * element() numbers elements in call order, so req, sends, result and out are 0 to 3.
     */
    private int req = m.element("req", 4, false), sends = m.element("sends", 1, false);
    private int result = m.element("result", 0, false), out = m.element("out", 1, false);

    private void module(String url) throws Exception
    {
        // sends is "" + send() + send(). The first test expects "truefalse": the first send is
        // taken and the second is refused while the first is still in flight.
        int start = m.code(set(req, make("uie_att_IHttpRequest")), eval(call(get(req), 0, str(url))),
                           eval(call(get(req), 1, str("<hello/>"))),
                           set(sends, add(add(str(""), call(get(req), 2)), call(get(req), 2))), END);
        int source = m.code(get(req));
        // out = result + " " + call 5 + " " + call 4 + " " + call 6. For a full answer the test
        // expects "1 200 3 <welcome/>".
        int done = m.code(set(out, add(add(add(get(result), str(" ")), add(call(get(req), 5), str(" "))),
                                       add(add(call(get(req), 4), str(" ")), call(get(req), 6)))), END);
        // The handler range has offset result and count 1, so the done event's one argument is
        // stored in result before the handler runs.
        m.node("n", NONE, NONE, widgets(), "done", 0, range(source, 0, 0, 0), range(done, result, 1, 0));
        Player.play(m.bytes(range(start, 0, 0, 0), NONE));
        // The answer arrives on another thread, so the test polls instead of reading out right
        // away.
        Player.await(() -> !"".equals(Player.element(out).getValue()));
    }

    @Test
    public void postsTheBodyAndHandsBackTheAnswer() throws Exception
    {
        String base = Player.server();
        Player.served.put("/post", "<welcome/>".getBytes());
        module(base + "/post");
        assertEquals("a second send while one is in flight", "truefalse", Player.element(sends).getValue());
        assertTrue(Player.seen.contains("POST /post text/xml application/x-test Profile/MIDP-2.0 Configuration/CLDC-1.0 <hello/>"));
        assertEquals("1 200 3 <welcome/>", Player.element(out).getValue());

        // The count is taken before destroy so the wait can check that exactly one request worker
        // ends.
        long workers = workers();
        Player.app().lock.destroy();
        Player.await(() -> workers() == workers - 1);
    }

    private static long workers()
    {
        // A thread counts when the frame just above its outermost frame is in HttpRequestTask.
        return Thread.getAllStackTraces().values().stream()
            .filter(t -> t.length > 1 && t[t.length - 2].getClassName().equals(HttpRequestTask.class.getName())).count();
    }

    @Test
    public void anAnswerCutShortFailsAndKeepsWhatCame() throws Exception
    {
        String base = Player.server();
        // Per the server's rules, /cut/length promises one byte more than it sends and /cut/chunks
        // sends chunks; both drop the connection after the body.
        for (String path : new String[] { "/cut/length", "/cut/chunks" })
        {
            Player.served.put(path, "<welc".getBytes());
            // A new HttpTest gives a fresh writer, because calling module() again on this one
            // would append a second set of elements and code.
            new HttpTest().module(base + path);
            // Result 0 reports the failure, while status 200 and the partial body "<welc" are
            // kept.
            assertEquals(path, "0 200 2 <welc", Player.element(out).getValue());
        }
    }

    @Test
    public void aServerThatCannotBeReachedFails() throws Exception
    {
        // Binding and then closing a socket gives a port on which nothing listens, so the
        // connection is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        module("http://127.0.0.1:" + port + "/post");
        // A refusal can come before the second send, which then goes too; its answer is the last.
        Player.await(() -> "0 0 2 ".equals(Player.element(out).getValue()));
    }
}
