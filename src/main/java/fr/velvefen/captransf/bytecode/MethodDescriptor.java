package fr.velvefen.captransf.bytecode;

/**
 * A method_descriptor_info of the Descriptor component: token, flags, method
 * offset, type offset, bytecode count and exception handler count and index.
 */

public class MethodDescriptor extends ByteCursor {

	MethodDescriptor(ByteCursor data) {
		super(data);
	}

	/** Retrieve the tag. */
	public int getTag() {
		return getUnsignedByte(0);
	}

	/** Retrieve the kind tag. */
	public int getKind() {
		return getUnsignedByte(1);
	}

	/** Retrieve the name index. */
	public int getNameIndex() {
		return getUnsignedShort(2);
	}

	/** Adjust the name index. */
	public void setNameIndex(int index) {
		setShort(2, index);
	}

	/** Retrieve the descriptor index. */
	public int getDescriptorIndex() {
		return getUnsignedShort(4);
	}

	/** Adjust the descriptor index. */
	public void setDescriptorIndex(int index) {
		setShort(4, index);
	}

	/** Retrieve the attribute count. */
	public int getAttributeCount() {
		return getUnsignedShort(6);
	}

	/** Adjust the attribute count. */
	public void setAttributeCount(int count) {
		setShort(6, count);
	}

	/** Retrieve the bitmask. */
	public int getFlags() {
		return getUnsignedShort(8);
	}

	/** Retrieve the total length. */
	public int getLength() {
		return getUnsignedShort(10);
	}
}
