package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The player's canvas: full screen, it hands keys, pointer presses and size changes to the player.
 */
public final class GameView extends GameCanvas
{
    private final AppBase app;

    public GameView(AppBase app)
    {
        super(false);
        this.app = app;
        setFullScreenMode(true);
    }

    public final Graphics getGraphics()
    {
        return super.getGraphics();
    }

    /**
     * Up 0, down 1, left 2, right 3, left soft key 4, right soft key 5, fire 6; other keys, the
     * digits, * and # among them, their key code.
     */
    final int mapKey(int keyCode)
    {
        switch (keyCode)
        {
            case -6:
                return 4;
            case -7:
                return 5;
        }
        if (keyCode < 0)
            switch (getGameAction(keyCode))
            {
                case UP:
                    return 0;
                case DOWN:
                    return 1;
                case LEFT:
                    return 2;
                case RIGHT:
                    return 3;
                case FIRE:
                    return 6;
            }
        return keyCode;
    }

    protected final void keyPressed(int keyCode)
    {
        app.handleSoftKey(mapKey(keyCode));
    }

    protected final void pointerPressed(int x, int y)
    {
        app.handlePointer(x, y);
    }

    protected final void sizeChanged(int w, int h)
    {
        if (app.getCanvas() == this)
            app.recreateGraphics();
    }
}
