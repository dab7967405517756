package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A node in a list linked by next. It holds actions, event bindings, a data reference for
 * stateValue and the components its bindings attached to.
 */
public final class ComponentNode
{
    public ComponentNode next;
    public final NestedElement kind;
    public final Object key;

    public final int index;
    private final int typeIndex;
    private final int variant;
    public Object actions;

    private ItemRange dataRef;
    private int dataIndex;
    public ItemRange fallback;
    public boolean dirty;
    public int stateValue;
    public Object cachedValue;

    private Vector bindingList;
    private Hashtable attached;

    /**
     * The empty node has no kind or key and starts dirty.
     */
    private ComponentNode()
    {
        kind = null;
        key = null;
        index = 0;
        typeIndex = 0;
        variant = 0;
        dirty = true;
    }

    public static ComponentNode createEmpty()
    {
        return new ComponentNode();
    }

    public ComponentNode(NestedElement kind, Object key, int p_th1, int p_th2, int p_th3)
    {
        this.kind = kind;
        this.key = key;
        index = p_th1;
        typeIndex = p_th2;
        variant = p_th3;
    }

    /**
     * The kind is looked up again in the given scope, with nested kinds resolved by variant. Every
     * range, including those in the bindings, is re-targeted to that scope.
     */
    public final ComponentNode copyFor(IntStreamReader scope)
    {
        ComponentNode copy;
        NestedElement k = scope.elementAt(typeIndex);
        if (k.isNested())
            k = k.resolve(variant);
        copy = new ComponentNode(k, key, index, typeIndex, variant);
        copy.actions = Widget.copyState(actions, scope);
        copy.dataRef = ItemRange.copyOf(scope, dataRef);
        copy.dataIndex = dataIndex;
        copy.fallback = ItemRange.copyOf(scope, fallback);
        copy.dirty = dirty;
        copy.stateValue = stateValue;
        // The cached value is not carried over, so the copy starts without one.
        copy.cachedValue = null;
        if (null != bindingList)
        {
            Enumeration enu = bindingList.elements();
            while (enu.hasMoreElements())
            {
                Object[] b = (Object[])enu.nextElement();
                copy.addBinding((String)b[0],
                                ((Integer)b[1]).intValue(),
                                ItemRange.copyOf(scope, (ItemRange)b[2]),
                                ItemRange.copyOf(scope, (ItemRange)b[3]));
            }
        }
        return copy;
    }

    public final void setData(ItemRange data, int offset, ItemRange fallback)
    {
        dataRef = data;
        dataIndex = offset;
        this.fallback = fallback;
    }

    public final void addBinding(String p_nm, int p_name, ItemRange p_type, ItemRange p_cx2)
    {
        Object[] x;
        if (null == bindingList)
            bindingList = new Vector();
        // Stored as [name, id, source range, argument range]. update reads an ObjectRef from the
        // source range and passes the argument range to the handler.
        x = new Object[]{p_nm, new Integer(p_name), p_type, p_cx2};
        bindingList.addElement(x);
    }

    public final void update(DataReader p_reader, boolean p_x6, int p_ax7, int p_x, int p_y, int p_x5, int p_x1, int p_x2)
    {
        if (actions != null)
        {
            if (Widget.updateState(actions, p_reader, 0, 0, true, p_y, p_x5, p_x1, p_x2))
                actions = ((Widget)actions).next;
            if (p_x6)
                applyActions(p_reader, p_ax7, p_x, p_y, p_x5, p_x1, p_x2);
        }

        // The attached table is created only once bindings exist.
        if (null != attached || null != bindingList)
        {
            if (null == attached)
                attached = new Hashtable();
        }

        if (null != bindingList)
        {
            Enumeration enu = bindingList.elements();
            while (enu.hasMoreElements())
            {
                Object[] bn = (Object[])enu.nextElement();
                p_reader.seek((ItemRange)bn[2], 0);

                ObjectRef h = p_reader.readValue();
                UiComponent obj = h.target;
                // A binding whose ref has no target is skipped and never recorded in attached.
                if (obj != null)
                {
                    obj.registerHandler(h.key, ((Integer)bn[1]).intValue(),
                                        (ItemRange)bn[3], this);
                    // Recorded so that clearState can unregister this node and releaseActions can
                    // detach the component.
                    attached.put(obj, obj);
                }
            }
        }

        if (dataRef != null)
            stateValue = p_reader.seek(dataRef, dataIndex).readInt();

        dirty = true;
    }

    /**
     * Resets the state, unregisters this node from every attached component and empties the table,
     * then leaves the node not dirty.
     */
    public final void clearState(DataReader p_io, int p_x, int p_y, int p_x5, int p_tv)
    {
        stateValue = 0;
        cachedValue = null;

        if (actions != null)
        {
            // The base state is applied before the actions are reset.
            applyBaseState(p_io, p_x, p_y, p_x5, p_tv);
            Widget.resetState(actions, p_io, true, p_x, p_y, p_x5, p_tv);
        }

        if (attached != null)
        {
            Enumeration enu = attached.elements();
            while (enu.hasMoreElements())
            {
                UiComponent obj = (UiComponent)enu.nextElement();
                obj.unregisterHandler(this);
            }

            attached.clear();
            p_io.flush();
        }

        dirty = false;
    }

    public final void paintActions(AppBase p_g6)
    {
        if (actions != null)
            Widget.paintState(actions, p_g6);
    }

    /**
     * Detaches the attached components but leaves them in the table.
     */
    public final void releaseActions(DataReader p_io)
    {
        if (actions != null)
            Widget.releaseState(p_io, actions);

        if (attached != null)
        {
            Enumeration enu = attached.elements();
            while (enu.hasMoreElements())
            {
                UiComponent obj = (UiComponent)enu.nextElement();
                p_io.detach(obj);
            }
        }
    }

    public final void applyBaseState(DataReader p_io, int p_x, int p_y, int p_x5, int p_tv)
    {
        if (actions != null)
            Widget.applyBaseState(actions, p_io, true, p_x, p_y, p_x5, p_tv);
    }

    public final void applyActions(DataReader p_io, int p_x, int p_y, int p_x5, int p_tv, int p_x1, int p_x2)
    {
        if (actions != null)
            Widget.applyState(actions, p_io, p_x, p_y, true, p_x5, p_tv, p_x1, p_x2);
    }

    public final boolean tryAction(DataReader p_io, int p_arg2, Object p_x)
    {
        if (actions != null)
        {
            boolean p = Widget.tryState(actions, p_io, p_arg2, p_x);
            return p;
        }
        return false;
    }

    public final boolean hasAction(int p_p)
    {
        if (actions != null && Widget.hasState(actions, p_p))
            return true;
        return false;
    }

    /**
     * The array grows by one per call and keeps insertion order; the first call creates a
     * one-element array.
     */
    public final void addAction(Action p_x1)
    {
        Object[] newActions;

        if (null == actions)
        {
            actions = new Action[1];
            ((Object[])actions)[0] = p_x1;
            return;
        }

        int n = ((Object[])actions).length;

        newActions = new Object[n + 1];
        System.arraycopy(actions, 0, newActions, 0, n);

        newActions[n] = p_x1;

        actions = newActions;
    }

    /**
     * Removes only the first action whose target is the given component, compared by identity, and
     * returns it, or null if none matches. With n = 3 and i = 1, elements 0 and 2 move to
     * positions 0 and 1. Removing the last action leaves an empty array, not null.
     */
    public final Action removeAction(UiComponent p_ym)
    {
        if (null != actions)
        {
            Action p = null;
            Action x1;
            int i, n = ((Object[])actions).length;

            for (i = 0; i < n; i++)
            {
                x1 = (Action)((Object[])actions)[i];
                if (p_ym == x1.target)
                {
                    p = x1;
                    Object[] newActions = new Object[n - 1];
                    if (i > 0)
                        System.arraycopy(actions, 0, newActions, 0, i);
                    if (i < n - 1)
                        System.arraycopy(actions, i + 1, newActions, i, n - 1 - i);
                    actions = newActions;
                    break;
                }
            }
            return p;
        }

        return null;
    }

    public final Widget findAction(int p_x, int p_y)
    {
        if (actions != null)
        {
            Widget p = Widget.findState(actions, p_x, p_y);
            return p;
        }

        return null;
    }
}
