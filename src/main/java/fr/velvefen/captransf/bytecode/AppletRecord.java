package fr.velvefen.captransf.bytecode;

/**
 * An applet of the Applet component: AID length, AID, install method offset.
 */

public class AppletRecord extends ByteCursor {

	AppletRecord(ByteCursor data) {
		super(data);
	}

	/** Retrieve the install method offset. */
	public int getCheck() {
		return getUnsignedShort(1 + getUnsignedByte(0));
	}

	/** Update the install method offset. */
	public void setLimit(int value) {
		setShort(1 + getUnsignedByte(0), value);
	}

	/** Move to the next applet. */
	public void reset() {
		advance(3 + getUnsignedByte(0));
	}
}
