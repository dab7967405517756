package unnamed;

/**
 * This object represents a shape with an arbitrary set of points.
 */
public final class PolyWidget extends Widget {
	/**
	 * Color with which to paint the shape.
	 */
	private int color;

	/**
	 * Thickness of the outline of the polyline.
	 */
	private int lineWidth;

	/**
	 * X coordinates of the points that make up the shape of the polygon.
	 */
	private int[] xs;

	/**
	 * Y coordinates of the points that make up the shape of the polygon.
	 */
	private int[] ys;

	/**
	 * Creates a new shape instance.
	 */
	public PolyWidget(int type, ItemRange range, int objectId, int flags) {
		super(type, range, objectId, flags);
	}

	/**
	 * Reads in the shape information from the reading stream. All the numbers
	 * that make up the shape are read out of the reading stream.
	 * 
	 * @param in
	 *            reading stream
	 * @param x
	 *            horizontal offset added to every point
	 * @param y
	 *            vertical offset added to every point
	 */
	public final void readFields(DataReader in, int x, int y) {
		// Present fields are read in this order: line width (bit 4), color (bit 2), then point
		// count (bit 1). The points follow.
		int flags = this.flags;
		// Get the width of the pen that will be used to draw the
		// outline of the shape.
		this.lineWidth = ((flags & 4) != 0) ? in.readInt()
				: 0;

		// Get the color with which this line should be painted.
		this.color = ((flags & 2) != 0) ? in.readInt()
				: 0xff000000;

		// Compute the length of the shape of the polygon.
		int nPoints = ((flags & 1) != 0) ? in.readInt() : 0;

		// Allocate space for storing the polygons.
		if (this.xs == null || this.xs.length != nPoints) {
			// Arrays are allocated anew whenever the point count changes, so they always hold
			// exactly the points of this read.
			this.xs = new int[nPoints];
			this.ys = new int[nPoints];
		}

		// Compute the bounds of the array.
		int maxX = Integer.MIN_VALUE;
		int minX = Integer.MAX_VALUE;

		int maxY = Integer.MIN_VALUE;
		int minY = Integer.MAX_VALUE;

		// Read in all the points that make up this set of points.
		for (int i = nPoints; --i >= 0;) {
			// Read in one point for the shape.
			int tmpY = this.ys[i] = y + in.readInt();
			if (tmpY < minY)
				minY = tmpY;
			if (tmpY > maxY)
				maxY = tmpY;

			int tmpX = this.xs[i] = x + in.readInt();
			if (tmpX < minX)
				minX = tmpX;
			if (tmpX > maxX)
				maxX = tmpX;
		}

		// The bounds of the shape.
		this.x = minX;
		this.y = minY;

		// Bounds are inclusive: points at x 2 and x 5 give a width of 4.
		this.width = maxX - minX + 1;
		this.height = maxY - minY + 1;
	}

	/**
	 * Offsets all the points that make up the shape.
	 * 
	 * @param inputStream
	 *            reading stream
	 * @param offsetX
	 *            horizontal offset to move the points by
	 * @param offsetY
	 *            vertical offset to move the points by
	 */
	public final void translate(DataReader inputStream, int offsetX,
			int offsetY, boolean clipped, int userType, int userStyle,
			int panelWidth, int panelHeight) {
		// Offset all points that make up the shape.
		for (int n = xs.length; --n >= 0;) {
			// The points are shifted before the superclass updates its own position.
			xs[n] += offsetX;
			ys[n] += offsetY;
		}

		// Now call our superclass to handle things as well.
		super.translate(inputStream, offsetX, offsetY, clipped, userType,
				userStyle, panelWidth, panelHeight);
	}

	/**
	 * Moves the shape points back by the stored offset.
	 * 
	 * @param inputStream
	 *            reading stream
	 */
	public final void untranslate(DataReader inputStream, boolean clipped,
			int userType, int userStyle, int panelWidth, int panelHeight) {
		// Now offset all the points that make up the shape.
		for (int n = xs.length; --n >= 0;) {
			xs[n] -= this.offsetX;
			ys[n] -= this.offsetY;
		}

		// Now call our superclass to handle things as well.
		super.untranslate(inputStream, clipped, userType, userStyle, panelWidth,
				panelHeight);
	}

	/**
	 * Paints the contents of the widget.
	 * 
	 * @param ug
	 *            graphics context passed down for the paint operation
	 */
	public final void paint(AppBase ug) {
		// Type 4 is drawn as a polyline, other types are filled.
		if (type == 4) {
			ug.drawPoly(xs, ys, color);
		} else {
			ug.fillPoly(xs, ys, color);
		}

		// We need to paint our children.
		super.paint(ug);
	}
}
