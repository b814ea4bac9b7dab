package fr.velvefen.captransf.bytecode;

/**
 * ConstantPool component: a count followed by 4-byte entries.
 */

public class ConstantPoolComponent extends ByteCursor {

	ConstantPoolComponent(byte[] data) {
		super(data, "");
	}

	/** Retrieve the entry count. */
	public int getCount() {
		return getUnsignedShort(0);
	}

	/** Retrieve the i-th entry. */
	public ConstantPoolEntry getConstant(int i) {
		return new ConstantPoolEntry(slice(2 + i * 4));
	}
}
