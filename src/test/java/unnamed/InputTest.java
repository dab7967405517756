/*
 * Plays a module whose input handler range puts each event's two arguments into kind and value and
 * copies them to lastKind and last. The test then checks key codes, soft keys, pointer hits on
 * nested widgets, and editing through an IAltItem attached to node "box". The TextBox that opens
 * is answered by calling the AltItem's own command handler through reflection. The "low" node is
 * shown only while last is not zero, and that drives the final repaint check.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ModuleWriter.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

public class InputTest
{
    @Test
    public void keysTapsAndTheTextFieldReachTheModule() throws Exception
    {
        ModuleWriter m = new ModuleWriter();
        // The input range stores two arguments from kind onward, so value must be declared right
        // after kind.
        int kind = m.element("kind", 0, false), value = m.element("value", 0, false);
        int lastKind = m.element("lastKind", 0, false), last = m.element("last", 0, false);
        int alt = m.element("alt", 4, false), text = m.element("text", 1, false), edited = m.element("edited", 1, false);
        int start = m.code(set(alt, make("uie_att_midp_IAltItem")), eval(call(get(alt), 0, str("old"))),
                           attach("box", get(alt), 10, 100, 80, 20), END);
        int input = m.code(set(lastKind, get(kind)), set(last, get(value)), END);
        int source = m.code(get(alt));
        int onEdit = m.code(set(text, add(get(edited), call(get(alt), 1))), END);
        int frame = m.code(lit(0xFF00FF00), lit(50), lit(50), lit(10), lit(10));
        int inner = m.code(lit(0xFF0000FF), lit(20), lit(20), lit(20), lit(20));
        int shown = m.code(get(last)), low = m.code(lit(0xFF00FF00), lit(20), lit(176), lit(190), lit(0));
        m.node("tap", NONE, NONE, widgets(2, 42, 0x2F, frame, widgets(2, 43, 0x2F, inner, widgets())));
        m.node("box", NONE, NONE, widgets(), "edit", 0, range(source, 0, 0, 0), range(onEdit, edited, 1, 0));
        m.node("low", NONE, range(shown, 0, 0, 0), widgets(2, 44, 0x2F, low, widgets()));
        PlayerApp app = Player.play(m.bytes(range(start, 0, 0, 0), range(input, kind, 2, 0)));
        GameView view = (GameView) app.getCanvas();

        // Each pair is a raw key code and the value the module should see: -1 gives 0, -4 gives 3,
        // and 50 and 35 pass through unchanged. Kind 0 marks a key event.
        int[][] keys = { { -1, 0 }, { -4, 3 }, { 50, 50 }, { 35, 35 } };
        for (int[] k : keys)
        {
            view.keyPressed(k[0]);
            assertEquals(0, Player.element(lastKind).intValue);
            assertEquals(k[1], Player.element(last).intValue);
        }
        // Neither soft key reaches the module, so last still holds 35 from the final pair above.
        view.keyPressed(-6);
        view.keyPressed(-7);
        assertEquals("soft keys stay with the player", 35, Player.element(last).intValue);
        // Kind 1 marks a tap. The point lies in both widget 42 and its child 43, and the child
        // wins.
        view.pointerPressed(30, 30);
        assertEquals(1, Player.element(lastKind).intValue);
        assertEquals("the front-most widget", 43, Player.element(last).intValue);

        int[] size = new int[2], before = Player.screen(size);
        // The box was attached at x 10, y 100, so this pixel is its corner in the off-screen
        // buffer.
        assertEquals("the text field's box", 0xFF000000, before[10 + 100 * size[0]]);
        // (20, 105) lies inside the attached box (x 10 to 90, y 100 to 120), so the tap opens the
        // editor.
        view.pointerPressed(20, 105);
        TextBox box = edit();
        assertEquals("old", box.getString());
        box.setString("new");
        choose(box, "CANCEL");
        Player.await(() -> Display.getDisplay(app).getCurrent() == view);
        // Cancel does not raise the edit event, so onEdit never runs and text stays empty.
        assertEquals("", Player.element(text).getValue());

        // Key -5 opens the same editor without a tap.
        view.keyPressed(-5);
        box = edit();
        box.setString("new");
        choose(box, "OK");
        Player.await(() -> Display.getDisplay(app).getCurrent() == view);
        // onEdit sets text to the event argument stored in edited ("new") plus the item's current
        // text from method 1 ("new").
        assertEquals("newnew", Player.element(text).getValue());
        // The buffer changes only after the canvas is current again, so the test waits for it
        // before pressing a key.
        Player.await(() -> !Arrays.equals(before, Player.screen(size)));
        // Key -1 sets last to 0, which hides the "low" node, so its rows repaint as white.
        view.keyPressed(-1);
        assertEquals("the bottom rows repaint once the canvas is back", 0xFFFFFFFF, Player.screen(size)[10 + 200 * size[0]]);
    }

    private static TextBox edit() throws Exception
    {
        Display display = Display.getDisplay(Player.app());
        // The TextBox becomes current asynchronously, so edit() waits for it before casting.
        Player.await(() -> display.getCurrent() instanceof TextBox);
        return (TextBox) display.getCurrent();
    }

    private static void choose(TextBox box, String name) throws Exception
    {
        // The private static Command named OK or CANCEL is read and passed to the AltItem behind
        // the first action of node 1 ("box"), as if the user chose it.
        Field f = AltItem.class.getDeclaredField(name);
        f.setAccessible(true);
        ((AltItem) ((Action) ((Object[]) Player.app().lock.scope.nodes[1].actions)[0]).target).commandAction((Command) f.get(null), box);
    }
}
