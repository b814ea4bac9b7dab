package fr.velvefen.captransf.bytecode;

/**
 * A class_info of the Class component: flags, superclass, sizes and the
 * public and package virtual method tables.
 */

public class ClassRecord extends ByteCursor {

	ClassRecord(ByteCursor data) {
		super(data);
	}

	/** Retrieve the flags nibble. */
	public int getCode() {
		return getUnsignedByte(0) >> 4;
	}

	/** Retrieve the superclass reference. */
	public int getNext() {
		return getUnsignedShort(1);
	}

	/** Retrieve the public method table count. */
	public int getTypeE() {
		return getUnsignedByte(7);
	}

	public int getOffsetAt(int i) {
		return getUnsignedShort(10 + 2 * i);
	}

	public void setOffsetAt(int i, int offset) {
		setShort(10 + 2 * i, offset);
	}

	/** Retrieve the package method table count. */
	public int getTypeG() {
		return getUnsignedByte(9);
	}

	public int getOffsetFor(int i) {
		return getUnsignedShort(10 + 2 * getTypeE() + 2 * i);
	}

	public void setOffsetFor(int i, int offset) {
		setShort(10 + 2 * getTypeE() + 2 * i, offset);
	}
}
