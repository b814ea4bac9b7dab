package fr.velvefen.captransf.bytecode;

/**
 * Descriptor component: the classes, then the type table.
 */

public class DescriptorComponent extends ByteCursor {

	DescriptorComponent(byte[] data) {
		super(data, "");
	}

	/** Retrieve the class count. */
	public int getCount() {
		return getUnsignedByte(0);
	}

	/** Retrieve the first class. */
	public ClassDescriptor getFirstClass() {
		return new ClassDescriptor(slice(1));
	}

	/** Retrieve the type table that follows the classes. */
	public TypeDescriptorTable getTypes() {
		ClassDescriptor classes = getFirstClass();
		for (int i = getCount(); i > 0; --i)
			classes.next();
		return new TypeDescriptorTable(classes);
	}
}
