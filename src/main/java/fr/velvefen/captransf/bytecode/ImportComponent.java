package fr.velvefen.captransf.bytecode;

import fr.velvefen.captransf.cap.ExportFile;
import fr.velvefen.captransf.cap.PackageEntry;
import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Import component: the imported packages, resolved against the export files
 * loaded from disk.
 * 
 * This is just an extension of ByteCursor with the appropriate methods
 * for accessing.
 * 
 */

public class ImportComponent extends ByteCursor {

	ImportComponent(byte[] data) {
		super(data, decodeString(""));
	}

	/** Retrieve the entry count. */
	public int count() {
		return getUnsignedByte(0);
	}

	/** Retrieve the first header. */
	public PackageInfo getFirstPackage() {
		return new PackageInfo(slice(1));
	}

	private Vector entries;

	/** Resolve every header against the loaded files. */
	public void resolve() {
		int howMany = count();
		entries = new Vector(howMany);
		PackageInfo p = getFirstPackage();
		for (int i = 0; i < howMany; ++i) {
			ExportFile file = findLoadedByAid(p);
			if (file == null)
				throw new InvalidTypeException(decodeString("")
						+ HexBytes.toHexString(p) + decodeString("")
						+ decodeString(""));
			PackageEntry thisPackage = file.getThisPackage();
			if (p.getMajorVersion() != thisPackage.majorVersion
					|| p.getMinorVersion() > thisPackage.minorVersion)
				throw new InvalidTypeException(decodeString("")
						+ file.getPackageName());
			entries.add(file);
			p.next();
		}
	}

	public ExportFile getExportFile(int i) {
		return (ExportFile) entries.get(i);
	}

	/** Find a file by name, adding it from the loaded files if needed. */
	int indexOrAdd(String fileName) {
		for (int i = 0; i < entries.size(); ++i)
			if (fileName.equals(((ExportFile) entries.get(i)).getPackageName()))
				return i;
		ExportFile file = findLoadedByName(fileName);
		if (file == null)
			throw new InvalidTypeException(decodeString("") + fileName);
		entries.add(file);
		return entries.size() - 1;
	}

	/** Load the files found under this path, descending into directories. */
	public static void loadExportFiles(File path) {
		if (path.isDirectory()) // descend in this directory
		{
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; ++i) {
				File entry = files[i];
				if (entry.isDirectory())
					loadExportFiles(entry); // descend
				else if (entry.getName().endsWith(decodeString("")))
					loadExportFiles(entry);

			}
			return;
		}
		try {
			ExportFile file = ExportFile.open(path);
			loaded.add(file);
		} catch (Exception e) {
			throw new InvalidTypeException(decodeString("") + path
					+ decodeString("") + e.toString());
		}
	}

	/** Keep the list of files loaded this way. */
	private static Vector loaded = new Vector();

	/** Retrieve a file that has been loaded by its header. */
	public static ExportFile findLoadedByAid(PackageInfo p) {
		for (Enumeration i = loaded.elements(); i.hasMoreElements();) {
			ExportFile file = (ExportFile) i.nextElement();
			if (HexBytes.matches(p, file.getThisPackage().aid))
				return file;
		}
		return null;
	}

	/** Retrieve a file that has been loaded by its header and counts. */
	public static ExportFile findLoadedByPackage(PackageInfo p) {
		for (Enumeration i = loaded.elements(); i.hasMoreElements();) {
			ExportFile file = (ExportFile) i.nextElement();
			PackageEntry thisPackage = file.getThisPackage();
			if (HexBytes.matches(p, thisPackage.aid)
					&& p.getMajorVersion() == thisPackage.majorVersion
					&& p.getMinorVersion() == thisPackage.minorVersion)
				return file;
		}
		return null;
	}

	/** Retrieve a file that has been loaded by its name. */
	public static ExportFile findLoadedByName(String fileName) {
		for (Enumeration i = loaded.elements(); i.hasMoreElements();) {
			ExportFile file = (ExportFile) i.nextElement();
			if (fileName.equals(file.getPackageName()))
				return file;
		}
		return null;
	}


	private static String decodeString(String encoded) {
		char[] buf = encoded.toCharArray();
		int i = 0;
		while (i < buf.length) {
			switch (i % 5) {
			case 0:
				buf[i] = (char) (buf[i] ^ 14);
				break;
			case 1:
				buf[i] = (char) (buf[i] ^ 98);
				break;
			case 2:
				buf[i] = (char) (buf[i] ^ 122);
				break;
			case 3:
				buf[i] = (char) (buf[i] ^ 48);
				break;
			default:
				buf[i] = (char) (buf[i] ^ 98);
				break;
			}
			i++;
		}
		return new String(buf);
	}
}
