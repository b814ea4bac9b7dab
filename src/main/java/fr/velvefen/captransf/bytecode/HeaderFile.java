package fr.velvefen.captransf.bytecode;

/**
 * Header component: magic, CAP file version, flags and the package_info.
 */

public class HeaderFile extends ByteCursor {

	HeaderFile(byte[] data) {
		super(data, "");
	}

	/** Retrieve the package_info: minor, major, AID length and AID. */
	public ElementHeader getSource() {
		return new ElementHeader(slice(7));
	}
}
