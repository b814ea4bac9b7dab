package fr.velvefen.captransf.bytecode;

/**
 * Header component: magic, CAP file version, flags and the package_info.
 */

public class HeaderComponent extends ByteCursor {

	HeaderComponent(byte[] data) {
		super(data, "");
	}

	/** Retrieve the package_info: minor, major, AID length and AID. */
	public PackageInfo getPackageInfo() {
		return new PackageInfo(slice(7));
	}
}
