package unnamed;

import java.util.Vector;

/**
 * A box of the scene. The widgets of a node form a chain through next, and each holds its own
 * chain of children. The static helpers run over a node's actions: such a chain, or the Object[]
 * of Actions that ComponentNode.addAction builds.
 */
public abstract class Widget
{
    public final int type;
    public final int flags;
    public final int objectId;
    public final ItemRange fields;

    public int x;
    public int y;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;

    public Widget next;
    public Widget children;

    public Widget(int type, ItemRange fields, int objectId, int flags)
    {
        this.type = type;
        this.fields = fields;
        this.objectId = objectId;
        this.flags = flags;
    }

    /**
     * Reads the widget's fields from the code at its field offset, adding x and y to its place.
     */
    public void readFields(DataReader in, int x, int y)
    {
    }

    /**
     * Moves the widget by the offset and keeps it, so that untranslate moves it back.
     */
    public void translate(DataReader in, int offsetX, int offsetY, boolean clipped,
                          int userType, int userStyle, int panelWidth, int panelHeight)
    {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        x += offsetX;
        y += offsetY;
    }

    public void untranslate(DataReader in, boolean clipped, int userType, int userStyle,
                            int panelWidth, int panelHeight)
    {
        x -= offsetX;
        y -= offsetY;
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Lays out what depends on the size, once the fields are read.
     */
    public void prepareLines(DataReader in, int x, int y, boolean force,
                             int userType, int userStyle, int panelWidth, int panelHeight)
    {
    }

    public void releaseLines(DataReader in, boolean clipped, int userType, int userStyle,
                             int panelWidth, int panelHeight)
    {
    }

    public void releaseResources(DataReader in)
    {
    }

    /**
     * Paints the children; subclasses paint themselves first.
     */
    public void paint(AppBase g)
    {
        paintState(children, g);
    }

    public final int getX()
    {
        return x;
    }

    public final int getY()
    {
        return y;
    }

    /**
     * Releases, seeks to the fields of, reads and lays out each widget and its children. A widget
     * whose read throws is dropped from the chain; the head cannot be, so true tells the caller
     * to drop it.
     */
    public static boolean updateState(Object actions, DataReader in, int x, int y, boolean force,
                                      int userType, int userStyle, int panelWidth,
                                      int panelHeight)
    {
        if (!(actions instanceof Widget))
        {
            Object[] list = list(actions);
            for (int i = 0; i < list.length; i++)
                ((Widget) list[i]).prepareLines(in, x, y, force, userType, userStyle, panelWidth,
                                                panelHeight);
            return false;
        }
        boolean headDropped = false;
        Widget prev = null;
        for (Widget w = (Widget) actions; w != null; w = w.next)
        {
            try
            {
                w.releaseResources(in);
                if (w.fields != null)
                    in.seek(w.fields, 0);
                w.readFields(in, x, y);
                if (updateState(w.children, in, x, y, force, userType, userStyle, panelWidth,
                                panelHeight))
                    w.children = w.children.next;
                w.prepareLines(in, x, y, force, userType, userStyle, panelWidth, panelHeight);
            }
            catch (RuntimeException e)
            {
                if (prev != null)
                {
                    prev.next = w.next;
                    continue;
                }
                headDropped = true;
            }
            prev = w;
        }
        return headDropped;
    }

    public static void applyState(Object actions, DataReader in, int offsetX, int offsetY,
                                  boolean clipped, int userType, int userStyle,
                                  int panelWidth, int panelHeight)
    {
        Object[] list = list(actions);
        for (int i = 0; i < list.length; i++)
        {
            Widget w = (Widget) list[i];
            w.translate(in, offsetX, offsetY, clipped, userType, userStyle, panelWidth, panelHeight);
            applyState(w.children, in, offsetX, offsetY, clipped, userType, userStyle,
                       panelWidth, panelHeight);
        }
    }

    public static void resetState(Object actions, DataReader in, boolean clipped, int userType,
                                  int userStyle, int panelWidth, int panelHeight)
    {
        Object[] list = list(actions);
        for (int i = 0; i < list.length; i++)
        {
            Widget w = (Widget) list[i];
            w.untranslate(in, clipped, userType, userStyle, panelWidth, panelHeight);
            resetState(w.children, in, clipped, userType, userStyle, panelWidth, panelHeight);
        }
    }

    public static void applyBaseState(Object actions, DataReader in, boolean clipped,
                                      int userType, int userStyle, int panelWidth,
                                      int panelHeight)
    {
        Object[] list = list(actions);
        for (int i = 0; i < list.length; i++)
        {
            Widget w = (Widget) list[i];
            w.releaseLines(in, clipped, userType, userStyle, panelWidth, panelHeight);
            applyBaseState(w.children, in, clipped, userType, userStyle, panelWidth, panelHeight);
        }
    }

    public static void releaseState(DataReader in, Object actions)
    {
        Object[] list = list(actions);
        for (int i = 0; i < list.length; i++)
        {
            Widget w = (Widget) list[i];
            w.releaseResources(in);
            releaseState(in, w.children);
        }
    }

    public static void paintState(Object actions, AppBase g)
    {
        Object[] list = list(actions);
        for (int i = 0; i < list.length; i++)
            ((Widget) list[i]).paint(g);
    }

    /**
     * Makes the same widgets anew for the given scope, unread. Actions are lent by components and
     * are not copied.
     */
    public static Object copyState(Object actions, IntStreamReader scope)
    {
        if (!(actions instanceof Widget))
            return actions;
        Widget head = null;
        Widget tail = null;
        for (Widget w = (Widget) actions; w != null; w = w.next)
        {
            Widget copy = scope.createWidget(w.type, ItemRange.copyOf(scope, w.fields),
                                             w.objectId, w.flags);
            copy.children = (Widget) copyState(w.children, scope);
            if (tail == null)
                head = copy;
            else
                tail.next = copy;
            tail = copy;
        }
        return head;
    }

    /**
     * Gives the key to the front-most action that accepts it.
     */
    public static boolean tryState(Object actions, DataReader in, int key, Object param)
    {
        Object[] list = list(actions);
        for (int i = list.length; --i >= 0;)
            if (list[i] instanceof Action && ((Action) list[i]).handles(key, param))
                return true;
        return false;
    }

    public static boolean hasState(Object actions, int key)
    {
        Object[] list = list(actions);
        for (int i = 0; i < list.length; i++)
            if (list[i] instanceof Action && ((Action) list[i]).target.acceptsKey(key))
                return true;
        return false;
    }

    /**
     * The front-most widget that holds the point: later widgets over earlier ones, children over
     * their parent.
     */
    public static Widget findState(Object actions, int px, int py)
    {
        Widget found = null;
        Object[] list = list(actions);
        for (int i = 0; i < list.length; i++)
        {
            Widget w = (Widget) list[i];
            if (px >= w.x && py >= w.y && px < w.x + w.width && py < w.y + w.height)
                found = w;
            Widget child = findState(w.children, px, py);
            if (child != null)
                found = child;
        }
        return found;
    }

    private static Object[] list(Object actions)
    {
        if (actions instanceof Object[])
            return (Object[]) actions;
        Vector v = new Vector();
        for (Widget w = (Widget) actions; w != null; w = w.next)
            v.addElement(w);
        Object[] list = new Object[v.size()];
        v.copyInto(list);
        return list;
    }
}
