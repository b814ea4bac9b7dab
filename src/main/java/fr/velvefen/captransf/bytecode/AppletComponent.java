package fr.velvefen.captransf.bytecode;

/**
 * Applet component: the AID and install method of each applet.
 */

public class AppletComponent extends ByteCursor {

	AppletComponent(byte[] data) {
		super(data, "");
	}

	/** Retrieve the applet count. */
	public int getCount() {
		return getUnsignedByte(0);
	}

	/** Retrieve the first applet. */
	public AppletRecord getFirstApplet() {
		return new AppletRecord(slice(1));
	}
}
