package fr.velvefen.captransf.bytecode;

/**
 * A field_descriptor_info: token, flags, field reference and type.
 */

public class FieldDescriptor extends ByteCursor {

	FieldDescriptor(ByteCursor data) {
		super(data);
	}

	/** Retrieve the type. */
	public int getType() {
		return getUnsignedShort(5);
	}

	/** Update the type. */
	public void setType(int type) {
		setShort(5, type);
	}
}
