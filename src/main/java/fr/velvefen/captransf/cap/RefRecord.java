package fr.velvefen.captransf.cap;

import java.io.IOException;

public class RefRecord extends CapRecord {
	
	/** Index in the constant pool. */
	int refIndex;

	private final CapFile file2;

	/** Creates a new, uninitialized <code>RefRecord</code>. */
	public RefRecord(CapFile cf) {
		super(cf);
		file2 = cf;
	}

	/**
	 * Read <code>RefRecord</code>-specific fields from the CAP file.
	 * 
	 * @exception IOException
	 *                if there is an I/O error while reading the file.
	 */
	void read2() throws IOException {
		refIndex = CapFile.getInput(file2).readUnsignedShort();
	}

	/**
	 * Returns the integer value of the record.
	 */
	public int getValue() {
		IntEntry e = (IntEntry) file2.components.elementAt(refIndex);
		return e.getValue();
	}

}
