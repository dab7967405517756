/*
 * Base for scriptable UI components owned by a DataReader. Script handlers are registered per
 * event type and id together with the ComponentNode that registered them, and fireEvent or
 * dispatchEvent run each matching handler through the owner. A message for a URL goes through a
 * ValueSlot from the owner: if the slot already has a value, the message is queued and handed to
 * the owner at once. Otherwise it is parked until deliverPending moves it to the queue.
 * handleMessage acts only on messages still queued, so a message cancelled in between is dropped.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public abstract class UiComponent
{
    /**
     * Identity markers that callers put into an argument array so CallContext.readArgs knows which
     * type to read for each entry; they are compared by reference.
     */
    public static final Object INT_TYPE = new Object();
    public static final Object STRING_TYPE = new Object();
    public static final Object BOOLEAN_TYPE = new Object();
    public static final Object REF_TYPE = new Object();

    /**
     * Tags stored in slot 0 of a message array that select how handleMessage treats it.
     */
    private static final Object CLEANUP_TAG = new Object();
    private static final Object EVENT_TAG = new Object();
    private static final Object PROPERTY_TAG = new Object();

    public final DataReader owner;
    /**
     * Each entry is {int[]{eventType, eventId}, handler range, registering ComponentNode}.
     */
    private Vector handlers = null;

    /**
     * Messages still waiting for their slot to get a value, one Vector per URL.
     */
    private Hashtable pendingByName = null;
    /**
     * Messages handed to the owner for delivery and not yet handled or cancelled.
     */
    private Vector pendingEvents = null;

    private Vector children = null;
    public boolean suspended = false;

    public UiComponent(Object owner)
    {
        this.owner = (DataReader) owner;
    }

    public void onActivate()
    {
    }

    public final UiComponent self()
    {
        return this;
    }

    public abstract int findIndex(String key);

    public abstract void handleEvent(int eventType, int eventCode,
                                     CallContext ctx);

    public void onViewportChanged(int width, int height)
    {
    }

    public void paintContent(AppBase g)
    {
    }

    public void onDetach()
    {
    }

    public void onValueChanged(Object value, ValueSlot slot)
    {
    }

    public int performAction(int code, Object args)
    {
        return 0;
    }

    public boolean acceptsKey(int eventCode)
    {
        return false;
    }

    public boolean handlesEvent(int eventType, int eventCode)
    {
        return false;
    }

    public boolean handlesAction(int actionCode, Object param)
    {
        return false;
    }

    /**
     * Runs each handler whose type and id both match, in registration order, passing the same
     * values array to all of them.
     */
    public final void fireEvent(int eventType, int eventCode, Object[] values)
    {
        for (int i = 0, n = handlerCount(); i < n; i++)
        {
            Object[] h = (Object[])handlers.elementAt(i);
            int[] eventKey = (int[])h[0];
            if (eventType == eventKey[0] && eventCode == eventKey[1])
            {
                ItemRange args = (ItemRange)h[1];
                owner.runHandler(args, values);
            }
        }
    }

    /**
     * Reads arguments from io into values using the type codes of the first matching handler's
     * range (0 int, 1 string, 2 boolean, 4 ref). It then runs every matching handler with that
     * array. Since j keeps counting, later matches reuse the values already read. A range whose
     * count differs from argCount throws. Arguments never read, for instance when nothing matches
     * or the range is null, are skipped at the end, so io always moves past all argCount items.
     */
    public final void dispatchEvent(int eventType, int eventCode, int argCount, DataReader io)
    {
        int i = 0, j = 0, n = handlerCount();
        Object[] values = new Object[argCount];
        for (; i < n; i++)
        {
            Object[] h = (Object[])handlers.elementAt(i);
            int[] eventKey = (int[])h[0];
            if (eventType == eventKey[0] && eventCode == eventKey[1])
            {
                ItemRange args = (ItemRange)h[1];
                if (null != args)
                {
                    if (argCount != args.count)
                        throw new RuntimeException();
                    for (; j < argCount; j++)
                    {
                        DataElement elem = args.itemAt(j);
                        switch (elem.getType())
                        {
                            case 0:
                                values[j] = new Integer(io.readInt());
                                break;
                            case 1:
                                values[j] = io.readString();
                                break;
                            case 2:
                                values[j] = io.readBoolean()
                                            ? DataReader.TRUE_VALUE
                                            : DataReader.FALSE_VALUE;
                                break;
                            case 4:
                                values[j] = io.readValue();
                                break;
                            default:
                                throw new RuntimeException();
                        }
                    }
                }
                owner.runHandler(args, values);
            }
        }
        for (; j < argCount; j++)
            io.skip();
    }

    public final void addChild(UiComponent child)
    {
        if (child == null)
            return;
        if (children == null)
            children = new Vector();
        children.addElement(child);
    }

    public final void removeChild(UiComponent child)
    {
        if (child == null)
            return;
        if (children != null)
            children.removeElement(child);
    }

    /**
     * Looks the name up through the owner and keeps it as a child; a null result is returned but
     * not added.
     */
    public final UiComponent attachNamed(String name)
    {
        UiComponent child = owner.findComponent(name);
        addChild(child);
        return child;
    }

    /**
     * The slot is acquired with this component as the requester. When it already holds a value,
     * the message is queued, the slot is released and the owner is asked to deliver it. Otherwise
     * the message is parked until deliverPending runs for that slot.
     */
    public final void sendMessage(String url, Object payload)
    {
        Vector v;
        ValueSlot slot = owner.acquireSlot(url, this, false);

        Object[] msg = new Object[]{EVENT_TAG, payload, slot};

        if (slot.value != null)
        {
            enqueue(msg);
            owner.releaseSlot(slot, this);
            owner.deliverMessage(this, msg);
            return;
        }

        v = getPending(slot.name);
        if (null == v)
        {
            v = new Vector();
            putPending(url, v);
        }
        v.addElement(msg);
    }

    /**
     * Matches on tag, slot name and the identical payload object, and removes only the first
     * match. Parked messages are searched first and release their slot on a hit. Queued messages
     * are searched next and are only dequeued, because they released their slot when they were
     * queued.
     */
    public final void cancelMessage(String url, Object payload)
    {
        Object[] msg;
        Vector v;
        int i, n;
        boolean found = false;

        if (null != (v = getPending(url)))
        {
            for (i = 0, n = v.size(); i < n && found == false; i++)
            {
                msg = (Object[])v.elementAt(i);
                if (EVENT_TAG == msg[0]
                        && ((ValueSlot)msg[2]).name.equals(url)
                        && msg[1] == payload)
                {
                    found = true;
                    v.removeElementAt(i);
                    owner.releaseSlot((ValueSlot)msg[2], this);
                }
            }
        }

        if (found == false)
        {
            for (i = 0, n = queuedCount(); i < n && found == false; i++)
            {
                msg = getQueued(i);
                if (EVENT_TAG == msg[0]
                        && ((ValueSlot)msg[2]).name.equals(url)
                        && msg[1] == payload)
                {
                    found = true;
                    dequeue(i);
                }
            }
        }
    }

    /**
     * Returns 1 for codes 3 and 5 and 0 for every other code, including unknown ones. Codes 21, 23
     * and 24 answer by writing into the payload array: 21 puts the app property named by p[0] into
     * p[1], 24 resolves g[0] against the owner's base URL in place, and 23 puts the canvas into
     * c[0].
     */
    public final int handleRequest(int code, Object payload)
    {
        switch (code)
        {
            case 3:
                return 1;

            case 5:

                // Code 5 is answered later: the owner delivers the message back, and handleMessage
                // then passes the payload to performAction(5, ...).
                Object[] msg = new Object[]{PROPERTY_TAG, payload};
                owner.deliverMessage(this, msg);
                return 1;

            case 21:

                Object[] p = (Object[])payload;
                p[1] = owner.appBase.getAppProperty((String)p[0]);
                break;

            case 24:
                Object[] g = (Object[])payload;
                g[0] = DataReader.resolveUrl(owner.scope.baseUrl, (String)g[0]);
                break;

            case 23:
                Object[] c = (Object[])payload;
                c[0] = owner.appBase.getCanvas();
                if (c[0] == null) {
                    System.out.println("GET_CANVAS == NULL");
                } else {
                    System.out.println("GET_CANVAS NOT NULL. GOOD!");
                }
                break;

            case 39:
                Object[] ac = (Object[])payload;
                int ci = ((Integer)ac[0]).intValue();
                String cm = (String)ac[1];
                Command[] cmds = (Command[])ac[2];
                owner.appBase.setCommands(ci, cm, cmds);
                break;

            case 38:
                owner.appBase.showItem((UiComponent)payload);
                break;

            case 40:
                owner.appBase.removeItem((String)payload);
                break;
        }

        return 0;
    }

    /**
     * Runs once the slot's value is available. Every message parked under its name moves to the
     * queue in order, releases its slot and is handed to the owner for delivery.
     */
    public final void deliverPending(ValueSlot slot)
    {
        Vector v;
        int i, n;
        Object[] msg;

        if (null != (v = removePending(slot.name)))
        {
            for (i = 0, n = v.size(); i < n; i++)
            {
                msg = (Object[])v.elementAt(i);
                enqueue(msg);
                owner.releaseSlot((ValueSlot)msg[2], this);
                owner.deliverMessage(this, msg);
            }
        }
    }

    /**
     * An event message is acted on only if it was still queued. onValueChanged gets the slot only
     * when its value is a byte array, and null otherwise. Unknown tags throw.
     */
    public final void handleMessage(Object message)
    {
        Object[] msg = (Object[])message;
        if (EVENT_TAG == msg[0])
        {
            if (removeQueued(msg))
            {
                ValueSlot slot = (ValueSlot)msg[2];
                if (slot.value != null && slot.value instanceof byte[])
                    onValueChanged(msg[1], slot);
                else
                    onValueChanged(msg[1], null);
            }
        }
        else if (CLEANUP_TAG == msg[0])
        {
            removeQueued(msg);
        }
        else if (PROPERTY_TAG == msg[0])
        {
            performAction(5, msg[1]);
        } else
            throw new RuntimeException();
    }

    private int handlerCount()
    {
        return null != handlers ? handlers.size() : 0;
    }

    private Vector getPending(String key)
    {
        return null != pendingByName
               ? (Vector)pendingByName.get(key)
               : null;
    }

    private void putPending(String key, Vector items)
    {
        if (null == pendingByName)
            pendingByName = new Hashtable();
        pendingByName.put(key, items);
    }

    private Vector removePending(String key)
    {
        Vector v = null;
        if (null != pendingByName)
            v = (Vector)pendingByName.remove(key);
        return v;
    }

    private Object[] getQueued(int index)
    {
        return null != pendingEvents
               ? (Object[])pendingEvents.elementAt(index)
               : null;
    }

    private int queuedCount()
    {
        return null != pendingEvents ? pendingEvents.size() : 0;
    }

    private void enqueue(Object[] msg)
    {
        if (null == pendingEvents)
            pendingEvents = new Vector();
        pendingEvents.addElement(msg);
    }

    private void dequeue(int index)
    {
        if (null != pendingEvents)
            pendingEvents.removeElementAt(index);
    }

    private boolean removeQueued(Object[] msg)
    {
        if (null != pendingEvents)
            return pendingEvents.removeElement(msg);
        else
            return false;
    }

    /**
     * Registering the same handler twice makes two separate entries, and each one fires
     * separately.
     */
    public final void registerHandler(int eventType, int eventId, ItemRange handler,
                                      ComponentNode entry)
    {
        if (null == handlers)
            handlers = new Vector();
        Object[] h = new Object[]{new int[]{eventType, eventId},
                                  handler, entry};
        handlers.addElement(h);
    }

    /**
     * Walks backwards so that removing an entry does not shift the ones still to be checked.
     * Removes every entry that the given node registered.
     */
    public final void unregisterHandler(ComponentNode entry)
    {
        int i;
        for (i = handlerCount(); i-- > 0;)
        {
            Object[] h = (Object[])handlers.elementAt(i);
            if (((ComponentNode)h[2]).equals(entry))
                handlers.removeElementAt(i);
        }
    }

    public final void suspend()
    {
        suspended = true;
    }

    public final void resume()
    {
        suspended = false;
    }

    /**
     * Detaches each child through the owner but keeps it in the list.
     */
    public final void flushChildren()
    {
        if (children != null)
        {
            for (int i = 0, n = children.size(); i < n; i++)
            {
                UiComponent child = (UiComponent)children.elementAt(i);
                owner.detach(child);
            }
        }
    }
}
