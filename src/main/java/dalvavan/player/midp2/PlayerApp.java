package dalvavan.player.midp2;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.AppBase;
import unnamed.GameView;

public class PlayerApp extends AppBase
{
	private GameCanvas canvas;
	private Graphics graphics;

	/**
	 * Rendering goes into the GameCanvas off-screen buffer through this Graphics. paintRegion then
	 * pushes it to the screen with flushGraphics.
	 */
	public final Canvas createCanvas() {
		GameView view = new GameView(this);
		canvas = view;
		graphics = view.getGraphics();
		return view;
	}

	public final Canvas getCanvas() {
		return canvas;
	}

	/**
	 * Errors while rendering are dropped so the buffer is still flushed. Rendering holds lock, but
	 * the flush does not.
	 */
	public final void paintRegion(int x, int y, int w, int h) {
		try {
			synchronized(lock) {
				renderRegion(graphics, x, y, w, h);
			}
		} catch (Throwable e) {
		}
		canvas.flushGraphics();
	}

	/**
	 * Keys 4 and 5 are consumed here and never reach the base handler.
	 */
	public final boolean handleSoftKey(int key) {
		switch (key) {
		case 4:
		case 5:
			return true;
		}
		return super.handleSoftKey(key);
	}

	public final String getPropertyValue(int key) {
		return super.getPropertyValue(key);
	}

	public final void openUrl(String url) {
		requestPlatform(url);
	}

	public final void dial(String number) {
		requestPlatform("tel:"+number);
	}

	private void requestPlatform(String url) {
		try {
			if (platformRequest(url))
				lock.onPlatformRequest();
		} catch (ConnectionNotFoundException cnf) {
		}
	}
	
	public final void start(String args[]) {
		super.start(args);
		
		display.setCurrent(display.getCurrent());
	}

	public final void exitFullScreen() {
		canvas.setFullScreenMode(false);
	}

	public final void recreateGraphics() {
		graphics = ((GameView)canvas).getGraphics();
		super.recreateGraphics();
	}

	public final void showDisplayable(Displayable displayable) {
		display.setCurrent(displayable);
		// The recorded size is what restoreCanvas compares the canvas's against.
		super.canvasWidth = displayable.getWidth();
		super.canvasHeight = displayable.getHeight();
	}

	public final void restoreCanvas() {
		// The canvas's size is read before it goes back on screen. Graphics are rebuilt, and the
		// canvas's size recorded again, only when it differs from the recorded one.
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		display.setCurrent(canvas);
		if (width != super.canvasWidth || height != super.canvasHeight)
			recreateGraphics();
	}

	public final void drawLine(int sX, int sY, int eX, int eY, int color) {
		// The ends are swapped so that x grows (y, for a vertical line): a line and its reverse
		// cover the same cells.
		if (eX < sX || eX == sX && eY < sY) {
			int t = eX;
			eX = sX;
			sX = t;
			t = eY;
			eY = sY;
			sY = t;
		}
		int lineWidth = eX - sX;
		int lineHeight = eY - sY;
		// The buffer's top row: a rising line starts on its bottom row.
		int top = sY;
		if (lineHeight < 0) {
			lineHeight = -lineHeight;
			top = eY + 1;
		}

		if (lineWidth == 0 && lineHeight == 0) {
			int rgb[] = new int[1];
			rgb[0] = color;
			Image line = Image.createRGBImage(rgb, 1, 1, true);
			// A zero-length line is drawn as one 1x1 ARGB pixel.
			graphics.drawImage(line, sX, sY, Graphics.TOP | Graphics.LEFT);
			return;
		}

		if (lineHeight == 0) {
			int rgb[] = new int[lineWidth];
			for (int i = 0; i < lineWidth; i++)
				rgb[i] = color;
			Image line = Image.createRGBImage(rgb, lineWidth, 1, true);
			// The run covers lineWidth pixels from sX, so eX itself is not drawn. Example:
			// (2,5)-(6,5) fills x 2..5 on row 5.
			graphics.drawImage(line, sX, sY, Graphics.TOP | Graphics.LEFT);
		} else if (lineWidth == 0) {
			int rgb[] = new int[lineHeight];
			for (int i = 0; i < lineHeight; i++)
				rgb[i] = color;
			// Covers rows sY to eY - 1.
			Image line = Image.createRGBImage(rgb, 1, lineHeight, true);
			graphics.drawImage(line, sX, sY, Graphics.TOP | Graphics.LEFT);
		} else {
			// Bresenham rasterisation into a transparent ARGB buffer
			int rect[] = new int[lineWidth * lineHeight];
			// Zero is a fully transparent ARGB pixel, so only plotted cells show. Example:
			// (0,0)-(4,2) gives a 4 by 2 buffer of 8 cells.
			for (int i = 0; i < lineWidth * lineHeight; i++)
				rect[i] = 0x0;
			int dx = eX - sX;
			int dy = eY - sY;
			int pX = sX;
			int pY = sY;
			int stepY = 0;

			// After the swap above, dx is never negative; dy is negative for a rising line.
			if (dy < 0) {
				dy = -dy;
				stepY = -1;
			} else {
				stepY = 1;
			}
			int stepX = 0;
			if (dx < 0) {
				dx = -dx;
				stepX = -1;
			} else {
				stepX = 1;
			}
			// Doubled deltas keep the error term an integer.
			int twoDy = 2 * dy;
			int twoDx = 2 * dx;
			rect[pX - sX + lineWidth * (pY - top)] = color;
			if (twoDx > twoDy) {
				int d = twoDy - twoDx / 2;

				do {
					if (d >= 0) {
						pY += stepY;
						d -= twoDx;
					}
					pX += stepX;
					d += twoDy;
					int x = pX - sX;
					int y = pY - top;
					// Stepping stops on leaving the buffer, so column eX and row eY are never
					// plotted.
					if (x >= lineWidth || y < 0 || y >= lineHeight)
						break;
					rect[x + lineWidth * y] = color;
				} while (true);
			} else {
				int d = twoDx - twoDy / 2;

				do {
					if (d >= 0) {
						pX += stepX;
						d -= twoDy;
					}
					pY += stepY;
					d += twoDx;
					int x = pX - sX;
					int y = pY - top;
					if (x >= lineWidth || y < 0 || y >= lineHeight)
						break;
					rect[x + lineWidth * y] = color;
				} while (true);
			}
			Image rectangle = Image.createRGBImage(rect, lineWidth, lineHeight, true);
			graphics.drawImage(rectangle, sX, top, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void fillRect(int x, int y, int w, int h, int c1, int c2) {
		int len = w * h;
		int[] rgb = new int[len];
		// A colour with a zero alpha byte is skipped. c2 fills the whole block, then c1 overwrites
		// the one-pixel border. With both skipped the image is fully transparent. The Graphics
		// keeps the last colour set.
		if ((c2 & 0xFF000000) != 0) {
			for (int i = 0; i < len; i++)
				rgb[i] = c2;
			graphics.setColor(c2);
		}
		if ((c1 & 0xFF000000) != 0) {
			for (int i = 0; i < w; i++) {
				rgb[i] = c1;
				rgb[i + w * (h - 1)] = c1;
			}
	
			for (int i = 0; i < h; i++) {
				rgb[w * i] = c1;
				rgb[w - 1 + w * i] = c1;
			}
			graphics.setColor(c1);
		}
		Image image = Image.createRGBImage(rgb, w, h, true);
		graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		
	}
}
