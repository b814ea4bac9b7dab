package fr.velvefen.captransf.bytecode;

/**
 * ConstantPool component: a count followed by 4-byte entries.
 */

public class CounterFile extends ByteCursor {

	CounterFile(byte[] data) {
		super(data, "");
	}

	/** Retrieve the entry count. */
	public int init() {
		return getUnsignedShort(0);
	}

	/** Retrieve the i-th entry. */
	public CounterRecord getConstant(int i) {
		return new CounterRecord(slice(2 + i * 4));
	}
}
