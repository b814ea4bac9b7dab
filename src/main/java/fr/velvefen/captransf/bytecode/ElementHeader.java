package fr.velvefen.captransf.bytecode;

/**
 * A record with two counts and a length-prefixed block of bytes.
 * 
 * ElementHeader is just an extension of ByteCursor with appropriate operations
 * for accessing its fields.
 */

public class ElementHeader extends ByteCursor implements Sized {
	ElementHeader(ByteCursor data) {
		super(data);
	}

	public int getFirstCount() {
		return getUnsignedByte(0);
	}

	public int getSecondCount() {
		return getUnsignedByte(1);
	}

	public int getSize() {
		return getUnsignedByte(2);
	}

	/** Get the block of bytes contained in this record. */
	public ByteCursor getSource() {
		return slice(3);
	}

	public int getFrameLength() {
		return 3 + getSize();
	}

	/** Move past this record. */
	public void skipFrame() {
		advance(getFrameLength());
	}
}
