package fr.velvefen.captransf.bytecode;

/**
 * A method_info of the Method component: a two-byte method header, or a
 * four-byte extended one when bit 3 of its first nibble is set, then the code.
 * 
 * This is just an extension of ByteCursor with appropriate operations for
 * accessing its fields.
 */

public class MethodRecord extends ByteCursor {
	MethodRecord(ByteCursor data) {
		super(data);
	}

	public int getHighNibble0() {
		return (getUnsignedByte(0) >> 4);
	}

	public int getLowNibble0() {
		return (getUnsignedByte(0) & 0xf);
	}

	public int getHighNibble1() {
		return (getUnsignedByte(1) >> 4);
	}

	public int getLowNibble1() {
		return (getUnsignedByte(1) & 0xf);
	}

	public ByteCursor getStackMap() {
		return slice(2);
	}

	public int getSize1() {
		return getUnsignedByte(1);
	}

	public int getSize2() {
		return getUnsignedByte(2);
	}

	public int getSize3() {
		return getUnsignedByte(3);
	}

	public ByteCursor getAltStackMap() {
		return slice(4);
	}

	/** Retrieve the first value, from the short or the extended header. */
	public int getOffset() {
		return ((getHighNibble0() & 8) == 0)
       	          ? getLowNibble0()
       	          : getSize1();
	}

	/** Retrieve the second value, from the short or the extended header. */
	public int getAltOffset() {
		return ((getHighNibble0() & 8) == 0)
       	          ? getHighNibble1()
       	          : getSize2();
	}

	/** Retrieve the sum of the second and third values. */
	public int getTotalSize() {
		return ((getHighNibble0() & 8) == 0)
		          ? getHighNibble1() + getLowNibble1()
		            : getSize2() + getSize3();
	}

	/** Retrieve the data following the header. */
	public ByteCursor getPayload() {
		return ((getHighNibble0() & 8) == 0)
		      ? getStackMap()
		        : getAltStackMap();
	}
}
