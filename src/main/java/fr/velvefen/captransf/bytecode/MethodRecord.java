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

	public int getFlags() {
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

	public ByteCursor getCodeAfterHeader() {
		return slice(2);
	}

	public int getExtendedMaxStack() {
		return getUnsignedByte(1);
	}

	public int getExtendedNargs() {
		return getUnsignedByte(2);
	}

	public int getExtendedMaxLocals() {
		return getUnsignedByte(3);
	}

	public ByteCursor getCodeAfterExtendedHeader() {
		return slice(4);
	}

	/** Retrieve the first value, from the short or the extended header. */
	public int getMaxStack() {
		return ((getFlags() & 8) == 0)
       	          ? getLowNibble0()
       	          : getExtendedMaxStack();
	}

	/** Retrieve the second value, from the short or the extended header. */
	public int getNargs() {
		return ((getFlags() & 8) == 0)
       	          ? getHighNibble1()
       	          : getExtendedNargs();
	}

	/** Retrieve the sum of the second and third values. */
	public int getLocalCount() {
		return ((getFlags() & 8) == 0)
		          ? getHighNibble1() + getLowNibble1()
		            : getExtendedNargs() + getExtendedMaxLocals();
	}

	/** Retrieve the data following the header. */
	public ByteCursor getCode() {
		return ((getFlags() & 8) == 0)
		      ? getCodeAfterHeader()
		        : getCodeAfterExtendedHeader();
	}
}
