package fr.velvefen.captransf.cap;

import java.io.IOException;

public class ConstantValueAttribute extends AttributeInfo {
	
	/** Index in the constant pool. */
	int constantValueIndex;

	private final ExportFile file;

	/** Creates a new, uninitialized <code>ConstantValueAttribute</code>. */
	public ConstantValueAttribute(ExportFile cf) {
		super(cf);
		file = cf;
	}

	/**
	 * Read <code>ConstantValueAttribute</code>-specific fields from the export file.
	 * 
	 * @exception IOException
	 *                if there is an I/O error while reading the file.
	 */
	void read() throws IOException {
		constantValueIndex = ExportFile.getInput(file).readUnsignedShort();
	}

	/**
	 * Returns the integer value of the record.
	 */
	public int getValue() {
		IntEntry e = (IntEntry) file.constantPool.elementAt(constantValueIndex);
		return e.getValue();
	}

}
