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
	public int getClassOffset() {
		return getUnsignedShort(0);
	}

	/** Retrieve the static method count. */
	public int getStaticMethodCount() {
		return getUnsignedByte(3);
	}

	public int getStaticMethodOffset(int i) {
		return getUnsignedShort(4 + 2 * getUnsignedByte(2) + 2 * i);
	}

	public void setStaticMethodOffset(int i, int offset) {
		setShort(4 + 2 * getUnsignedByte(2) + 2 * i, offset);
	}

	/** Move to the next class. */
	public void next() {
		advance(4 + 2 * (getUnsignedByte(2) + getStaticMethodCount()));
	}
}
