/*
 * Builds module images byte by byte. Static helpers encode each expression and statement as an
 * opcode byte followed by its operands, using b(). An instance gathers four sections (elements,
 * preset values, code and nodes) and counts the entries of each. bytes() writes every section
 * behind its count, with code behind its byte size, and then appends the start and input handler
 * ranges. Offsets from code() are positions in the code section and are what ranges and jumps
 * refer to. Indices from element() follow call order.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes content modules in the player's format. b() joins parts: Integer as 4 bytes, String as
 * UTF, Byte as one byte (opcodes), Boolean as 0|1, byte[] and Object[] as they are.
 */
final class ModuleWriter
{
    /**
     * A single int -1 marks an absent range, place or data.
     */
    static final byte[] NONE = b(-1);
    private final ByteArrayOutputStream elements = new ByteArrayOutputStream();
    private final ByteArrayOutputStream values = new ByteArrayOutputStream();
    private final ByteArrayOutputStream code = new ByteArrayOutputStream();
    private final ByteArrayOutputStream nodes = new ByteArrayOutputStream();
    private int nElements, nValues, nNodes;

    static byte[] b(Object... parts)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // The final branch casts anything else to Object[], so nested varargs arrays are
            // flattened recursively. For example, b((byte) 1, 5) gives 01 00 00 00 05.
            for (Object p : parts)
                if (p instanceof Integer)
                    out.writeInt((Integer) p);
                else if (p instanceof String)
                    out.writeUTF((String) p);
                else if (p instanceof Byte)
                    out.writeByte((Byte) p);
                else if (p instanceof Boolean)
                    out.writeByte((Boolean) p ? 1 : 0);
                else if (p instanceof byte[])
                    out.write((byte[]) p);
                else
                    out.write(b((Object[]) p));
        }
        catch (IOException e)
        {
            // ByteArrayOutputStream does not fail on write; this only turns the checked exception
            // into an unchecked one.
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    // expressions
    static byte[] lit(int v) { return b((byte) 1, v); }
    static byte[] str(String s) { return b((byte) 2, s); }
    static byte[] bool(boolean v) { return b((byte) (v ? 3 : 4)); }
    static byte[] get(int element, Object... index) { return b((byte) 6, element, index); }
    static byte[] call(byte[] ref, int method, Object... args) { return b((byte) 7, ref, method, args); }
    static byte[] make(String name) { return b((byte) 8, name); }
    static byte[] add(byte[] a, byte[] c) { return b((byte) 9, a, c); }

    // statements
    static final byte[] END = b((byte) 0);
    static byte[] set(int element, Object... indexAndValue) { return b((byte) 20, element, indexAndValue); }
    static byte[] eval(byte[] e) { return b((byte) 21, e); }
    static byte[] jump(int target) { return b((byte) 22, target); }
    static byte[] jumpUnless(int target, byte[] cond) { return b((byte) 23, target, cond); }
    /**
     * raise and resize write an argument count before the arguments; call and runHandler write
     * none.
     */
    static byte[] raise(byte[] ref, int code, Object... args) { return b((byte) 24, ref, code, args.length, args); }
    static byte[] resize(int element, Object... lengths) { return b((byte) 25, element, lengths.length, lengths); }
    /**
     * No argument count is written here; the range's count field says how many arguments there
     * are.
     */
    static byte[] runHandler(byte[] range, Object... args) { return b((byte) 26, range, args); }
    static byte[] attach(String node, byte[] ref, int x, int y, int w, int h)
    {
        // Coordinates are wrapped as literal expressions, so the player evaluates them like any
        // other operand.
        return b((byte) 27, node, ref, lit(x), lit(y), lit(w), lit(h));
    }
    static byte[] detach(String node, byte[] ref) { return b((byte) 28, node, ref); }

    /**
     * The four ints are the code offset, the first element that receives arguments, the argument
     * count, and a gap of further elements. The handler test shows the gap elements cleared along
     * with the arguments.
     */
    static byte[] range(int start, int offset, int count, int gap) { return b(start, offset, count, gap); }

    /** n widgets, each (type, objectId, flags, fields offset, children). */
    static byte[] widgets(Object... each) { return b(each.length / 5, each); }

    int element(String name, int type, boolean nested, int... lengths)
    {
        Object[] parts = new Object[lengths.length];
        for (int i = 0; i < lengths.length; i++)
            parts[i] = lengths[i];
        // Each record is the name, a type byte, a zero byte, the nested flag, the dimension count,
        // and one int per dimension.
        elements.writeBytes(b(name, (byte) type, (byte) 0, nested, lengths.length, parts));
        return nElements++;
    }

    void value(int element, Object... cellAndValue)
    {
        values.writeBytes(b(element, cellAndValue));
        nValues++;
    }

    int size()
    {
        return code.size();
    }

    /** Appends code; gives its offset. */
    int code(Object... parts)
    {
        // The offset is taken before writing, so it points at the first byte of these parts.
        int at = code.size();
        code.writeBytes(b(parts));
        return at;
    }

    void node(String key, byte[] place, byte[] data, byte[] widgets, Object... bindings)
    {
        // Bindings come in fours (event name, an int, source range, handler range), which is why
        // their count is bindings.length / 4.
        nodes.writeBytes(b(key, -1, 0, place, data, 0, NONE, widgets, bindings.length / 4, bindings));
        nNodes++;
    }

    byte[] bytes(byte[] start, byte[] input)
    {
        // The code section is prefixed by its byte size, not by a count, so the offsets from
        // code() stay valid inside it.
        return b(nElements, elements.toByteArray(), nValues, values.toByteArray(), code.size(),
                 code.toByteArray(), nNodes, nodes.toByteArray(), start, input);
    }
}
