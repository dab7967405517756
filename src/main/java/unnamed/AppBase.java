package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The player: loads a module into a session, draws its nodes on the canvas and hands input,
 * commands and the platform to its script.
 */
public abstract class AppBase extends MIDlet implements CommandListener
{
    protected Display display;
    /**
     * The session. Rendering and every script run hold it.
     */
    protected DataReader lock;
    protected int canvasWidth;
    protected int canvasHeight;

    /**
     * The Graphics of the render under way.
     */
    Graphics gc;

    private boolean started;
    private final Hashtable images = new Hashtable();

    /**
     * The commands on the canvas (a command's handle is its index) and the bridge that gets
     * the choices.
     */
    private Command[] commands;
    private UiComponent commandTarget;

    public abstract Canvas createCanvas();

    public abstract Canvas getCanvas();

    public abstract void paintRegion(int x, int y, int w, int h);

    public abstract void drawLine(int sX, int sY, int eX, int eY, int color);

    public abstract void fillRect(int x, int y, int w, int h, int c1, int c2);

    public abstract void openUrl(String url);

    public abstract void dial(String number);

    public abstract void exitFullScreen();

    public abstract void showDisplayable(Displayable displayable);

    public abstract void restoreCanvas();

    protected void startApp()
    {
        if (!started)
        {
            started = true;
            start(null);
        }
        else
            lock.suspend(false);
    }

    protected void pauseApp()
    {
        lock.suspend(true);
    }

    protected void destroyApp(boolean unconditional)
    {
        if (lock != null)
            synchronized (lock)
            {
                lock.destroy();
            }
    }

    /**
     * Loads the module that args[0] names, or else the content property, runs its start handler
     * and shows the canvas.
     */
    public void start(String args[])
    {
        display = Display.getDisplay(this);
        lock = new DataReader(this);
        Canvas canvas = createCanvas();
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        synchronized (lock)
        {
            try
            {
                lock.load(args != null && args.length > 0 ? args[0] : getPropertyValue(0));
            }
            catch (java.io.IOException e)
            {
                throw new RuntimeException(e.toString());
            }
            lock.runHandler(lock.scope.start, new Object[0]);
        }
        display.setCurrent(canvas);
    }

    /**
     * 0: the content URL, /main.bin when the JAD names none.
     */
    public String getPropertyValue(int key)
    {
        if (key != 0)
            return null;
        String url = getAppProperty("UJinn-X-Content");
        return url != null ? url : "/main.bin";
    }

    /**
     * Clears the region to white and paints each shown node, back to front.
     */
    public final void renderRegion(Graphics g, int x, int y, int w, int h)
    {
        gc = g;
        g.setClip(x, y, w, h);
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);
        IntStreamReader module = lock.scope;
        for (int i = 0; i < module.nodes.length; i++)
            if (module.isShown(i))
                module.nodes[i].paintActions(this);
    }

    /**
     * Takes the canvas size anew; the rebuilt nodes tell their components their boxes.
     */
    public void recreateGraphics()
    {
        Canvas canvas = getCanvas();
        canvasWidth = canvas.getWidth();
        canvasHeight = canvas.getHeight();
        synchronized (lock)
        {
            lock.refresh();
        }
    }

    /**
     * The front-most shown node with an action that accepts the key gets it, else the input
     * handler, as (0, key).
     */
    public boolean handleSoftKey(int key)
    {
        synchronized (lock)
        {
            IntStreamReader module = lock.scope;
            for (int i = module.nodes.length; --i >= 0;)
                if (module.isShown(i) && module.nodes[i].hasAction(key))
                {
                    module.nodes[i].tryAction(lock, key, null);
                    lock.refresh();
                    return true;
                }
            lock.runHandler(module.input, new Object[] { new Integer(0), new Integer(key) });
        }
        return true;
    }

    /**
     * The front-most widget under the point: an action takes it as fire, another widget sends
     * (1, its objectId) to the input handler.
     */
    public final void handlePointer(int x, int y)
    {
        synchronized (lock)
        {
            IntStreamReader module = lock.scope;
            for (int i = module.nodes.length; --i >= 0;)
            {
                Widget w = module.isShown(i) ? module.nodes[i].findAction(x, y) : null;
                if (w instanceof Action)
                {
                    ((Action) w).handles(6, null);
                    lock.refresh();
                    return;
                }
                if (w != null)
                {
                    lock.runHandler(module.input, new Object[] { new Integer(1), new Integer(w.objectId) });
                    return;
                }
            }
        }
    }

    /**
     * Shows the commands on the canvas, which leaves full screen while there are any. The host
     * makes the canvas a new buffer on that change, but tells only a canvas that is shown, so the
     * graphics are taken anew here.
     */
    public final void setCommands(int selectedIndex, String selectedLabel, Command[] cmds)
    {
        Canvas canvas = getCanvas();
        for (int i = 0; commands != null && i < commands.length; i++)
            canvas.removeCommand(commands[i]);
        commands = cmds;
        for (int i = 0; cmds != null && i < cmds.length; i++)
            canvas.addCommand(cmds[i]);
        canvas.setCommandListener(this);
        if (cmds != null)
            exitFullScreen();
        else
            canvas.setFullScreenMode(true);
        recreateGraphics();
    }

    /**
     * Names the bridge that gets the choices; null, sent by a detached bridge, clears it unless
     * the bridge named is still in the session.
     */
    public final void showItem(UiComponent target)
    {
        if (target != null || !lock.components.contains(commandTarget))
            commandTarget = target;
    }

    public final void removeItem(String label)
    {
        for (int i = 0; commands != null && i < commands.length; i++)
            if (commands[i].getLabel().equals(label))
                getCanvas().removeCommand(commands[i]);
    }

    /**
     * A chosen command: the bridge stores its handle, then raises event 0.
     */
    public void commandAction(Command c, Displayable d)
    {
        synchronized (lock)
        {
            for (int i = 0; commands != null && i < commands.length; i++)
                if (commands[i] == c && commandTarget != null)
                {
                    commandTarget.performAction(8, new Integer(i));
                    commandTarget.fireEvent(0, 0, new Object[0]);
                }
        }
    }

    /**
     * Clips to the intersection with the clip in force.
     */
    public final void setClip(int x, int y, int w, int h)
    {
        gc.clipRect(x, y, w, h);
    }

    public static Object saveClip(AppBase g)
    {
        Graphics gc = g.gc;
        return new int[] { gc.getClipX(), gc.getClipY(), gc.getClipWidth(), gc.getClipHeight() };
    }

    public static void restoreClip(AppBase g, Object clip)
    {
        int[] c = (int[]) clip;
        g.gc.setClip(c[0], c[1], c[2], c[3]);
    }

    public final void drawText(String text, int style, int size, int face, int x, int y, int color)
    {
        gc.setFont(Font.getFont(face, style, size));
        gc.setColor(color);
        gc.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the w by h part of the slot's image that starts at clipX, clipY; nothing until the
     * image has loaded.
     */
    public final void drawImage(ValueSlot slot, int clipX, int clipY, int x, int y, int w, int h)
    {
        if (!(slot.value instanceof byte[]))
            return;
        Image image = (Image) images.get(slot);
        if (image == null)
        {
            byte[] bytes = slot.getBytes();
            image = Image.createImage(bytes, 0, bytes.length);
            images.put(slot, image);
        }
        Object clip = saveClip(this);
        setClip(x, y, w, h);
        gc.drawImage(image, x - clipX, y - clipY, Graphics.TOP | Graphics.LEFT);
        restoreClip(this, clip);
    }

    /**
     * An open polyline through the points.
     */
    public final void drawPoly(int[] xs, int[] ys, int color)
    {
        for (int i = 1; i < xs.length; i++)
            drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i], color);
    }

    /**
     * A filled polygon, row by row: the runs between pairs of edge crossings (even-odd rule).
     */
    public final void fillPoly(int[] xs, int[] ys, int color)
    {
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < ys.length; i++)
        {
            top = Math.min(top, ys[i]);
            bottom = Math.max(bottom, ys[i]);
        }
        int[] cross = new int[xs.length];
        for (int y = top; y < bottom; y++)
        {
            int k = 0;
            for (int i = 0, j = xs.length - 1; i < xs.length; j = i++)
                if ((ys[i] <= y) != (ys[j] <= y))
                {
                    int x = xs[i] + (y - ys[i]) * (xs[j] - xs[i]) / (ys[j] - ys[i]), m = k++;
                    for (; m > 0 && cross[m - 1] > x; m--)
                        cross[m] = cross[m - 1];
                    cross[m] = x;
                }
            for (int i = 1; i < k; i += 2)
                if (cross[i] > cross[i - 1])
                    fillRect(cross[i - 1], y, cross[i] - cross[i - 1], 1, 0, color);
        }
    }

    /**
     * Wraps the text at spaces into lines that fit the width, as many as fit the height.
     */
    public final void splitLines(String text, int width, int height, int style, int size, int face,
                                 int lineHeight, Vector lines)
    {
        Font font = Font.getFont(face, style, size);
        int max = lineHeight > 0 ? height / lineHeight : 0;
        String line = null;
        for (int i = 0, n = text.length(); i <= n && lines.size() < max;)
        {
            int end = text.indexOf(' ', i);
            if (end < 0)
                end = n;
            String word = text.substring(i, end);
            if (line != null && font.stringWidth(line + " " + word) > width)
            {
                lines.addElement(line);
                line = word;
            }
            else
                line = line == null ? word : line + " " + word;
            i = end + 1;
        }
        if (line != null && lines.size() < max)
            lines.addElement(line);
    }
}
