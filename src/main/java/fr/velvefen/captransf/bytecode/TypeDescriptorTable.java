package fr.velvefen.captransf.bytecode;

/**
 * The type_descriptor_info of the Descriptor component: the constant pool
 * types, preceded by their count, which can be grown by a number of extra
 * slots, then the type descriptors.
 */

public class TypeDescriptorTable extends ByteCursor {

	TypeDescriptorTable(ByteCursor view) {
		super(view);
	}

	/** Get the total name count. */
	public int getCount() {
		return getUnsignedShort(0);
	}

	/** Get the index of a name. */
	public int getEntry(int index) {
		return getUnsignedShort(2 + index * 2);
	}

	/** Retrieve a cursor at an offset. */
	public ByteCursor getDescriptorAt(int i) {
		return slice(i);
	}

	/** Set the total count. */
	public void setCount(int count) {
		setShort(0, count);
	}

	/** Update the i-th entry. */
	public void setEntry(int i, int entry) {
		setShort(2 + i * 2, entry);
	}

	/** Add extra slots to the table. */
	public void grow() {

		// rebuild the entire area
		buffer.ensureCapacity(2 * extraSlots);
		int length = getCount(); // the range of string indices
		int endPos = buffer.size - (offset + 2 + length * 2);
		// end pos contains the length of the remaining region
		buffer.size += 2 * extraSlots;
		int newLength = length + extraSlots;
		System.arraycopy(buffer.data, offset + 2 + length * 2, buffer.data, offset
				+ 2 + newLength * 2, endPos);
		// move up the entire area falling after the string index table
		for (int i = length; i < newLength; ++i)
			setEntry(i, 0xFFFF);
		setCount(newLength); // update the new count
	}


	public int extraSlots = 0;

	/** Shift an offset past the extra slots. */
	public int adjustOffset(int index) {
			return index + 2 * extraSlots;
	}
}
