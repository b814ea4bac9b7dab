package fr.velvefen.captransf.bytecode;

/**
 * A class_export_info: class offset, static field and method counts and
 * offsets.
 */

public class ClassExportRecord extends ByteCursor {

	ClassExportRecord(ByteCursor data) {
		super(data);
	}

	/** Retrieve the class offset. */
	public int getCount() {
		return getUnsignedShort(0);
	}

	/** Retrieve the static method count. */
	public int getTrailer() {
		return getUnsignedByte(3);
	}

	public int getSlotAt(int i) {
		return getUnsignedShort(4 + 2 * getUnsignedByte(2) + 2 * i);
	}

	public void setSlotAt(int i, int offset) {
		setShort(4 + 2 * getUnsignedByte(2) + 2 * i, offset);
	}

	/** Move to the next class. */
	public void reset() {
		advance(4 + 2 * (getUnsignedByte(2) + getTrailer()));
	}
}
