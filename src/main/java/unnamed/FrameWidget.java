package unnamed;

/**
 * This object represents a filled rectangle that can clip its children.
 */
public final class FrameWidget extends Widget {
	/**
	 * Foreground color of the rectangle.
	 */
	private int color;

	/**
	 * Background color of the rectangle.
	 */
	private int backgroundColor;

	/**
	 * Flag that specifies whether to clip our children against the rectangle.
	 */
	private boolean clipped;

	/**
	 * Constructs a rectangle widget (type 2) in the given range.
	 */
	public FrameWidget(ItemRange range, int objid, int flags) {
		super(2, range, objid, flags);
	}

	/**
	 * Reads the flags, colors, size and location of the rectangle.
	 * 
	 * @param in
	 *            reading stream
	 * @param offsetX
	 *            horizontal offset added to the location
	 * @param offsetY
	 *            vertical offset added to the location
	 */
	public final void readFields(DataReader in, int offsetX, int offsetY) {
		// Fields are read in flag order from 0x40 down to 1, so the stream must hold them in that
		// order. A cleared bit consumes nothing and leaves the default.
		int flags = this.flags;

		// Whether to clip the children.
		this.clipped = ((flags & 0x40) != 0) ? in.readBoolean()
				: false;

		// Compute the background color.
		this.backgroundColor = ((flags & 0x20) != 0) ? in
				.readInt() : 0xffffffff;

		// Compute the foreground color.
		this.color = ((flags & 0x10) != 0) ? in.readInt()
				: 0xff000000;

		// Compute the size and location of the rectangle.
		this.height = ((flags & 8) != 0) ? in.readInt() : 0;
		this.width = ((flags & 4) != 0) ? in.readInt() : 0;
		this.y = offsetY + (((flags & 2) != 0) ? in.readInt() : 0);
		// The offsets are always applied, even when the stream has no location.
		this.x = offsetX + (((flags & 1) != 0) ? in.readInt() : 0);
	}

	/**
	 * Returns whether the children are clipped against the rectangle.
	 */
	public final boolean isClipped() {
		// Return the cached value.
		return clipped;
	}

	/**
	 * Paints the contents of the widget.
	 * 
	 * @param ug
	 *            graphics context passed down for the paint operation
	 */
	public final void paint(AppBase ug) {
		int width = this.width;
		int height = this.height;

		// If the rectangle is empty, don't paint it.
		if (width > 0 && height > 0) {
			int x = getX();
			int y = getY();

			ug.fillRect(x, y, width, height, color, backgroundColor);

			// If we are clipped, clip all our children to our bounds.
			if (clipped) {
				// The previous clip is restored after the children, so widgets painted later are
				// not cut to this frame.
				Object clip = AppBase.saveClip(ug);
				ug.setClip(x, y, width, height);

				// If we have children, paint them now.
				super.paint(ug);

				AppBase.restoreClip(ug, clip);
				return;
			}
		}

		// Paint all our children if we haven't already done so.
		if (!clipped) {
			// An unclipped frame paints its children even when it is empty. A clipped frame with
			// zero width or height paints nothing, children included.
			super.paint(ug);
		}
	}
}
