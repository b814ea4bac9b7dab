package fr.velvefen.captransf.bytecode;

import fr.velvefen.captransf.cap.AppletEntry;
import fr.velvefen.captransf.cap.CapFile;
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
			CapFile file = findLoadedByAid(p);
			if (file == null)
				throw new InvalidTypeException(decodeString("")
						+ HexBytes.toHexString(p) + decodeString("")
						+ decodeString(""));
			AppletEntry applet = file.getApplet();
			if (p.getMajorVersion() != applet.installLength
					|| p.getMinorVersion() > applet.installOffset)
				throw new InvalidTypeException(decodeString("")
						+ file.getAppletName());
			entries.add(file);
			p.next();
		}
	}

	public CapFile getExportFile(int i) {
		return (CapFile) entries.get(i);
	}

	/** Find a file by name, adding it from the loaded files if needed. */
	int indexOrAdd(String fileName) {
		for (int i = 0; i < entries.size(); ++i)
			if (fileName.equals(((CapFile) entries.get(i)).getAppletName()))
				return i;
		CapFile file = findLoadedByName(fileName);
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
			CapFile file = CapFile.open(path);
			loaded.add(file);
		} catch (Exception e) {
			throw new InvalidTypeException(decodeString("") + path
					+ decodeString("") + e.toString());
		}
	}

	/** Keep the list of files loaded this way. */
	private static Vector loaded = new Vector();

	/** Retrieve a file that has been loaded by its header. */
	public static CapFile findLoadedByAid(PackageInfo p) {
		for (Enumeration i = loaded.elements(); i.hasMoreElements();) {
			CapFile file = (CapFile) i.nextElement();
			if (HexBytes.matches(p, file.getApplet().aid))
				return file;
		}
		return null;
	}

	/** Retrieve a file that has been loaded by its header and counts. */
	public static CapFile findLoadedByPackage(PackageInfo p) {
		for (Enumeration i = loaded.elements(); i.hasMoreElements();) {
			CapFile file = (CapFile) i.nextElement();
			AppletEntry applet = file.getApplet();
			if (HexBytes.matches(p, applet.aid)
					&& p.getMajorVersion() == applet.installLength
					&& p.getMinorVersion() == applet.installOffset)
				return file;
		}
		return null;
	}

	/** Retrieve a file that has been loaded by its name. */
	public static CapFile findLoadedByName(String fileName) {
		for (Enumeration i = loaded.elements(); i.hasMoreElements();) {
			CapFile file = (CapFile) i.nextElement();
			if (fileName.equals(file.getAppletName()))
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
