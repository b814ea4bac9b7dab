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
	public int getFlags() {
		return getUnsignedByte(0) >> 4;
	}

	/** Retrieve the superclass reference. */
	public int getSuperClassRef() {
		return getUnsignedShort(1);
	}

	/** Retrieve the public method table count. */
	public int getPublicMethodTableCount() {
		return getUnsignedByte(7);
	}

	public int getPublicMethod(int i) {
		return getUnsignedShort(10 + 2 * i);
	}

	public void setPublicMethod(int i, int offset) {
		setShort(10 + 2 * i, offset);
	}

	/** Retrieve the package method table count. */
	public int getPackageMethodTableCount() {
		return getUnsignedByte(9);
	}

	public int getPackageMethod(int i) {
		return getUnsignedShort(10 + 2 * getPublicMethodTableCount() + 2 * i);
	}

	public void setPackageMethod(int i, int offset) {
		setShort(10 + 2 * getPublicMethodTableCount() + 2 * i, offset);
	}
}
