/*
 * Holds one node of a component tree: a kind, a key, per-node actions, an optional data reference
 * read into stateValue, and event bindings that wire handlers into other components. update reads
 * state from a DataReader, registers each binding's handler on the component its source range
 * names, records that component in attached and marks the node dirty. clearState undoes those
 * registrations and clears dirty. copyFor rebuilds the node for another IntStreamReader scope,
 * re-resolving its kind and copying ranges and bindings.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ComponentNode
{
    public ComponentNode next;
    public final NestedElement kind;
    public final Object key;

    public final int index;
    private final int typeIndex;
    private final int variant;
    /**
     * Either null or an object passed to Widget's static helpers; addAction and removeAction grow
     * and shrink it as an array, while update may replace it with a Widget's next.
     */
    public Object actions;

    /**
     * Range and item index that update reads stateValue from; null means the node has no data
     * binding.
     */
    private ItemRange dataRef;
    private int dataIndex;
    public ItemRange fallback;
    public boolean dirty;
    public int stateValue;
    public Object cachedValue;

    /**
     * Each entry is {name, Integer id, source range, handler range}, as built by addBinding.
     */
    private Vector bindingList;
    /**
     * Components that update registered handlers on, keyed by themselves so each appears once for
     * clearState and releaseActions.
     */
    private Hashtable attached;

    /**
     * Blank placeholder node; unlike the public constructor it starts out dirty.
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

    public ComponentNode(NestedElement kind, Object key, int index, int typeIndex, int variant)
    {
        this.kind = kind;
        this.key = key;
        this.index = index;
        this.typeIndex = typeIndex;
        this.variant = variant;
    }

    /**
     * The kind is looked up by typeIndex in the new scope and, when nested, narrowed by variant,
     * so the copy may end up with a different kind than this node. cachedValue is not carried
     * over, and each binding's ranges are copied into the new scope.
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

    /**
     * A binding only takes effect on a component when update next runs.
     */
    public final void addBinding(String name, int id, ItemRange source, ItemRange handler)
    {
        Object[] x;
        if (null == bindingList)
            bindingList = new Vector();
        x = new Object[]{name, new Integer(id), source, handler};
        bindingList.addElement(x);
    }

    /**
     * If Widget.updateState returns true, actions advances to that Widget's next before the
     * optional translated apply at (x, y). Each binding then seeks to its source range, reads an
     * ObjectRef and registers the handler on its target; refs with a null target are skipped.
     */
    public final void update(DataReader reader, boolean translate, int x, int y, int userType,
                             int userStyle, int panelWidth, int panelHeight)
    {
        if (actions != null)
        {
            if (Widget.updateState(actions, reader, 0, 0, true, userType, userStyle, panelWidth,
                                   panelHeight))
                actions = ((Widget)actions).next;
            if (translate)
                applyActions(reader, x, y, userType, userStyle, panelWidth, panelHeight);
        }

        // attached is created whenever bindings exist, even if none end up registering, so the put
        // below always has a map.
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
                reader.seek((ItemRange)bn[2], 0);

                ObjectRef h = reader.readValue();
                UiComponent obj = h.target;
                if (obj != null)
                {
                    obj.registerHandler(h.key, ((Integer)bn[1]).intValue(),
                                        (ItemRange)bn[3], this);
                    attached.put(obj, obj);
                }
            }
        }

        if (dataRef != null)
            stateValue = reader.seek(dataRef, dataIndex).readInt();

        dirty = true;
    }

    /**
     * Resets the node: actions return to their base state and then go through Widget.resetState.
     * Each attached component then drops every handler this node registered, and the reader is
     * flushed only when attached exists.
     */
    public final void clearState(DataReader reader, int userType, int userStyle, int panelWidth,
                                 int panelHeight)
    {
        stateValue = 0;
        cachedValue = null;

        if (actions != null)
        {
            applyBaseState(reader, userType, userStyle, panelWidth, panelHeight);
            Widget.resetState(actions, reader, true, userType, userStyle, panelWidth, panelHeight);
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
            reader.flush();
        }

        dirty = false;
    }

    public final void paintActions(AppBase g)
    {
        if (actions != null)
            Widget.paintState(actions, g);
    }

    /**
     * Unlike clearState, this detaches the attached components from the reader instead of
     * unregistering handlers, and leaves attached as it is.
     */
    public final void releaseActions(DataReader reader)
    {
        if (actions != null)
            Widget.releaseState(reader, actions);

        if (attached != null)
        {
            Enumeration enu = attached.elements();
            while (enu.hasMoreElements())
            {
                UiComponent obj = (UiComponent)enu.nextElement();
                reader.detach(obj);
            }
        }
    }

    public final void applyBaseState(DataReader reader, int userType, int userStyle, int panelWidth,
                                     int panelHeight)
    {
        if (actions != null)
            Widget.applyBaseState(actions, reader, true, userType, userStyle, panelWidth,
                                  panelHeight);
    }

    public final void applyActions(DataReader reader, int offsetX, int offsetY, int userType,
                                   int userStyle, int panelWidth, int panelHeight)
    {
        if (actions != null)
            Widget.applyState(actions, reader, offsetX, offsetY, true, userType, userStyle,
                              panelWidth, panelHeight);
    }

    public final boolean tryAction(DataReader reader, int key, Object param)
    {
        if (actions != null)
        {
            return Widget.tryState(actions, reader, key, param);
        }
        return false;
    }

    public final boolean hasAction(int key)
    {
        if (actions != null && Widget.hasState(actions, key))
            return true;
        return false;
    }

    /**
     * The first action starts a one-element array. Each later one copies the array into a new one
     * that is one longer, so with 2 actions the third lands at index 2 of a 3-element array.
     */
    public final void addAction(Action action)
    {
        Object[] newActions;

        if (null == actions)
        {
            actions = new Action[1];
            ((Object[])actions)[0] = action;
            return;
        }

        int n = ((Object[])actions).length;

        newActions = new Object[n + 1];
        System.arraycopy(actions, 0, newActions, 0, n);

        newActions[n] = action;

        actions = newActions;
    }

    /**
     * Removes only the first action whose target is the given component, copying the elements
     * before and after it into an array one shorter. For n=3 and a match at i=1, element 0 is
     * copied and element 2 moves to index 1. Removing the only action leaves an empty array, not
     * null.
     */
    public final Action removeAction(UiComponent target)
    {
        if (null != actions)
        {
            Action removed = null;
            Action action;
            int i, n = ((Object[])actions).length;

            for (i = 0; i < n; i++)
            {
                action = (Action)((Object[])actions)[i];
                if (target == action.target)
                {
                    removed = action;
                    Object[] newActions = new Object[n - 1];
                    if (i > 0)
                        System.arraycopy(actions, 0, newActions, 0, i);
                    if (i < n - 1)
                        System.arraycopy(actions, i + 1, newActions, i, n - 1 - i);
                    actions = newActions;
                    break;
                }
            }
            return removed;
        }

        return null;
    }

    public final Widget findAction(int x, int y)
    {
        if (actions != null)
        {
            return Widget.findState(actions, x, y);
        }

        return null;
    }
}
