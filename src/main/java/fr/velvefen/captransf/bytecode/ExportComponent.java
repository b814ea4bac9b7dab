package fr.velvefen.captransf.bytecode;

import fr.velvefen.captransf.cap.ExportFile;

/**
 * Export component: the static methods of each exported class.
 */

public class ExportComponent extends ByteCursor {

	/** The loaded export file of this package. */
	public ExportFile exportFile;

	ExportComponent(byte[] data) {
		super(data, "");
	}

	/** Find the export file of this package among the loaded ones. */
	public void findExportFile() {
		exportFile = ImportComponent.findLoadedByPackage(JarRewriter.header.getPackageInfo());
	}

	/** Retrieve the class count. */
	public int getCount() {
		return getUnsignedByte(0);
	}

	/** Retrieve the first class. */
	public ClassExportRecord getFirstClass() {
		return new ClassExportRecord(slice(1));
	}
}
