/*
 * Builds small modules with ModuleWriter, plays them and checks the command bridge from script:
 * added commands show on the canvas and shrink it, a choice reaches the node's bound handler,
 * removing and clearing commands work, a new bridge takes over from the old one, and out-of-range
 * indices answer -1 or "".
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ModuleWriter.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

public class CommandsTest
{
    @Test
    public void commandsShowOnTheCanvasAndReportTheChoice() throws Exception
    {
        ModuleWriter m = new ModuleWriter();
        int cmds = m.element("cmds", 4, false), chosen = m.element("chosen", 1, false);
        int start = m.code(set(cmds, make("uie_att_midp_ICommands")), eval(call(get(cmds), 0, lit(Command.SCREEN), str("Alpha"), lit(1))),
                           eval(call(get(cmds), 0, lit(Command.BACK), str("Beta"), lit(2))),
                           eval(call(get(cmds), 2, lit(0), str("Alpha"))), END);
        int source = m.code(get(cmds));
        // Handler 3's answer is passed to handler 5, and the result is stored in chosen, which the
        // test then expects to be the chosen label.
        int onChoice = m.code(set(chosen, call(get(cmds), 5, call(get(cmds), 3))), END);
        int remove = m.code(eval(call(get(cmds), 7, str("Beta"))), END);
        int clear = m.code(eval(call(get(cmds), 1)), END);
        int drop = m.code(set(cmds, b((byte) 5)), END);
        int frame = m.code(lit(0xFF00FF00), lit(20), lit(20), lit(10), lit(10));
        // The node binds its "choice" event on the source ref to onChoice and draws one frame
        // widget from the frame code.
        m.node("n", NONE, NONE, widgets(2, 1, 0x2F, frame, widgets()), "choice", 0, range(source, 0, 0, 0), range(onChoice, 0, 0, 0));
        PlayerApp app = Player.play(m.bytes(range(start, 0, 0, 0), NONE));
        Displayable canvas = app.getCanvas();
        Vector shown = commands(canvas);
        assertEquals(2, shown.size());
        // 220 is the height with no commands, as asserted after clearing, so a different height
        // shows the commands took space.
        assertFalse(canvas.getHeight() == 220);
        int[] size = new int[2];
        assertEquals("the scene is drawn beside the commands", 0xFF00FF00, Player.screen(size)[15 + 15 * size[0]]);

        // Index 1 is the second command added, so chosen becomes "Beta".
        app.commandAction((Command) shown.elementAt(1), canvas);
        assertEquals("Beta", Player.element(chosen).getValue());
        Player.run(remove);
        assertEquals(1, commands(canvas).size());
        Player.run(clear);
        assertEquals(0, commands(canvas).size());
        assertEquals(220, canvas.getHeight());

        // Running start again builds a fresh bridge into cmds, and the choice reaches that new
        // one.
        Player.run(start);
        app.commandAction((Command) commands(canvas).elementAt(0), canvas);
        assertEquals("the replacing bridge gets the choice", "Alpha", Player.element(chosen).getValue());
        // Once drop overwrites cmds, a choice leaves chosen unchanged at "Alpha".
        Player.run(drop);
        app.commandAction((Command) commands(canvas).elementAt(1), canvas);
        assertEquals("a detached bridge gets no choice", "Alpha", Player.element(chosen).getValue());
    }

    private static Vector commands(Displayable d) throws Exception
    {
        // Reached by reflection because the method is not public.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    @Test
    public void badHandlesAnswerMinusOneAndEmpty() throws Exception
    {
        ModuleWriter m = new ModuleWriter();
        int cmds = m.element("cmds", 4, false), answers = m.element("answers", 1, false);
        byte[] c = get(cmds);
        // Handlers 4, 5 and 6 are asked about valid index 0, then about 1, -1 and 9. The bad
        // answers are -1, "" and -1, so -1 + "" + -1 gives "-1-1" after the valid type, label and
        // 3.
        int start = m.code(set(cmds, make("uie_att_midp_ICommands")), eval(call(c, 0, lit(Command.OK), str("Go"), lit(3))),
                           set(answers, add(add(add(call(c, 4, lit(0)), call(c, 5, lit(0))), call(c, 6, lit(0))),
                                            add(add(call(c, 4, lit(1)), call(c, 5, lit(-1))), call(c, 6, lit(9))))), END);
        Player.play(m.bytes(range(start, 0, 0, 0), NONE));
        assertEquals(Command.OK + "Go3-1-1", Player.element(answers).getValue());
    }
}
