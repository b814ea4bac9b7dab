package fr.velvefen.captransf.cap;

import java.io.IOException;

public class CapRecord {

	/** Index in the constant pool. */
	int poolIndex;

	/** Value. */
	int value;
	
	private final CapFile file;

	/** Creates a new, uninitialized <code>CapRecord</code>. */
	public CapRecord(CapFile cf) {
		file = cf;
	}

	/**
	 * Read <code>CapRecord</code> fields from the CAP file.
	 * 
	 * @exception IOException
	 *                if there is an I/O error while reading the file.
	 */
	void read2() throws IOException {
		poolIndex = CapFile.getInput(file).readUnsignedShort();
		value = CapFile.getInput(file).readInt();
	}
}
