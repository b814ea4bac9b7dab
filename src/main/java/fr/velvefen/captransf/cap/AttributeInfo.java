package fr.velvefen.captransf.cap;

import java.io.IOException;

public class AttributeInfo {

	/** Index in the constant pool. */
	int nameIndex;

	/** Value. */
	int length;
	
	private final ExportFile file;

	/** Creates a new, uninitialized <code>AttributeInfo</code>. */
	public AttributeInfo(ExportFile cf) {
		file = cf;
	}

	/**
	 * Read <code>AttributeInfo</code> fields from the export file.
	 * 
	 * @exception IOException
	 *                if there is an I/O error while reading the file.
	 */
	void read() throws IOException {
		nameIndex = ExportFile.getInput(file).readUnsignedShort();
		length = ExportFile.getInput(file).readInt();
	}
}
