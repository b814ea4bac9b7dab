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
 * This class represents a CAP file in memory and provides functionalities to
 * read this file.
 * 
 */

public class CapFile {

	boolean checked = false;
	boolean loaded = false;
	String filePath;
	
	private DataOutputStream output;
	private DataInputStream input;

	public static final byte TAG_13 = 13;
	public static final byte TAG_7 = 7;
	public static final byte TAG_3 = 3;
	public static final byte TAG_1 = 1;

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
	Vector components;
	int appletIndex;
	public Vector classes;

	void read() throws IOException, CapException {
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

				throw new CapException(errorMessage);
			}
			minorVersion = (short) input.readUnsignedByte();
			majorVersion = (short) input.readUnsignedByte();
			count = input.readUnsignedShort();
		}

		/* Constant Pool. */
		components = new Vector(count);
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

			case TAG_1:
				components.addElement(comp = new Utf8Entry(this));
				break;
			case TAG_3:
				components.addElement(comp = new IntEntry(this));
				break;
			case TAG_7:
				components.addElement(comp = new NameRefEntry(this));
				break;
			case TAG_13:
				components.addElement(comp = new AppletEntry(this));
				break;
			default:
				throw new CapException(unscramble("") + tag);
			}
			comp.read3();
		}

		/* An interrupted pool loop leaves its index as the bound of the class loop. */
		int last = i;
		if (i >= count) {
			/* Applet index. */
			appletIndex = input.readUnsignedShort();
			/* Class component. */
			last = input.readUnsignedByte();
			classes = new Vector(last);
		}
		for (int j = first; j < last; ++j) {
			ClassInfo ci;
			classes.addElement(ci = new ClassInfo(this));
			ci.read();
			if (tmpCount0 != 0)
				break;
		}
		if (ByteCursor.counter != 0)
			PoolEntry.parseCount = tmpCount0 + 1;
	}

	public AppletEntry getApplet() {
		return (AppletEntry) components.elementAt(appletIndex);
	}

	public String getAppletName() {
		AppletEntry e = getApplet();
		Utf8Entry u = (Utf8Entry) components.elementAt(e.nameIndex);
		return u.getString();
	}

	public static CapFile open(File file) throws CapException, IOException {
		FileInputStream f = new FileInputStream(file);
		CapFile cap = new CapFile();
		try {
			cap.input = new DataInputStream(new BufferedInputStream(f));
			cap.read();
		} finally {
			f.close();
		}

		cap.filePath = file.toString();

		return cap;
	}

	static DataInputStream getInput(CapFile cap) {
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
