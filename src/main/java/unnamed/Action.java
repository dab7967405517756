package unnamed;

/**
 * A box of a node lent to a component: the component paints in it, with the origin at the box,
 * learns its size, and takes the keys it accepts.
 */
public final class Action extends Widget
{
    public final UiComponent target;

    public Action(UiComponent target, int x, int y, int width, int height)
    {
        super(-1, null, -1, 0);
        this.target = target;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void prepareLines(DataReader in, int x, int y, boolean force,
                                   int userType, int userStyle, int panelWidth,
                                   int panelHeight)
    {
        target.onViewportChanged(width, height);
    }

    public final void paint(AppBase g)
    {
        Object clip = AppBase.saveClip(g);
        g.setClip(x, y, width, height);
        g.gc.translate(x, y);
        try
        {
            target.paintContent(g);
        }
        finally
        {
            g.gc.translate(-x, -y);
            AppBase.restoreClip(g, clip);
        }
    }

    public final boolean handles(int key, Object param)
    {
        return target.acceptsKey(key) && target.handlesAction(key, param);
    }
}
