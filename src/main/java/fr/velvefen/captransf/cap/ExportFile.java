/*
 * Loads an export file: open wraps the file in a buffered DataInputStream kept on the instance and
 * calls read, which checks the header magic and versions, builds the constant pool from tagged
 * entries, then reads the package index and the classes. Pool entries and ClassInfo objects pull
 * their own fields through getInput from the same stream, so each read must run in file order.
 * After loading, getThisPackage and getPackageName resolve names by index into the pool.
 */
package fr.velvefen.captransf.cap;

import fr.velvefen.captransf.bytecode.ByteCursor;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * This class represents an export file in memory and provides functionalities to
 * read this file.
 * 
 */

public class ExportFile {

	boolean checked = false;
	boolean loaded = false;
	String filePath;
	
	private DataOutputStream output;
	private DataInputStream input;

	public static final byte CONSTANT_PACKAGE = 13;
	public static final byte CONSTANT_CLASSREF = 7;
	public static final byte CONSTANT_INTEGER = 3;
	public static final byte CONSTANT_UTF8 = 1;

	public static final short ACC_PUBLIC = 1;
	public static final short ACC_PROTECTED = 4;
	public static final short ACC_STATIC = 8;
	public static final short ACC_FINAL = 16;
	public static final short ACC_INTERFACE = 512;
	public static final short ACC_ABSTRACT = 1024;
	public static final short ACC_STRICT = 2048;

	public static final short ACC_VISIBLE = 1;

	public int magic;
	public short minorVersion;
	public short majorVersion;
	Vector constantPool;
	int thisPackageIndex;
	public Vector classes;

	void read() throws IOException, ExportFileException {
		// A nonzero PoolEntry.parseCount skips the header check: count keeps the raw first int,
		// the pool loop reads at most one tag into first, and the class loop reads at most one
		// class.
		int tmpCount0 = PoolEntry.parseCount;

		/* Header component. */
		magic = input.readInt();
		int count = magic;
		if (tmpCount0 == 0) {
			if (magic != 0xFACADE) {
				String errorMessage = unscramble("")
						+ Integer.toHexString((magic >> 24) & 0xFF) + " "
						+ Integer.toHexString((magic >> 16) & 0xFF) + " "
						+ Integer.toHexString((magic >> 8) & 0xFF) + " "
						+ Integer.toHexString(magic & 0xFF) + " ";

				throw new ExportFileException(errorMessage);
			}
			minorVersion = (short) input.readUnsignedByte();
			majorVersion = (short) input.readUnsignedByte();
			count = input.readUnsignedShort();
		}

		/* Constant Pool. */
		constantPool = new Vector(count);
		int first = 0;
		int i;
		for (i = 0; i < count; ++i) {
			byte tag = (byte) input.readUnsignedByte();
			if (tmpCount0 != 0) {
				first = tag;
				break;
			}

			PoolEntry comp;
			switch (tag) {

			case CONSTANT_UTF8:
				constantPool.addElement(comp = new Utf8Entry(this));
				break;
			case CONSTANT_INTEGER:
				constantPool.addElement(comp = new IntEntry(this));
				break;
			case CONSTANT_CLASSREF:
				constantPool.addElement(comp = new ClassrefEntry(this));
				break;
			case CONSTANT_PACKAGE:
				constantPool.addElement(comp = new PackageEntry(this));
				break;
			default:
				throw new ExportFileException(unscramble("") + tag);
			}
			// Each entry's read consumes the bytes right after its tag; an unknown tag has already
			// thrown with its value in the message.
			comp.read();
		}

		/* An interrupted pool loop leaves its index as the bound of the class loop. */
		int last = i;
		// Only a completed pool loop is followed by the package index and the class count byte.
		if (i >= count) {
			/* Applet index. */
			thisPackageIndex = input.readUnsignedShort();
			/* Class component. */
			last = input.readUnsignedByte();
			classes = new Vector(last);
		}
		// Example: with 2 classes and no skip, first is 0 and last is 2, so ClassInfo objects are
		// read for j = 0 and 1.
		for (int j = first; j < last; ++j) {
			ClassInfo ci;
			classes.addElement(ci = new ClassInfo(this));
			ci.read();
			if (tmpCount0 != 0)
				break;
		}
		// parseCount advances only when ByteCursor.counter is nonzero, which changes how the next
		// call to read parses its input.
		if (ByteCursor.counter != 0)
			PoolEntry.parseCount = tmpCount0 + 1;
	}

	public PackageEntry getThisPackage() {
		return (PackageEntry) constantPool.elementAt(thisPackageIndex);
	}

	public String getPackageName() {
		PackageEntry e = getThisPackage();
		// Throws ClassCastException if the package's name index does not point to a Utf8Entry.
		Utf8Entry u = (Utf8Entry) constantPool.elementAt(e.nameIndex);
		return u.getString();
	}

	public static ExportFile open(File file) throws ExportFileException, IOException {
		FileInputStream f = new FileInputStream(file);
		ExportFile cap = new ExportFile();
		try {
			cap.input = new DataInputStream(new BufferedInputStream(f));
			cap.read();
		} finally {
			f.close();
		}

		cap.filePath = file.toString();

		return cap;
	}

	static DataInputStream getInput(ExportFile cap) {
		return cap.input;
	}

	private static String unscramble(String str) {
		int pwdLength;
		char[] buffer;
		buffer = str.toCharArray();
		pwdLength = buffer.length;
		boolean test = pwdLength != 1;
		int counter = 0;
		for (;;) {
			if (test) {
				if (!(counter < pwdLength))
					break;
			} else {
				buffer[counter] = (char) (buffer[counter] ^ switch (counter % 5) {
				case 0 -> 'a';
				case 1 -> 7;
				case 2 -> 'r';
				case 3 -> 24;
				default -> '>';
				});

				counter++;
				test = pwdLength != 0;
				continue;
			}
			test = false;
			continue;
		}
		return new String(buffer);
	}
}
