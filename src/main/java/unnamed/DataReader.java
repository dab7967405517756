package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Font;

/**
 * The session: the loaded module and the reader that runs its script code, the components the
 * script made, and the slots that load values by URL. Rendering and every script run hold it.
 */
public final class DataReader
{
    public static final Object TRUE_VALUE = Boolean.TRUE;
    public static final Object FALSE_VALUE = Boolean.FALSE;

    public final AppBase appBase;
    public IntStreamReader scope;

    /**
     * The code offset being read, and the value that the expression being read yields.
     */
    private int pos;
    private Object value;
    private int depth;

    private final Hashtable factories = new Hashtable();
    final Vector components = new Vector();
    private boolean released;

    private final Hashtable slots = new Hashtable();
    private final Hashtable waiting = new Hashtable();

    public DataReader(AppBase appBase)
    {
        this.appBase = appBase;
        factories.put("uie_att_midp_ICommands", new CommandFactory());
        factories.put("uie_att_IContactList", new DefaultItemFactory());
        factories.put("com_dalvavan_Properties", new ContactFactory());
        factories.put("uie_att_IHttpRequest", new SharedStateFactory());
        factories.put("uie_att_IMessages", new MessageFactory());
        factories.put("uie_att_midp_IAltItem", new AltItemFactory());
    }

    /**
     * Relative to the base's folder, or to its host for a path that starts with /; a URL with a
     * scheme stands as it is.
     */
    public static String resolveUrl(String base, String rel)
    {
        if (base == null || rel.indexOf(':') > 0)
            return rel;
        if (rel.startsWith("/"))
        {
            int host = base.indexOf("://");
            if (host < 0)
                return rel;
            int path = base.indexOf('/', host + 3);
            return (path < 0 ? base : base.substring(0, path)) + rel;
        }
        return base.substring(0, base.lastIndexOf('/') + 1) + rel;
    }

    /**
     * A URL with a scheme is read through Connector, anything else is a jar resource.
     */
    final InputStream open(String url) throws IOException
    {
        if (url.indexOf(':') > 0)
            return Connector.openInputStream(url);
        InputStream in = appBase.getClass().getResourceAsStream(url);
        if (in == null)
            throw new IOException("no resource " + url);
        return in;
    }

    /**
     * Loads the module and builds its nodes.
     */
    final void load(String url) throws IOException
    {
        InputStream in = open(url);
        try
        {
            scope = new IntStreamReader(url, new DataInputStream(in));
        }
        finally
        {
            in.close();
        }
        for (int i = 0; i < scope.nodes.length; i++)
            build(i);
    }

    private int raw()
    {
        byte[] c = scope.code;
        int p = pos;
        pos += 4;
        return (c[p] << 24) | ((c[p + 1] & 255) << 16) | ((c[p + 2] & 255) << 8) | (c[p + 3] & 255);
    }

    private String utf()
    {
        byte[] c = scope.code;
        int length = ((c[pos] & 255) << 8) | (c[pos + 1] & 255);
        try
        {
            String s = new DataInputStream(new ByteArrayInputStream(c, pos, length + 2)).readUTF();
            pos += length + 2;
            return s;
        }
        catch (IOException e)
        {
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * An element operand: a nested element is followed by the expression of its cell.
     */
    private DataElement element()
    {
        DataElement e = scope.elementAt(raw());
        return e.isNested() ? ((NestedElement) e).resolve(readInt()) : e;
    }

    /**
     * Reads one expression and gives its value: Integer, String, Boolean, ObjectRef or null.
     * Elements and calls yield theirs through the write methods.
     */
    private Object eval()
    {
        Object outer = value;
        value = null;
        switch (scope.code[pos++])
        {
            case 1:
                value = new Integer(raw());
                break;
            case 2:
                value = utf();
                break;
            case 3:
                value = TRUE_VALUE;
                break;
            case 4:
                value = FALSE_VALUE;
                break;
            case 5:
                break;
            case 6:
                element().writeTo(this);
                break;
            case 7:
            {
                ObjectRef ref = readValue();
                int method = raw();
                new CallContext(this, scope).dispatch(ref, method);
                break;
            }
            case 8:
            {
                String name = utf();
                UiComponent c = findComponent(name);
                value = new ObjectRef(c, c == null ? -1 : c.findIndex(name));
                break;
            }
            case 9:
            {
                Object a = eval();
                Object b = eval();
                if (a instanceof String || b instanceof String)
                    value = "" + a + b;
                else
                    value = new Integer(((Integer) a).intValue() + ((Integer) b).intValue());
                break;
            }
            default:
                throw new RuntimeException("expression code " + scope.code[pos - 1]);
        }
        Object v = value;
        value = outer;
        return v;
    }

    public final int readInt()
    {
        Object v = eval();
        return v == null ? 0 : ((Integer) v).intValue();
    }

    public final String readString()
    {
        Object v = eval();
        return v == null ? "" : (String) v;
    }

    public final boolean readBoolean()
    {
        return eval() == TRUE_VALUE;
    }

    public final ObjectRef readRef()
    {
        return (ObjectRef) eval();
    }

    /**
     * Never null: the null ref reads as a ref with no target.
     */
    public final ObjectRef readValue()
    {
        ObjectRef ref = readRef();
        return ref != null ? ref : new ObjectRef(null, -1);
    }

    /**
     * One raw byte of the code, not an expression.
     */
    public final int readByteValue()
    {
        return scope.code[pos++];
    }

    public final void skip()
    {
        eval();
    }

    public final DataReader seek(ItemRange range, int offset)
    {
        scope = range.layout;
        pos = range.start + offset;
        return this;
    }

    public final void writeInt(int v)
    {
        value = new Integer(v);
    }

    public final void writeString(String v)
    {
        value = v;
    }

    public final void writeBoolean(boolean v)
    {
        value = v ? TRUE_VALUE : FALSE_VALUE;
    }

    public final void writeRef(ObjectRef v)
    {
        value = v;
    }

    private void run()
    {
        for (;;)
        {
            switch (scope.code[pos++])
            {
                case 0:
                    return;
                case 20:
                    element().readFrom(this);
                    break;
                case 21:
                    eval();
                    break;
                case 22:
                    pos = raw();
                    break;
                case 23:
                {
                    int target = raw();
                    if (!readBoolean())
                        pos = target;
                    break;
                }
                case 24:
                {
                    ObjectRef ref = readValue();
                    int code = raw();
                    int argc = raw();
                    ref.target.dispatchEvent(ref.key, code, argc, this);
                    break;
                }
                case 25:
                {
                    DataElement e = scope.elementAt(raw());
                    int[] lengths = new int[raw()];
                    for (int i = 0; i < lengths.length; i++)
                        lengths[i] = readInt();
                    e.resize(lengths);
                    break;
                }
                case 26:
                {
                    int start = raw();
                    ItemRange handler = new ItemRange(scope, start, raw(), raw(), raw(), 7);
                    handler.readItems(this);
                    call(handler);
                    break;
                }
                case 27:
                {
                    ComponentNode node = findNode(utf());
                    ObjectRef ref = readValue();
                    int x = readInt();
                    int y = readInt();
                    int w = readInt();
                    node.addAction(new Action(ref.target, x, y, w, readInt()));
                    break;
                }
                case 28:
                    findNode(utf()).removeAction(readValue().target);
                    break;
                default:
                    throw new RuntimeException("statement code " + scope.code[pos - 1]);
            }
        }
    }

    private ComponentNode findNode(String key)
    {
        for (int i = 0; i < scope.nodes.length; i++)
            if (key.equals(scope.nodes[i].key))
                return scope.nodes[i];
        throw new RuntimeException("no node " + key);
    }

    /**
     * Runs the handler's code, then clears its parameters and locals.
     */
    private void call(ItemRange handler)
    {
        IntStreamReader s = scope;
        int p = pos;
        depth++;
        try
        {
            seek(handler, 0);
            run();
        }
        finally
        {
            depth--;
            handler.clearItemsAndGap(this);
            scope = s;
            pos = p;
        }
    }

    /**
     * Runs a handler with the given parameter values. A handler that throws is abandoned; once
     * the outermost one is over, the nodes are rebuilt and the canvas repainted.
     */
    public final void runHandler(ItemRange handler, Object[] values)
    {
        if (handler != null)
        {
            for (int i = 0; i < handler.count && i < values.length; i++)
                handler.itemAt(i).setValue(values[i]);
            try
            {
                call(handler);
            }
            catch (RuntimeException e)
            {
                if (depth > 0)
                    throw e;
                e.printStackTrace();
            }
        }
        refresh();
    }

    /**
     * Rebuilds every node and repaints, unless a handler is running: it will do so when it ends.
     * Components that a variable let go of, and that nothing holds any more, are detached.
     */
    public final void refresh()
    {
        if (depth > 0)
            return;
        for (int i = 0; i < scope.nodes.length; i++)
        {
            scope.nodes[i].clearState(this, 0, 0, appBase.canvasWidth, appBase.canvasHeight);
            build(i);
        }
        if (released)
        {
            released = false;
            for (int i = components.size(); --i >= 0;)
            {
                UiComponent c = (UiComponent) components.elementAt(i);
                if (!scope.holds(c))
                    detach(c);
            }
        }
        appBase.paintRegion(0, 0, appBase.canvasWidth, appBase.canvasHeight);
    }

    private void build(int node)
    {
        int x = 0;
        int y = 0;
        ItemRange place = scope.places[node];
        if (place != null)
        {
            seek(place, 0);
            x = readInt();
            y = readInt();
        }
        scope.nodes[node].update(this, true, x, y, 0, 0, appBase.canvasWidth, appBase.canvasHeight);
    }

    /**
     * A new component made by the factory registered for the interface name, or null.
     */
    public final UiComponent findComponent(String name)
    {
        BridgeFactory factory = (BridgeFactory) factories.get(name);
        if (factory == null)
            return null;
        UiComponent c = factory.create(this);
        components.addElement(c);
        return c;
    }

    public final void detach(UiComponent c)
    {
        if (components.removeElement(c))
            c.onDetach();
    }

    /**
     * A variable let go of a component ref.
     */
    public final void releaseRef()
    {
        released = true;
    }

    /**
     * A node let go of the components it bound.
     */
    public final void flush()
    {
        released = true;
    }

    final void suspend(boolean suspend)
    {
        for (int i = 0; i < components.size(); i++)
        {
            UiComponent c = (UiComponent) components.elementAt(i);
            if (suspend)
                c.suspend();
            else
                c.resume();
        }
    }

    /**
     * Detaches every component and stops the HTTP worker that all requests share.
     */
    final void destroy()
    {
        for (int i = components.size(); --i >= 0;)
            detach((UiComponent) components.elementAt(i));
        ((PendingRequest) ((BridgeFactory) factories.get("uie_att_IHttpRequest")).create(this)).stopWorker();
    }

    /**
     * Hands the message to the component on the player's thread, after what runs now.
     */
    public final void deliverMessage(final UiComponent c, final Object msg)
    {
        appBase.display.callSerially(new Runnable()
        {
            public void run()
            {
                synchronized (DataReader.this)
                {
                    c.handleMessage(msg);
                }
            }
        });
    }

    /**
     * The platform needs the player to exit before it serves the request.
     */
    public final void onPlatformRequest()
    {
        appBase.destroyApp(true);
        appBase.notifyDestroyed();
    }

    /**
     * One slot per URL, loaded once in the background. A holder that acquires before the value
     * is in gets deliverPending when it comes.
     */
    public final ValueSlot acquireSlot(String url, Object holder, boolean isImage)
    {
        ValueSlot slot = (ValueSlot) slots.get(url);
        if (slot == null)
        {
            slot = new ValueSlot(url, isImage);
            slots.put(url, slot);
            load(slot);
        }
        slot.acquire(isImage);
        if (holder != null && slot.value == null)
        {
            Vector holders = (Vector) waiting.get(slot);
            if (holders == null)
                waiting.put(slot, holders = new Vector());
            if (!holders.contains(holder))
                holders.addElement(holder);
        }
        return slot;
    }

    /**
     * Image slots are kept for the session; another slot goes with its last holder.
     */
    public final void releaseSlot(ValueSlot slot, Object holder)
    {
        if (slot.release(holder == null) == 0 && !slot.persistent)
            slots.remove(slot.name);
    }

    private void load(final ValueSlot slot)
    {
        new Thread()
        {
            public void run()
            {
                Object v;
                try
                {
                    InputStream in = open(slot.name);
                    try
                    {
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        for (int n; (n = in.read(buffer)) > 0;)
                            bytes.write(buffer, 0, n);
                        v = bytes.toByteArray();
                    }
                    finally
                    {
                        in.close();
                    }
                }
                catch (Exception e)
                {
                    v = ValueSlot.UNSET_MARKER;
                }
                final Object loaded = v;
                appBase.display.callSerially(new Runnable()
                {
                    public void run()
                    {
                        loaded(slot, loaded);
                    }
                });
            }
        }.start();
    }

    private void loaded(ValueSlot slot, Object v)
    {
        synchronized (this)
        {
            slot.value = v;
            Vector holders = (Vector) waiting.remove(slot);
            for (int i = 0; holders != null && i < holders.size(); i++)
                ((UiComponent) holders.elementAt(i)).deliverPending(slot);
        }
        if (slot.persistent)
            appBase.paintRegion(0, 0, appBase.canvasWidth, appBase.canvasHeight);
    }

    public final int measureText(String text, int style, int size, int face)
    {
        return Font.getFont(face, style, size).stringWidth(text);
    }

    public final int fontHeight(int style, int size, int face)
    {
        return Font.getFont(face, style, size).getHeight();
    }
}
