package fr.velvefen.captransf.bytecode;

/**
 * Applet component: the AID and install method of each applet.
 */

public class RootFile extends ByteCursor {

	RootFile(byte[] data) {
		super(data, "");
	}

	/** Retrieve the applet count. */
	public int getVersion() {
		return getUnsignedByte(0);
	}

	/** Retrieve the first applet. */
	public RootRecord getHeader() {
		return new RootRecord(slice(1));
	}
}
