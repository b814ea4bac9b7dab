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
	public int getMode() {
		return getUnsignedByte(1);
	}

	/** Retrieve the class reference. */
	public int getLimit() {
		return getUnsignedShort(2);
	}

	/** Retrieve the field count. */
	public int getExtra() {
		return getUnsignedShort(5);
	}

	/** Retrieve the method count. */
	public int getTotal() {
		return getUnsignedShort(7);
	}

	private int fieldStart() {
		return 9 + 2 * getUnsignedByte(4);
	}

	/** Retrieve the i-th field. */
	public FieldDescriptor getItem(int i) {
		return new FieldDescriptor(slice(fieldStart() + 7 * i));
	}

	/** Retrieve the i-th method. */
	public MethodDescriptor getSubItem(int i) {
		return new MethodDescriptor(slice(fieldStart() + 7 * getExtra() + 12 * i));
	}

	/** Move to the next class. */
	public void truncate() {
		advance(fieldStart() + 7 * getExtra() + 12 * getTotal());
	}
}
