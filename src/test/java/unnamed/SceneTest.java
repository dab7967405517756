/*
 * Plays modules and reads back the canvas's off-screen buffer to check what was drawn. One test
 * covers every widget kind the scene uses: frames, clipped and later widgets, polygons, polylines
 * and PNG images. Other tests check that a node's data value hides it while zero, that drawLine is
 * symmetric, and that type 9 text wraps at spaces within its box. px() reads the screen array last
 * copied into the field screen, so each test refreshes it before checking pixels.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.ModuleWriter.*;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Font;

import org.junit.Test;

import dalvavan.player.midp2.PlayerApp;

public class SceneTest
{
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, BLACK = 0xFF000000,
        WHITE = 0xFFFFFFFF, YELLOW = 0xFFFFFF00;
    private int[] size = new int[2];
    private int[] screen;

    private int px(int x, int y)
    {
        return screen[x + y * size[0]];
    }

    @Test
    public void drawsFramesTextsShapesAndImages() throws Exception
    {
        // The 20×20 image has four 10×10 quarters: red top left, green top right, blue bottom
        // left, black bottom right. The quarter's x is q % 2 * 10 and its y is q / 2 * 10.
        BufferedImage png = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
        int[] quarters = { RED, GREEN, BLUE, BLACK };
        for (int q = 0; q < 4; q++)
            for (int k = 0; k < 100; k++)
                png.setRGB(q % 2 * 10 + k % 10, q / 2 * 10 + k / 10, quarters[q]);
        ImageIO.write(png, "png", new File("target/test-classes/img.png"));

        ModuleWriter m = new ModuleWriter();
        int frame = m.code(bool(true), lit(YELLOW), lit(RED), lit(20), lit(60), lit(10), lit(10));
        int text = m.code((byte) 0, lit(BLACK), lit(12), lit(12), str("WWWWWWWWWWWWWWWWWWWWWWWWWWWW"));
        int later = m.code(lit(GREEN), lit(10), lit(20), lit(40), lit(80));
        int triangle = m.code(lit(BLUE), lit(3), lit(140), lit(100), lit(100), lit(140), lit(100), lit(100));
        int line = m.code(lit(RED), lit(4), lit(100), lit(60), lit(130), lit(30), lit(150), lit(50), lit(150), lit(10));
        // Image widgets name a PNG resource; the file is written into the test classes above so
        // the player can load it.
        int full = m.code(lit(20), lit(20), lit(150), lit(10), str("img.png"));
        int part = m.code(lit(10), lit(10), lit(150), lit(40), lit(10), lit(10), str("img.png"));
        int place = m.code(lit(0), lit(10));
        int u = m.code(lit(0xFFE02020), lit(8), lit(160), lit(20), lit(160), lit(40), lit(120), lit(40), lit(120), lit(60),
                       lit(160), lit(60), lit(160), lit(80), lit(100), lit(80), lit(100), lit(20));
        // The colour's alpha byte is 0; the test expects white where this polygon lies.
        int clear = m.code(lit(0x0000FF00), lit(4), lit(120), lit(0), lit(120), lit(10), lit(110), lit(10), lit(110), lit(0));
        int lower = m.code(lit(90), lit(60));
        m.node("frames", NONE, NONE, widgets(2, 1, 0x7F, frame, widgets(0, 2, 0x0F, text, widgets()),
                                              2, 3, 0x2F, later, widgets()));
        m.node("shapes", range(place, 0, 0, 0), NONE,
               widgets(3, 4, 3, triangle, widgets(), 4, 5, 3, line, widgets(),
                       1, 6, 0x79, full, widgets(), 1, 7, 0x7F, part, widgets()));
        m.node("u", range(lower, 0, 0, 0), NONE, widgets(3, 8, 3, u, widgets(), 3, 9, 3, clear, widgets()));
        Player.play(m.bytes(NONE, NONE));
        // Waits for a pixel of the image's black quarter, so the image is on screen before any
        // checks run.
        Player.await(() -> (screen = Player.screen(size)) != null && px(155, 55) == BLACK);

        assertEquals(RED, px(10, 10));
        assertEquals(YELLOW, px(60, 25));
        assertTrue("the text inside its frame", hasColor(12, 12, 58, 10, BLACK));
        assertFalse("the text cut at the frame", hasColor(71, 12, 99, 10, BLACK));
        assertEquals("a later widget, not cut", GREEN, px(85, 45));
        assertEquals(BLUE, px(105, 115));
        assertEquals(WHITE, px(135, 145));
        assertEquals("a horizontal run on its row", RED, px(20, 160));
        assertEquals("a reversed segment", RED, px(40, 150));
        assertEquals("a rising segment", RED, px(45, 125));
        assertEquals(RED, px(155, 25));
        assertEquals(GREEN, px(165, 25));
        assertEquals(BLUE, px(155, 35));
        assertEquals("the part from 10, 10", BLACK, px(150, 50));
        assertEquals("an arm of the U", 0xFFE02020, px(120, 200));
        assertEquals("the U's notch", WHITE, px(140, 200));
        assertEquals("a colour with alpha 0", WHITE, px(95, 175));
    }

    @Test
    public void nodeWithDataShowsOnlyWhileItsValueIsNotZero() throws Exception
    {
        ModuleWriter m = new ModuleWriter();
        int shown = m.element("shown", 0, false);
        int kind = m.element("kind", 0, false);
        int key = m.element("key", 0, false);
        int data = m.code(get(shown));
        int frame = m.code(lit(GREEN), lit(20), lit(20), lit(100), lit(100));
        // The input range stores two arguments from kind onward, so key must be declared right
        // after kind.
        int input = m.code(set(shown, get(key)), END);
        m.node("maybe", NONE, range(data, 0, 0, 0), widgets(2, 1, 0x2F, frame, widgets()));
        Player.play(m.bytes(NONE, range(input, kind, 2, 0)));
        screen = Player.screen(size);
        // shown starts at 0, so the node and its green frame are not drawn.
        assertEquals(WHITE, px(110, 110));

        // The soft key runs the input handler with 49 as its key, which makes shown non-zero.
        Player.app().handleSoftKey(49);
        screen = Player.screen(size);
        assertEquals(GREEN, px(110, 110));
    }

    @Test
    public void linesCoverTheSameCellsBothWaysAndRiseWhereTheyRise() throws Exception
    {
        // A shallow falling line, a rising line, a vertical line and a horizontal line, on an 8×8
        // grid.
        int[][] lines = { { 0, 0, 7, 3 }, { 0, 6, 7, 1 }, { 2, 0, 2, 6 }, { 0, 4, 7, 4 } };
        for (int[] l : lines)
        {
            boolean[] forth = draw(l[0], l[1], l[2], l[3]);
            // Drawing from the end back to the start must mark exactly the same cells.
            assertArrayEquals(forth, draw(l[2], l[3], l[0], l[1]));
            assertTrue("starts at its start", forth[l[0] + 8 * l[1]]);
        }
        // The rising line from (0, 6) to (7, 1) passes cell (6, 2), index 6 + 8 * 2.
        assertTrue(draw(0, 6, 7, 1)[6 + 8 * 2]);
    }

    private boolean[] draw(int sX, int sY, int eX, int eY) throws Exception
    {
        PlayerApp app = Player.app();
        // Holds the same lock Player.run takes around handlers, so filling, drawing and reading
        // the buffer happen as one step.
        synchronized (app.lock)
        {
            // Clears the 8×8 corner to white, so only this line's cells come back as black.
            app.fillRect(0, 0, 8, 8, 0, WHITE);
            app.drawLine(sX, sY, eX, eY, BLACK);
            screen = Player.screen(size);
        }
        boolean[] cells = new boolean[64];
        for (int k = 0; k < 64; k++)
            cells[k] = px(k % 8, k / 8) == BLACK;
        return cells;
    }

    @Test
    public void wrapsAtSpacesIntoLinesThatFitTheBox() throws Exception
    {
        Player.app();
        Font font = Font.getFont(0, 0, 0);
        // The box is as wide as "aaa bbb", so at most two words fit per line. Its height, 2 * line
        // + 5, leaves room for two lines only.
        int width = font.stringWidth("aaa bbb"), line = font.getHeight();
        ModuleWriter m = new ModuleWriter();
        int text = m.code((byte) 0, lit(BLACK), lit(2 * line + 5), lit(width), lit(10), lit(10), str("aaa bbb ccc ddd eee"));
        m.node("wrapped", NONE, NONE, widgets(9, 1, 0x3F, text, widgets()));
        Player.play(m.bytes(NONE, NONE));
        screen = Player.screen(size);
        // A black pixel in the right half of the first line means "bbb" stayed on the line with
        // "aaa".
        assertTrue("the first line, up to its width", hasColor(10 + width / 2 + 2, 10, width / 2, line, BLACK));
        assertTrue("the second line below it", hasColor(10, 10 + line, width, line, BLACK));
        // Everything below 10 + 2 * line, across the full width, must stay free of black, because
        // the third line does not fit.
        assertFalse("nothing past the box's height", hasColor(0, 10 + 2 * line, size[0], size[1] - 10 - 2 * line, BLACK));
    }

    private boolean hasColor(int x, int y, int w, int h, int color)
    {
        // Scans the rectangle row by row and stops at the first matching pixel.
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if (px(i, j) == color)
                    return true;
        return false;
    }
}
