package fr.velvefen.captransf.bytecode;

/**
 * A 4-byte entry of the ConstantPool component: a tag and three bytes of
 * reference.
 */

public class ConstantPoolEntry extends ByteCursor {

	ConstantPoolEntry(ByteCursor data) {
		super(data);
	}

	/** Retrieve the tag. */
	public int getTag() {
		return getUnsignedByte(0);
	}

	/** Whether a static reference names another package. */
	public boolean isExternal() {
		return (getUnsignedByte(1) & 0x80) != 0;
	}

	/** Retrieve the offset of an internal static reference. */
	public int getStaticOffset() {
		return getUnsignedShort(2);
	}

	/** Update the offset of an internal static reference. */
	public void setStaticOffset(int offset) {
		setShort(2, offset);
	}

	/** Retrieve the class reference. */
	public int getClassRef() {
		return getUnsignedShort(1);
	}
}
