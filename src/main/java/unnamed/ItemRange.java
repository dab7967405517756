package unnamed;

/**
 * Describes a range of items held by a layout object.
 */
public final class ItemRange {

	/**
	 * The layout object that holds the items.
	 */
	public final IntStreamReader layout;

	/**
	 * Index of the item with which the operations are associated with.
	 */
	public final int start;

	/**
	 * Index of the first item managed by this component.
	 */
	private final int offset;

	/**
	 * The number of items managed by this component.
	 */
	public final int count;

	/**
	 * The number of further items that follow the counted ones.
	 */
	private final int gap;

	/**
	 * The stride of this range, 7 unless given.
	 */
	public final int stride;

	/**
	 * Constructs a range with the given start index.
	 * 
	 * @param layout
	 *            layout object for this range
	 * @param start
	 *            index of start item
	 */
	public ItemRange(IntStreamReader layout, int start) {
		// A range with only a start index is empty: no items, no gap, stride 7.
		this(layout, start,
		/* offset: */0,
		/* count: */0,
		/* gap: */0,
		/* stride: */7);
	}

	/**
	 * Constructs a range with all details specified.
	 * 
	 * @param layout
	 *            layout object that holds the items
	 * @param start
	 *            index of the first item node in this range
	 * @param offset
	 *            index of the first item element managed by this range
	 * @param count
	 *            number of items managed by this range
	 * @param gap
	 *            number of further items after the counted ones
	 * @param stride
	 *            stride of this range
	 */
	public ItemRange(IntStreamReader layout, int start, int offset, int count,
			int gap, int stride) {
		this.layout = layout;
		this.start = start;
		this.offset = offset;
		this.count = count;
		this.gap = gap;
		this.stride = stride;
	}

	/**
	 * Constructs a range that holds the values of the given range object, but
	 * uses the given layout object.
	 * 
	 * @param layout
	 *            the new layout object for the range
	 * @param from
	 *            the range to copy attributes from, may be null
	 * @return the copy, or null if 'from' is null
	 */
	public static ItemRange copyOf(IntStreamReader layout, ItemRange from) {
		if (from != null)
			return new ItemRange(layout, from.start, from.offset, from.count,
					from.gap, from.stride);
		return null;
	}

	/**
	 * Requests the layout object for the i-th item managed by this range.
	 * 
	 * @param i
	 *            the index of the item within this range
	 * @return the layout object for the i-th item
	 */
	public final DataElement itemAt(int i) {
		// i counts from offset and is not limited to count; for example offset 3 and i 2 give
		// layout element 5.
		return layout.elementAt(offset + i);
	}

	/**
	 * Passes the reading stream to each counted item in our range.
	 * 
	 * @param in
	 *            reading stream
	 */
	public final void readItems(DataReader in) {
		// Example: offset 3 and count 4 read elements 3 to 6; gap items are not read.
		int n = offset + count;
		for (int i = offset; i < n; i++)
			layout.elementAt(i).readFrom(in);
	}

	/**
	 * Resets each item in our range, including the gap items that follow the
	 * counted ones.
	 * 
	 * @param in
	 *            reading stream
	 */
	public final void clearItemsAndGap(DataReader in) {
		// Compute the end index including the gap.
		int n = offset + count + gap;
		// Example: offset 3, count 4 and gap 2 reset elements 3 to 8.
		for (int i = offset; i < n; i++) {
			// Get the info item for this entry.
			DataElement item = layout.elementAt(i);
			item.clear(in);
		}
	}
}
