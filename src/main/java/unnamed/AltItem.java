/*
 * A text field component: it paints its text in the box that onViewportChanged sets, and opens a
 * native TextBox on key 6 or on script event code 2. Script events of kind 0 set the text (code
 * 0), give it back (code 1) or start editing (code 2). OK stores the edited text and raises event
 * 0 with it; both OK and Cancel bring the canvas back and refresh.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The uie_att_midp_IAltItem text field: drawn in its Action box, edited in a native TextBox. OK
 * takes the new text and raises event 0 with it; Cancel leaves the text as it was.
 */
public final class AltItem extends UiComponent implements CommandListener
{
    private static final Command OK = new Command("OK", Command.OK, 1);
    private static final Command CANCEL = new Command("Cancel", Command.CANCEL, 1);

    private String text = "";
    private TextBox box;
    private int width;
    private int height;

    public AltItem(Object owner)
    {
        super(owner);
    }

    public final int findIndex(String name)
    {
        // Only the exact interface name matches, at index 0; any other name gives -1.
        return "uie_att_midp_IAltItem".compareTo(name) == 0 ? 0 : -1;
    }

    public final void handleEvent(int kind, int code, CallContext context)
    {
        if (kind == 0)
            switch (code)
            {
                case 0:
                    Object[] args = { UiComponent.STRING_TYPE };
                    // The text changes only when the argument reads as a string; otherwise it
                    // stays as it was.
                    if (context.readArgs(args))
                        text = (String) args[0];
                    return;
                case 1:
                    context.setPendingValue(text);
                    return;
                case 2:
                    edit();
                    return;
            }
        // Reached for any kind other than 0 and for any code other than 0, 1 or 2.
        context.close();
    }

    public final void onViewportChanged(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public final void paintContent(AppBase io)
    {
        // Nothing is drawn until a box of positive size has been set.
        if (width > 0 && height > 0)
        {
            io.fillRect(0, 0, width, height, 0xff000000, 0xffffffff);
            io.drawText(text, 0, 0, 0, 2, 2, 0xff000000);
        }
    }

    public final boolean acceptsKey(int key)
    {
        return key == 6;
    }

    public final boolean handlesAction(int key, Object param)
    {
        edit();
        return true;
    }

    private void edit()
    {
        // Capacity is at least 256 and never below the current length, so longer text still fits.
        box = new TextBox(null, text, Math.max(256, text.length()), TextField.ANY);
        box.addCommand(OK);
        box.addCommand(CANCEL);
        box.setCommandListener(this);
        owner.appBase.showDisplayable(box);
    }

    public final void commandAction(Command c, Displayable d)
    {
        synchronized (owner)
        {
            // The canvas returns on every command, so Cancel also leaves the editor.
            owner.appBase.restoreCanvas();
            if (c == OK)
            {
                text = box.getString();
                fireEvent(0, 0, new Object[] { text });
            }
            owner.refresh();
        }
    }
}
