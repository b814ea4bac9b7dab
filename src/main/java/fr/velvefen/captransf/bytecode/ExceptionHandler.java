package fr.velvefen.captransf.bytecode;

/**
 * An exception_handler_info: start, stop bit and active length, handler and
 * catch type.
 */

public class ExceptionHandler extends ByteCursor {

	ExceptionHandler(ByteCursor data) {
		super(data);
	}

	public int getStart() {
		return getUnsignedShort(0);
	}

	/** Retrieve the end: start plus active length. */
	public int getEnd() {
		return getStart() + (getUnsignedShort(2) & 0x7FFF);
	}

	public int getHandlerOffset() {
		return getUnsignedShort(4);
	}

	/** Retrieve the catch type index. */
	public int getCatchTypeIndex() {
		return getUnsignedShort(6);
	}

	/** Update start, end and handler, keeping the stop bit. */
	public void setRange(int start, int end, int handler) {
		setShort(0, start);
		setShort(2, (getUnsignedShort(2) & 0x8000) | (end - start));
		setShort(4, handler);
	}
}
