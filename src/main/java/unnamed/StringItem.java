/*
 * Widget that shows text either as one unmeasured-wrap line (type 0) or as a box of wrapped lines
 * (other types, with wrapping done only for type 9). readFields decodes font, colours, geometry
 * and text from a DataReader under flag bits. prepareLines builds the wrapped lines for type 9 and
 * releaseLines drops them. paint fills the background and draws the text.
 */
package unnamed;

import java.util.Vector;

public final class StringItem extends Widget
{
    private String text;
    private int textColor;
    private int backgroundColor;
    private Vector textLines;
    private int fontFace = 0;
    private int fontSize = 0;
    private int fontStyle = 0;
    private int lineHeight;

    public StringItem(int type, ItemRange fields,
                      int objectId, int flags)
    {
        super(type, fields, objectId, flags);
    }

    public final void readFields(DataReader p_io, int p_x, int p_y)
    {
        // The two layouts use different bit positions. Type 0 has eight flag bits and takes its
        // size from the measured text. Other types keep x, y and text at the same bits, but move
        // the font and colour bits two places higher to make room for explicit height (16) and
        // width (8).
        int ctrl = flags;

        fontFace = 0;
        fontSize = 0;
        fontStyle = 0;

        if (type == 0)
        {
            if ((ctrl & 128) != 0)
                fontFace = p_io.readInt();
            if ((ctrl & 64) != 0)
                fontSize = p_io.readInt();
            // Without its flag the style still comes from the stream as a single byte value, so a
            // style entry is read in either case.
            if ((ctrl & 32) != 0)
                fontStyle = p_io.readInt();
            else
                fontStyle = p_io.readByteValue();

            backgroundColor = (ctrl & 16) != 0
                ? p_io.readInt()
                : 0;
            textColor = (ctrl & 8) != 0
                ? p_io.readInt()
                : -16777216;

            x = p_x + ((ctrl & 4) != 0 ? p_io.readInt() : 0);
            y = p_y + ((ctrl & 2) != 0 ? p_io.readInt() : 0);

            text = (ctrl & 1) != 0
                ? p_io.readString()
                : "";

            // For a single line the box is exactly the measured text width by one font height.
            width = p_io.measureText(text, fontStyle, fontSize, fontFace);
            height = p_io.fontHeight(fontStyle, fontSize, fontFace);
        }

        else
        {
            if ((ctrl & 512) != 0)
                fontFace = p_io.readInt();
            if ((ctrl & 256) != 0)
                fontSize = p_io.readInt();
            if ((ctrl & 128) != 0)
                fontStyle = p_io.readInt();
            else
                fontStyle = p_io.readByteValue();

            backgroundColor = (ctrl & 64) != 0
                ? p_io.readInt()
                : 0;
            textColor = (ctrl & 32) != 0
                ? p_io.readInt()
                : -16777216;

            height = (ctrl & 16) != 0 ? p_io.readInt() : 0;
            width = (ctrl & 8) != 0 ? p_io.readInt() : 0;

            x = p_x + ((ctrl & 4) != 0 ? p_io.readInt() : 0);
            y = p_y + ((ctrl & 2) != 0 ? p_io.readInt() : 0);

            text = (ctrl & 1) != 0
                ? p_io.readString()
                : "";

            // Only the line height is measured here; the lines themselves wait for prepareLines,
            // which wraps to the width and height just read.
            lineHeight = p_io.fontHeight(fontStyle, fontSize, fontFace);
        }
    }

    /**
     * Drops the text and the wrapped lines; readFields must run again before this item can paint.
     */
    public final void releaseResources(DataReader in)
    {
        text = null;
        textLines = null;
    }

    public final void prepareLines(DataReader in, int x, int y,
                                   boolean force,
                                   int userType, int userStyle, int panelWidth, int panelHeight)
    {
        // A fresh Vector replaces any earlier lines before the base class runs, so repeated calls
        // do not append.
        if (type == 9)
        {
            Vector lines = new Vector();
            in.appBase.splitLines(text, width, height, fontStyle, fontSize, fontFace, lineHeight, lines);
            textLines = lines;
        }
        super.prepareLines(in, x, y, force, userType, userStyle, panelWidth, panelHeight);
    }

    public final void releaseLines(DataReader in, boolean clipped,
                                   int userType, int userStyle, int panelWidth, int panelHeight)
    {
        if (type == 9)
            textLines = null;
        super.releaseLines(in, clipped, userType, userStyle, panelWidth, panelHeight);
    }

    public final void paint(AppBase g)
    {
        int x;
        int y;

        // Nothing, not even the background, is drawn when either size is zero or negative.
        if (width > 0 && height > 0)
        {
            x = getX();
            y = getY();

            g.fillRect(x, y, width, height, 0, backgroundColor);
            if (type == 0)
                g.drawText(text, fontStyle, fontSize, fontFace, x, y, textColor);
            else
            {
                // Without lines from prepareLines (released, or not type 9) only the box is drawn.
                for (int i = 0, n = textLines != null ? textLines.size() : 0; i < n; i++)
                {
                    g.drawText((String)textLines.elementAt(i), fontStyle, fontSize, fontFace, x, y, textColor);
                    // Each wrapped line starts one lineHeight lower: with lineHeight 12 and y 40,
                    // the lines go at 40, 52 and 64.
                    y += lineHeight;
                }
            }
        }

        super.paint(g);
    }
}
