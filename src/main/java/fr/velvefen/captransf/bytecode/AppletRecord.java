package fr.velvefen.captransf.bytecode;

/**
 * An applet of the Applet component: AID length, AID, install method offset.
 */

public class AppletRecord extends ByteCursor {

	AppletRecord(ByteCursor data) {
		super(data);
	}

	/** Retrieve the install method offset. */
	public int getInstallMethodOffset() {
		return getUnsignedShort(1 + getUnsignedByte(0));
	}

	/** Update the install method offset. */
	public void setInstallMethodOffset(int value) {
		setShort(1 + getUnsignedByte(0), value);
	}

	/** Move to the next applet. */
	public void next() {
		advance(3 + getUnsignedByte(0));
	}
}
