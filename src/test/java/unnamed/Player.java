package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.JadProperties;

import com.sun.net.httpserver.HttpServer;

import dalvavan.player.midp2.PlayerApp;

/**
 * Starts the player once in MicroEmulator's headless device, as its users start it, and plays
 * modules in it.
 */
final class Player
{
    private static PlayerApp app;
    private static int played;
    private static HttpServer server;

    /**
     * What the local server answers by path (404 for others), and each request it saw. Under /cut
     * it drops the connection after the answer: /cut/length promised one byte more, others sent chunks.
     */
    static final Map<String, byte[]> served = new ConcurrentHashMap<>();
    static final List<String> seen = new CopyOnWriteArrayList<>();

    static synchronized PlayerApp app() throws Exception
    {
        if (app == null)
        {
            Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad",
                                         "src/test/resources/test.jad", "dalvavan.player.midp2.PlayerApp" });
            await(() -> MIDletBridge.getCurrentMIDlet() instanceof PlayerApp);
            app = (PlayerApp) MIDletBridge.getCurrentMIDlet();
            await(() -> shown(app));
        }
        return app;
    }

    /** Sets a JAD property of the running player; null takes it away. */
    static void jad(String key, String value) throws Exception
    {
        Field f = Common.class.getDeclaredField("jad");
        f.setAccessible(true);
        java.util.jar.Attributes jad = ((JadProperties) f.get(MIDletBridge.getMicroEmulator())).getMainAttributes();
        if (value == null)
            jad.remove(new java.util.jar.Attributes.Name(key));
        else
            jad.putValue(key, value);
    }

    /** Starts the local HTTP server on this machine once; gives its base URL. */
    static synchronized String server() throws Exception
    {
        if (server == null)
        {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", x -> {
                byte[] body = x.getRequestBody().readAllBytes();
                seen.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Content-type")
                         + " " + x.getRequestHeaders().getFirst("Accept") + " " + x.getRequestHeaders().getFirst("User-Agent")
                         + " " + new String(body));
                String path = x.getRequestURI().getPath();
                byte[] answer = served.get(path);
                boolean cut = path.startsWith("/cut");
                x.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1
                                      : cut ? (path.equals("/cut/length") ? answer.length + 1 : 0) : answer.length);
                if (answer != null)
                    x.getResponseBody().write(answer);
                if (cut)
                {
                    x.getResponseBody().flush();
                    throw new IOException("cut");
                }
                x.close();
            });
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Plays the module from a jar resource of its own. */
    static PlayerApp play(byte[] module) throws Exception
    {
        PlayerApp app = app();
        String name = "/played" + (++played) + ".bin";
        FileOutputStream out = new FileOutputStream(new File("target/test-classes" + name));
        out.write(module);
        out.close();
        app.start(new String[] { name });
        // PlayerApp.start shows the displayable that was current before; on a restart that is the
        // old canvas, so the new one is put back on the display.
        Display.getDisplay(app).setCurrent(app.getCanvas());
        await(() -> shown(app));
        return app;
    }

    /** The start is over once its canvas is on the display, which MicroEmulator sets later. */
    private static boolean shown(PlayerApp app)
    {
        return app.getCanvas() != null && Display.getDisplay(app).getCurrent() == app.getCanvas();
    }

    /** Runs the module's code at the offset as a handler, as an event does. */
    static void run(int offset) throws Exception
    {
        DataReader session = app().lock;
        synchronized (session)
        {
            session.runHandler(new ItemRange(session.scope, offset), new Object[0]);
        }
    }

    static DataElement element(int index) throws Exception
    {
        return app().lock.scope.elementAt(index);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static void await(Condition c) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** The canvas's off-screen buffer, one ARGB int a pixel. */
    static int[] screen(int[] size) throws Exception
    {
        Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
        f.setAccessible(true);
        Image image = (Image) f.get(app().getCanvas());
        int w = image.getWidth(), h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        size[0] = w;
        size[1] = h;
        return rgb;
    }
}
