package fr.velvefen.captransf.bytecode;

import fr.velvefen.captransf.cap.CapFile;

/**
 * Export component: the static methods of each exported class.
 */

public class BindingFile extends ByteCursor {

	/** The loaded export file of this package. */
	public CapFile applet;

	BindingFile(byte[] data) {
		super(data, "");
	}

	/** Find the export file of this package among the loaded ones. */
	public void open() {
		applet = FileOps.findLoadedByDescriptor(JarRewriter.primarySection.getSource());
	}

	/** Retrieve the class count. */
	public int getCount() {
		return getUnsignedByte(0);
	}

	/** Retrieve the first class. */
	public SlotFile getBody() {
		return new SlotFile(slice(1));
	}
}
