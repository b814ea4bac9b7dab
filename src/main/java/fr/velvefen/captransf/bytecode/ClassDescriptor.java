package fr.velvefen.captransf.bytecode;

/**
 * A class_descriptor_info: token, flags, class, interfaces, fields and
 * methods.
 */

public class ClassDescriptor extends ByteCursor {

	ClassDescriptor(ByteCursor data) {
		super(data);
	}

	/** Retrieve the access flags. */
	public int getAccessFlags() {
		return getUnsignedByte(1);
	}

	/** Retrieve the class reference. */
	public int getThisClassRef() {
		return getUnsignedShort(2);
	}

	/** Retrieve the field count. */
	public int getFieldCount() {
		return getUnsignedShort(5);
	}

	/** Retrieve the method count. */
	public int getMethodCount() {
		return getUnsignedShort(7);
	}

	private int fieldStart() {
		return 9 + 2 * getUnsignedByte(4);
	}

	/** Retrieve the i-th field. */
	public FieldDescriptor getField(int i) {
		return new FieldDescriptor(slice(fieldStart() + 7 * i));
	}

	/** Retrieve the i-th method. */
	public MethodDescriptor getMethod(int i) {
		return new MethodDescriptor(slice(fieldStart() + 7 * getFieldCount() + 12 * i));
	}

	/** Move to the next class. */
	public void next() {
		advance(fieldStart() + 7 * getFieldCount() + 12 * getMethodCount());
	}
}
