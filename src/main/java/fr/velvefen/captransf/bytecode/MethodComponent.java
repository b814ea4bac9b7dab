package fr.velvefen.captransf.bytecode;

/**
 * Method component: a table of 8-byte exception handlers followed by the
 * methods.
 * 
 * This is just an extension of ByteCursor with the appropriate methods
 * for accessing.
 * 
 */

public class MethodComponent extends ByteCursor {

	public MethodComponent(byte[] data) {
		super(data, decodeString(""));
	}

	/** Retrieve the total count. */
	public int getHandlerCount() {
		return getUnsignedByte(0);
	}

	/** Retrieve the i-th range record. */
	public ExceptionHandler getHandler(int i) {
		return new ExceptionHandler(slice(1 + i * 8));
	}

	/** Retrieve the beginning of the record area. */
	public ByteCursor remainder() {
		return slice(1 + getHandlerCount() * 8);
	}

	/** Retrieve the code record at an offset. */
	public MethodRecord getMethod(int i) {
		return new MethodRecord(slice(i));
	}

	/** Retrieve a cursor at an offset. */
	public ByteCursor sliceAt(int i) {
		return  slice(i);
	}

	private static String decodeString(String encoded) {
		char[] buf = encoded.toCharArray();
		int i = 0;
		while (i < buf.length) {
			switch (i % 5) {
			case 0:
				buf[i] = (char) (buf[i] ^ 51);
				break;
			case 1:
				buf[i] = (char) (buf[i] ^ 9);
				break;
			case 2:
				buf[i] = (char) (buf[i] ^ 91);
				break;
			case 3:
				buf[i] = (char) (buf[i] ^ 25);
				break;
			default:
				buf[i] = (char) (buf[i] ^ 72);
				break;
			}
			i++;
		}
		return new String(buf);
	}
}
