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
	public int getToken() {
		return getUnsignedByte(0);
	}

	/** Retrieve the kind tag. */
	public int getAccessFlags() {
		return getUnsignedByte(1);
	}

	/** Retrieve the name index. */
	public int getMethodOffset() {
		return getUnsignedShort(2);
	}

	/** Adjust the name index. */
	public void setMethodOffset(int index) {
		setShort(2, index);
	}

	/** Retrieve the descriptor index. */
	public int getTypeOffset() {
		return getUnsignedShort(4);
	}

	/** Adjust the descriptor index. */
	public void setTypeOffset(int index) {
		setShort(4, index);
	}

	/** Retrieve the attribute count. */
	public int getBytecodeCount() {
		return getUnsignedShort(6);
	}

	/** Adjust the attribute count. */
	public void setBytecodeCount(int count) {
		setShort(6, count);
	}

	/** Retrieve the bitmask. */
	public int getExceptionHandlerCount() {
		return getUnsignedShort(8);
	}

	/** Retrieve the total length. */
	public int getExceptionHandlerIndex() {
		return getUnsignedShort(10);
	}
}
