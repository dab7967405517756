/*
 * Holds one typed variable, either a scalar or a multi-dimensional array stored flat in row-major
 * order, and moves single values between it and a DataReader. The low three bits of typeFlags pick
 * the type: 0 int, 1 string, 2 boolean, 4 reference; the constructor throws on any other code. For
 * arrays, computeStrides turns the lengths into strides. computeIndex (or readIndex for a raw
 * stream) reads an index list and turns it into a flat offset, which readFrom and writeTo use to
 * reach one cell. resize reshapes the buffer and keeps the overlapping cells, and clear resets
 * contents and reports each dropped reference to the reader.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class DataElement {
	/**
	 * Boolean scalars hold one of these two shared objects rather than a Boolean, and writeTo
	 * tests them by identity against TRUE_VALUE.
	 */
	public static final Object FALSE_VALUE = DataReader.FALSE_VALUE;
	public static final Object TRUE_VALUE = DataReader.TRUE_VALUE;
	/**
	 * Null for a scalar. For an array, dimensions[1][0] is the length of the flat buffer, and
	 * dimensions[1][i] is the stride that computeIndex applies to index i-1.
	 */
	public int dimensions[][];
	public final String name;
	public final byte extraFlags;
	/**
	 * For a scalar this holds the string, the boolean sentinel or the reference; for an array it
	 * holds the flat buffer. A scalar int leaves it unused and keeps its value in intValue.
	 */
	public Object value;
	public int intValue;
	/**
	 * The constructor sets the high bit, which makes the byte negative, on an array with zero
	 * elements; clear tests for that bit.
	 */
	public byte typeFlags;
	
	public static DataElement create(String name, byte typeFlags1, byte typeFlags2, boolean isNested) {
		return DataElement.create(null, name, typeFlags1, typeFlags2, isNested);
	}

	/**
	 * isNested only chooses between this class and NestedElement; the dimension, name and flags
	 * are passed through unchanged.
	 */
	public static DataElement create(int dimension[], String name, byte typeFlags1, byte typeFlags2, boolean isNested) {
		if (!isNested)
			return new DataElement(dimension, name, typeFlags1, typeFlags2, false);
		else
			return new NestedElement(dimension, name, typeFlags1, typeFlags2);
	}

	/**
	 * The copy has the same lengths and flags but fresh default contents, and it is never nested,
	 * even when this element is.
	 */
	public DataElement copy() {
		DataElement elem = new DataElement( (null == dimensions) ? null : dimensions[0], name, typeFlags, extraFlags, false);
		return elem;
	}

	public DataElement(int dimension[], String name, byte typeFlags1, byte typeFlags2, boolean isNested) {
		
		if (null != dimension)
			dimensions = computeStrides(dimension);
		else
			dimensions = null;
		
		this.name = name;
		typeFlags = typeFlags1;
		extraFlags = typeFlags2;
		// Every scalar case below returns or throws, so only arrays reach the zero-length check at
		// the end, which reads dimensions.
		if (dimensions == null) {
			switch (7 & typeFlags) {
			case 4:
				value = null;
				return;

			// A scalar int keeps its value in intValue, which starts at 0.
			case 0:
				return;

			case 2:
				value = FALSE_VALUE;
				return;

			case 1:
				value = "";
				return;

			case 3:
			default:
				throw new RuntimeException();
			}
		} else if (isNested) {
			// A nested array gets one scalar NestedElement per flat cell, each with the same name
			// and flags.
			NestedElement[] nesteds = new NestedElement[dimensions[1][0]];
			value = nesteds;
			for (int i=nesteds.length; --i>=0; )
				nesteds[i] = new NestedElement(null, name, typeFlags, typeFlags2);
		} else {
			switch (7 & typeFlags) {
			case 4:
				value = new ObjectRef[dimensions[1][0]];
				break;

			case 0:
				value = new int[dimensions[1][0]];
				break;

			case 2:
				value = new boolean[dimensions[1][0]];
				break;

			case 1:
				// String cells start as "" rather than null, which matches the scalar default.
				String[] data = new String[dimensions[1][0]];
				value = data;
				for (int i=data.length; --i>=0; )
					data[i] = "";
				break;

			case 3:
			default:
				throw new RuntimeException();
			}
		}
		// the high bit marks an array created without elements
		if (0 == dimensions[1][0])
			typeFlags |= 0xffffff80;
	}

	public final boolean isArray() {
		if (dimensions != null)
			return true;
		else
			return false;
	}

	public final int[] getLengths() {
		return dimensions[0];
	}

	public final int getType() {
		return typeFlags & 7;
	}

	public boolean isNested() {
		return false;
	}

	public final String getStringValue() {
		return (String) value;
	}

	/**
	 * A scalar int is boxed again on each call; every other kind returns value itself.
	 */
	public final Object getValue() {
		Object obj = null;
		if (null != dimensions || 0 != (typeFlags & 7)) {
			obj = value;
		} else {
			obj = new Integer(intValue);
		}
		return obj;
	}

	/**
	 * For a scalar int the argument must be an Integer, or the cast throws.
	 */
	public final void setValue(Object obj) {
		if (null != dimensions || 0 != (typeFlags & 7)) {
			value = obj;
		} else {
			intValue = ((Integer) obj).intValue();
		}
	}

	/**
	 * For an array, the cell's position is read from the reader through computeIndex even when
	 * writing, so the index list has to come before the value.
	 */
	public final void writeTo(DataReader reader) {
		if (dimensions == null) {
			switch (7 & typeFlags) {
			case 1:
				reader.writeString((String) value);
				break;

			case 0:
				reader.writeInt(intValue);
				break;

			case 2:
				reader.writeBoolean(value == TRUE_VALUE);
				break;

			case 4:
				reader.writeRef((ObjectRef) value);
				break;
			}
			return;
		}
		int index = computeIndex(reader);
		writeElement(reader, index);
	}

	public final void readFrom(DataReader reader) {
		if (dimensions == null) {
			switch (7 & typeFlags) {
			case 1:
				value = reader.readString();
				break;

			case 0:
				intValue = reader.readInt();
				break;

			case 2:
				value = reader.readBoolean() ? TRUE_VALUE : FALSE_VALUE;
				break;

			case 4:
				value = reader.readRef();
				break;
			}
			return;
		}
		int index = computeIndex(reader);
		readElement(reader, index);
	}

	private void writeElement(DataReader reader, int index) {
		switch (7 & typeFlags) {
		case 4:
			reader.writeRef(((ObjectRef[]) value)[index]);
			break;

		case 0:
			reader.writeInt(((int[]) value)[index]);
			break;

		case 2:
			reader.writeBoolean(((boolean[]) value)[index]);
			break;

		case 1:
			reader.writeString(((String[]) value)[index]);
			break;
		
		case 3:
			break;
		}
	}

	private void readElement(DataReader reader, int index) {
		switch (7 & typeFlags) {
		case 0:
			((int[]) value)[index] = reader.readInt();
			break;

		case 2:
			((boolean[]) value)[index] = reader.readBoolean();
			break;

		case 4:
			((ObjectRef[]) value)[index] = reader.readRef();
			break;

		case 1:
			((String[]) value)[index] = reader.readString();
			break;
		
		case 3:
			break;
		}
	}

	/**
	 * Reads a count that must equal the rank, then one index per dimension. Only the leading
	 * indices are range-checked; the last one is added after the loop with stride 1. Example: with
	 * lengths {3,4} the strides are {12,4}, so indices (2,1) give 2*4 + 1 = 9.
	 */
	public final int computeIndex(DataReader reader) {
		int jx = reader.readInt();
		if (jx != dimensions[0].length)
			throw new RuntimeException();
		int index = 0;
		for (int i = 1; i < jx; i++) {
			int ix = reader.readInt();
			if (ix < 0 || ix >= dimensions[0][i-1])
				throw new ArrayIndexOutOfBoundsException(ix);
			index += ix * dimensions[1][i];
		}
		index += reader.readInt();
		return index;
	}

	public final int readIndex(DataInputStream din) throws IOException {
		int jx = IntStreamReader.readInt(din);
		if (jx != dimensions[0].length)
			throw new RuntimeException();
		int index = 0;
		for (int i = 1; i < jx; i++) {
			int ix = IntStreamReader.readInt(din);
			if (ix < 0 || ix >= dimensions[0][i-1])
				throw new ArrayIndexOutOfBoundsException(ix);
			index += ix * dimensions[1][i];
		}
		index += IntStreamReader.readInt(din);
		return index;
	}

	/**
	 * For a scalar, the value returns to its type's default. For an array, the cells are reset in
	 * place, except for an array created empty, which is resized.
	 */
	public final void clear(DataReader reader) {
		if (dimensions == null) {
			switch (7 & typeFlags) {
			case 0:
				intValue = 0;
				break;

			case 1:
				value = "";
				break;

			case 2:
				value = FALSE_VALUE;
				break;

			case 4:
				// A held reference is reported to the reader once before it is dropped.
				if (value != null)
					reader.releaseRef();
				value = null;
				break;
			}
			return;
		}
		if (isNested()) {
			DataElement[] nesteds = (DataElement[]) value;
			for (int i=nesteds.length; --i>=0; )
				nesteds[i].clear(reader);
		} else if (0 != (-128 & typeFlags)) {
			resize(new int[dimensions[0].length]);
		} else {
			switch (7 & typeFlags) {
			case 0:
				Object wrapper = value;
				int data[] = (int[]) wrapper;
				for (int i=data.length; --i>=0; )
					data[i] = 0;
				break;

			case 2:
				Object wrapper_ = value;
				boolean data_[] = (boolean[]) wrapper_;
				for (int i=data_.length; --i>=0; )
					data_[i] = false;
				break;

			case 1:
				Object wrapper__ = value;
				String data__[] = (String[]) wrapper__;
				for (int i=data__.length; --i>=0; )
					data__[i] = "";
				break;

			case 4:
				Object wrapper___ = value;
				ObjectRef data___[] = (ObjectRef[]) wrapper___;
				for (int i=data___.length; --i>=0; ) {
					if (data___[i] != null)
						reader.releaseRef();
					data___[i] = null;
				}
				break;
			}
		}
	}

	/**
	 * Replaces the buffer with one of the new shape, copies the cells whose indices lie inside
	 * both the old and the new shape, and fills the rest with defaults. The rank is taken from the
	 * argument, while the copy reads the old lengths at the same positions.
	 */
	public final void resize(int dimensions[]) {
		if (isNested())
			throw new RuntimeException();
		int dim1 = dimensions.length;
		int dims2[][] = computeStrides(dimensions);
		int dim1_ = dim1 - 1;
		Object wrapper = value;
		int oldBufferSize = 0;
		int sizeDiff = dims2[1][0];
		Object buffer = null;
		switch (7 & typeFlags) {
		case 4:
			ObjectRef data[] = (ObjectRef[]) value;
			oldBufferSize = data.length;
			buffer = new ObjectRef[sizeDiff];
			break;

		case 0:
			int data_[] = (int[]) value;
			oldBufferSize = data_.length;
			buffer = new int[sizeDiff];
			break;

		case 2:
			boolean data__[] = (boolean[]) value;
			oldBufferSize = data__.length;
			buffer = new boolean[sizeDiff];
			break;

		case 1:
			String data___[] = (String[]) value;
			oldBufferSize = data___.length;
			buffer = new String[sizeDiff];
			// Strings are prefilled with "" only when there is no old data; otherwise the copy
			// loop writes "" into the padding cells.
			if (0 == oldBufferSize) {
				for (int i = 0; i < sizeDiff; i++)
					((String[]) buffer)[i] = "";
			}
			break;
		}
		if (0 != oldBufferSize) {
			int length[] = new int[dim1];
			int outerInc[] = new int[dim1];
			int innerInc[] = new int[dim1];
			// For each dimension, length is the overlap, outerInc is the number of destination
			// cells to skip past the overlap, and innerInc is the number of source cells to skip;
			// both are scaled by the stride of the next dimension.
			length[dim1_] = Math.min(dimensions[dim1_], this.dimensions[0][dim1_]);
			outerInc[dim1_] = Math.max(0, dims2[0][dim1_] - length[dim1_]);
			innerInc[dim1_] = Math.max(0, this.dimensions[0][dim1_] - length[dim1_]);
			for (int i = dim1_; i-- > 0;) {
				length[i] = Math.min(dims2[0][i], this.dimensions[0][i]);
				outerInc[i] = dims2[1][i + 1] * Math.max(0, dims2[0][i] - length[i]);
				innerInc[i] = this.dimensions[1][i + 1] * Math.max(0, this.dimensions[0][i] - length[i]);
			}

			// copy the overlapping region row by row, padding new cells
			int indexPos[] = new int[dim1];
			int iD = 0;
			// Example: old {2,3} resized to new {3,2}. Row 0 copies source 0..1 to destination
			// 0..1, then skips one source cell. Row 1 copies source 3..4 to destination 2..3. When
			// the outer index carries, destination cells 4..5 are left as padding and iD reaches
			// 6, which ends the loop.
			for (int iS = 0; iD < sizeDiff;) {
				int elemsInRow = length[dim1_];
				System.arraycopy(wrapper, iS, buffer, iD,elemsInRow);
				iD += elemsInRow;
				iS += elemsInRow;
				int i = dim1_;
				do {
					if (1 == (7 & typeFlags))
						for (int i_ = outerInc[i]; i_-- > 0;)
							((String[]) buffer)[iD++] = "";
					else
						iD += outerInc[i];
					iS += innerInc[i];
					indexPos[i] = 0;
					if (--i >= 0)
						indexPos[i]++;
				}
				while (i >= 0 && indexPos[i] >= length[i]);
			}
		}
		value = buffer;
		this.dimensions = dims2;
	}

	// row 0 holds the lengths, row 1 the products of the lengths from each dimension on
	private static final int[][] computeStrides(int dimensions[]) {
		// Example: lengths {3,4} give rows {3,4} and {12,4}.
		int dims2[][] = new int[2][dimensions.length];
		int dim1 = dimensions.length;
		for (int i = dim1; i-- > 0;)
			dims2[0][i] = dimensions[i];
		int product = dimensions[dimensions.length - 1];
		dims2[1][dimensions.length - 1] = product;
		for (int i = dimensions.length - 1; i-- > 0;) {
			product *= dimensions[i];
			dims2[1][i] = product;
		}
		return dims2;
	}
}
