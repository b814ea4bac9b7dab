package fr.velvefen.captransf.bytecode;

/**
 * A package_info: minor version, major version, AID length and AID.
 * 
 * PackageInfo is just an extension of ByteCursor with appropriate operations
 * for accessing its fields.
 */

public class PackageInfo extends ByteCursor implements Sized {
	PackageInfo(ByteCursor data) {
		super(data);
	}

	public int getMinorVersion() {
		return getUnsignedByte(0);
	}

	public int getMajorVersion() {
		return getUnsignedByte(1);
	}

	public int getSize() {
		return getUnsignedByte(2);
	}

	/** Get the block of bytes contained in this record. */
	public ByteCursor getSource() {
		return slice(3);
	}

	public int getLength() {
		return 3 + getSize();
	}

	/** Move past this record. */
	public void next() {
		advance(getLength());
	}
}
