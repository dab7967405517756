/*
 * Tests the module interpreter. A jump loop over preset array values builds text that a widget
 * shows, and resize and nested elements are checked along the way. A handler receives arguments
 * and has its frame cleared, and an unknown method index stops only the running handler.
 * DataElement index reading and resizing are also tested directly.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ModuleWriter.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class ScriptTest
{
    @Test
    public void startHandlerFillsVariablesThatTextWidgetsShow() throws Exception
    {
        ModuleWriter m = new ModuleWriter();
        int s = m.element("s", 1, false), i = m.element("i", 0, false);
        int arr = m.element("arr", 0, false, 3), more = m.element("more", 2, false, 4);
        int names = m.element("names", 1, true, 2);
        for (int k = 0; k < 3; k++)
            m.value(more, 1, k, true);
        m.value(names, 1, 1, "two");
        // The code section's size is the offset where the next code() call starts, so the loop's
        // jump back can target it.
        int loop = m.size();
        // Each pass sets arr[i] = i + i, appends i to s, and adds 1 to i.
        byte[] body = b(set(arr, lit(1), get(i), add(get(i), get(i))), set(s, add(get(s), get(i))),
                        set(i, add(get(i), lit(1))));
        // The loop's end is computed by hand: the conditional jump's length does not depend on its
        // target, and jump(loop) is 5 bytes (opcode plus int). So end is the first byte of the
        // resize line.
        int end = loop + jumpUnless(0, get(more, lit(1), get(i))).length + body.length + 5;
        m.code(jumpUnless(end, get(more, lit(1), get(i))), body, jump(loop));
        // Growing arr from 3 to 5 keeps 0, 2, 4; cell 4 is then set to 9. names[0] becomes
        // names[1] + "!".
        m.code(resize(arr, lit(5)), set(arr, lit(1), lit(4), lit(9)), set(names, lit(0), add(get(names, lit(1)), str("!"))), END);
        int text = m.code((byte) 0, lit(0), lit(0), get(s));
        m.node("n", NONE, NONE, widgets(0, 1, 7, text, widgets()));
        Player.play(m.bytes(range(loop, 0, 0, 0), NONE));

        assertEquals("012", Player.element(s).getValue());
        assertArrayEquals(new int[] { 0, 2, 4, 0, 9 }, (int[]) Player.element(arr).getValue());
        assertEquals("two!", ((NestedElement) Player.element(names)).resolve(0).getValue());
        Widget w = (Widget) Player.app().lock.scope.nodes[0].actions;
        // The text widget's width follows the text it shows, here the width of "012".
        assertEquals(Font.getFont(0, 0, 0).stringWidth("012"), w.width);
    }

    @Test
    public void handlerGetsItsArgumentsAndClearsItsFrame() throws Exception
    {
        ModuleWriter m = new ModuleWriter();
        int sum = m.element("sum", 0, false);
        int a = m.element("a", 0, false);
        m.element("b", 0, false);
        int local = m.element("local", 0, false);
        // a + 1 is element b, because elements are numbered in declaration order.
        int h = m.code(set(local, add(get(a), get(a + 1))), set(sum, add(get(local), get(local))), END);
        // Arguments 3 and 4 go into a and b, and the gap of 1 covers local, so sum = (3 + 4) * 2 =
        // 14.
        int start = m.code(runHandler(range(h, a, 2, 1), lit(3), lit(4)), END);
        Player.play(m.bytes(range(start, 0, 0, 0), NONE));

        assertEquals(14, Player.element(sum).intValue);
        // After the handler, a, b and local are all back to 0.
        for (int e = a; e <= local; e++)
            assertEquals(0, Player.element(e).intValue);
    }

    @Test
    public void unknownMethodAbandonsTheHandlerAndThePlayerKeepsRunning() throws Exception
    {
        ModuleWriter m = new ModuleWriter();
        int n = m.element("n", 0, false);
        int kind = m.element("kind", 0, false);
        int key = m.element("key", 0, false);
        // Method 99 is unknown, so the handler stops after setting n to 1 and never sets it to 2.
        int start = m.code(set(n, lit(1)), eval(call(make("uie_att_midp_ICommands"), 99)), set(n, lit(2)), END);
        int input = m.code(set(n, get(key)), END);
        Player.play(m.bytes(range(start, 0, 0, 0), range(input, kind, 2, 0)));
        assertEquals(1, Player.element(n).intValue);

        // The player still accepts input: soft key 48 runs the input handler, and key, the second
        // argument, is copied into n.
        Player.app().handleSoftKey(48);
        assertEquals(48, Player.element(n).intValue);
    }

    @Test
    public void indicesAreReadAndCheckedPerDimension() throws Exception
    {
        DataElement grid = DataElement.create(new int[] { 2, 3 }, "g", (byte) 0, (byte) 0, false);
        // The count 2 is followed by the indices 1 and 2, which give 1 * 3 + 2 = 5 for lengths {2,
        // 3}.
        assertEquals(5, grid.readIndex(in(b(2, 1, 2))));
        try
        {
            // Outer index 2 equals its length of 2.
            grid.readIndex(in(b(2, 2, 0)));
            fail("outer index past its length");
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
        }
        try
        {
            // One index is given for a two-dimensional element.
            grid.readIndex(in(b(1, 0)));
            fail("index count that is not the dimension count");
        }
        catch (RuntimeException e)
        {
        }
    }

    @Test
    public void resizeKeepsTheOverlappingCells() throws Exception
    {
        // Type 1 gives a String[] of 2 * 3 cells.
        DataElement grid = DataElement.create(new int[] { 2, 3 }, "g", (byte) 1, (byte) 0, false);
        String[] cells = (String[]) grid.value;
        for (int k = 0; k < 6; k++)
            cells[k] = "" + k;
        // Old rows "0 1 2" and "3 4 5" become rows of two cells: the first two cells of each old
        // row are kept, and the new third row is filled with empty strings.
        grid.resize(new int[] { 3, 2 });
        assertArrayEquals(new String[] { "0", "1", "3", "4", "", "" }, (String[]) grid.value);
        assertArrayEquals(new int[] { 3, 2 }, grid.getLengths());
    }

    private static DataInputStream in(byte[] bytes)
    {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }
}
