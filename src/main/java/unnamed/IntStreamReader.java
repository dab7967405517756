/*
 * Reads one compiled module from a data stream in a fixed order: element declarations, initial
 * values, the script code, the nodes with their widget chains and bindings, then the start and
 * input ranges. The constructor is the only reader, so the order of its reads must match the order
 * in which the stream was written. Elements and nodes are kept in stream order, and later records
 * refer to them by position. Once loaded, elementAt, isShown and holds query these tables, and
 * createWidget builds widgets both while reading and when Widget.copyState copies a chain.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One loaded module: its variables, its script code, its nodes (back to front) and its start and
 * input handlers.
 */
public final class IntStreamReader
{
    public final String baseUrl;
    public final byte[] code;
    /**
     * Index i is the node's position in the stream and is passed to its ComponentNode.
     */
    public final ComponentNode[] nodes;
    public final ItemRange start;
    public final ItemRange input;

    /**
     * Initial values and node kinds name an element by its index in this array.
     */
    private final DataElement[] elements;

    /**
     * Per node: the code of its x and y offsets, or null; whether it has a data range.
     */
    final ItemRange[] places;
    /**
     * Parallel to nodes; true only for a node that was read with a data range.
     */
    private final boolean[] conditional;

    public IntStreamReader(String baseUrl, DataInputStream in) throws IOException
    {
        this.baseUrl = baseUrl;

        // Each declaration is a name, two flag bytes, a nested byte and a count of lengths; a
        // count of 0 passes null dimensions, so the element is a scalar.
        elements = new DataElement[in.readInt()];
        for (int i = 0; i < elements.length; i++)
        {
            String name = in.readUTF();
            byte typeFlags = in.readByte();
            byte extraFlags = in.readByte();
            boolean nested = in.readByte() != 0;
            int[] lengths = new int[in.readInt()];
            for (int j = 0; j < lengths.length; j++)
                lengths[j] = in.readInt();
            elements[i] = DataElement.create(lengths.length > 0 ? lengths : null, name,
                                             typeFlags, extraFlags, nested);
        }

        // A nested element first reads a cell index and swaps itself for that cell, so the value
        // lands in the cell. For scalars, type 0 reads an int, type 1 a UTF string, and any other
        // type a byte, where nonzero gives TRUE_VALUE.
        for (int n = in.readInt(); n > 0; n--)
        {
            DataElement e = elements[in.readInt()];
            if (e.isNested())
                e = ((NestedElement) e).resolve(e.readIndex(in));
            if (!e.isArray())
                e.setValue(e.getType() == 0 ? new Integer(in.readInt())
                           : e.getType() == 1 ? in.readUTF()
                           : in.readByte() != 0 ? DataElement.TRUE_VALUE : DataElement.FALSE_VALUE);
            else
            {
                // Here the runtime class of the existing array picks the read (int[], String[],
                // otherwise boolean[]); the declared type is not consulted.
                int index = e.readIndex(in);
                if (e.value instanceof int[])
                    ((int[]) e.value)[index] = in.readInt();
                else if (e.value instanceof String[])
                    ((String[]) e.value)[index] = in.readUTF();
                else
                    ((boolean[]) e.value)[index] = in.readByte() != 0;
            }
        }

        code = new byte[in.readInt()];
        in.readFully(code);

        nodes = new ComponentNode[in.readInt()];
        places = new ItemRange[nodes.length];
        conditional = new boolean[nodes.length];
        // Each node is a key, a type index (negative means no kind) and a variant, which picks the
        // cell when the kind is nested.
        for (int i = 0; i < nodes.length; i++)
        {
            String key = in.readUTF();
            int typeIndex = in.readInt();
            int variant = in.readInt();
            NestedElement kind = null;
            if (typeIndex >= 0)
            {
                kind = elementAt(typeIndex);
                if (kind.isNested())
                    kind = kind.resolve(variant);
            }
            ComponentNode node = new ComponentNode(kind, key, i, typeIndex, variant);
            // The read order is fixed: place range, data range, data index, a third range, then
            // widgets, then bindings.
            places[i] = readRange(in);
            ItemRange data = readRange(in);
            int dataIndex = in.readInt();
            node.setData(data, dataIndex, readRange(in));
            conditional[i] = data != null;
            node.actions = readWidgets(in);
            // Each binding is a name, an int and two ranges.
            for (int b = in.readInt(); b > 0; b--)
                node.addBinding(in.readUTF(), in.readInt(), readRange(in), readRange(in));
            nodes[i] = node;
        }

        // These follow the last node, and either is null when its start is written as -1.
        start = readRange(in);
        input = readRange(in);
    }

    /**
     * The element at the index; a node's kind reads it as a NestedElement.
     */
    @SuppressWarnings("unchecked")
    public final <T extends DataElement> T elementAt(int index)
    {
        return (T) elements[index];
    }

    public static int readInt(DataInputStream in) throws IOException
    {
        return in.readInt();
    }

    /**
     * A node is shown unless it has a data range whose value is 0.
     */
    public final boolean isShown(int node)
    {
        // A node without a data range is shown whatever its stateValue; a node with one is hidden
        // only while stateValue is 0.
        return !conditional[node] || nodes[node].stateValue != 0;
    }

    /**
     * True when a variable or a node's action holds the component.
     */
    final boolean holds(UiComponent c)
    {
        // Node actions are searched only in their Object[] form; a chain of widgets holds no
        // components.
        for (int i = 0; i < elements.length; i++)
            if (holds(elements[i], c))
                return true;
        for (int i = 0; i < nodes.length; i++)
            if (nodes[i].actions instanceof Object[])
            {
                Object[] actions = (Object[]) nodes[i].actions;
                for (int j = 0; j < actions.length; j++)
                    if (((Action) actions[j]).target == c)
                        return true;
            }
        return false;
    }

    private static boolean holds(DataElement e, UiComponent c)
    {
        // Only type-4 elements are searched. A scalar is wrapped in a one-cell array so that one
        // loop covers both shapes, nested cells recurse as elements, and null cells are skipped.
        if (e.getType() != 4)
            return false;
        Object[] cells = e.isArray() ? (Object[]) e.value : new Object[] { e.value };
        for (int i = 0; i < cells.length; i++)
            if (e.isNested() ? holds((DataElement) cells[i], c)
                : cells[i] != null && ((ObjectRef) cells[i]).target == c)
                return true;
        return false;
    }

    final Widget createWidget(int type, ItemRange fields, int objectId, int flags)
    {
        switch (type)
        {
            // Types 0 and 9 share a class, as do 3 and 4, so the type is passed on. An unknown
            // type throws, which during loading ends the constructor.
            case 0:
            case 9:
                return new StringItem(type, fields, objectId, flags);
            case 1:
                return new ImageItem(fields, objectId, flags, baseUrl);
            case 2:
                return new FrameWidget(fields, objectId, flags);
            case 3:
            case 4:
                return new PolyWidget(type, fields, objectId, flags);
        }
        throw new RuntimeException("widget type " + type);
    }

    /**
     * Reads a count of sibling widgets, each with type, object id, flags and field offset,
     * followed at once by its own children (depth first). They are linked in stream order through
     * next, and a count of 0 gives null.
     */
    private Widget readWidgets(DataInputStream in) throws IOException
    {
        Widget head = null;
        Widget tail = null;
        for (int n = in.readInt(); n > 0; n--)
        {
            int type = in.readInt();
            int objectId = in.readInt();
            int flags = in.readInt();
            Widget w = createWidget(type, new ItemRange(this, in.readInt()), objectId, flags);
            w.children = readWidgets(in);
            if (tail == null)
                head = w;
            else
                tail.next = w;
            tail = w;
        }
        return head;
    }

    /**
     * start (-1: null, nothing follows), offset, count, gap.
     */
    private ItemRange readRange(DataInputStream in) throws IOException
    {
        // A negative start consumes nothing more; otherwise three ints follow, in the order
        // offset, count, gap.
        int start = in.readInt();
        if (start < 0)
            return null;
        return new ItemRange(this, start, in.readInt(), in.readInt(), in.readInt(), 7);
    }
}
