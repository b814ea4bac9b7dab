/*
 * Package constant of an export file: read takes flags, name index, minor and major versions, the
 * AID length and then that many AID bytes from the owner's shared stream, in that order; getString
 * and toString render these fields, resolving the name through the owner's constant pool.
 */
package fr.velvefen.captransf.cap;

import java.io.IOException;

public class PackageEntry extends PoolEntry {

	public short flags;
	int nameIndex;
	public short minorVersion;
	public short majorVersion;
	public short aidLength;
	public byte[] aid;
	private final ExportFile file;

	/** Create a new, uninitialized <code>PackageEntry</code>. */
	public PackageEntry(ExportFile file) {
		super(file);
		this.file = file;
	}

	/**
	 * Read <code>PackageEntry</code>-specific fields from the export file.
	 * 
	 * @exception IOException
	 *                if there is an I/O error while reading the file.
	 */
	void read() throws IOException {
		flags = (short) ExportFile.getInput(file).readUnsignedByte();
		nameIndex = ExportFile.getInput(file).readUnsignedShort();
		minorVersion = (short) ExportFile.getInput(file).readUnsignedByte();
		majorVersion = (short) ExportFile.getInput(file).readUnsignedByte();
		aidLength = (short) ExportFile.getInput(file).readUnsignedByte();
		// The length is one unsigned byte, so the AID array holds 0 to 255 bytes.
		aid = new byte[aidLength];
		ExportFile.getInput(file).read(aid);
	}

	public String getString() {
		// The AID bytes are turned into text with the platform default charset.
		return ((PoolEntry) file.constantPool.elementAt(nameIndex)).getString()
				+ unscramble("") + minorVersion + ""
				+ majorVersion + unscramble("") + new String(aid);
	}

	public String toString() {
		return unscramble("") + flags + " " + minorVersion + " "
				+ majorVersion + " " + aidLength + " " + new String(aid) + "";
	}

	private static String unscramble(String str) {
		int pwdLength;
		char[] buffer;
		buffer = str.toCharArray();
		pwdLength = buffer.length;
		// The flag alternates a bounds check with one XOR step; a single-char input skips the
		// first check since index 0 is then in range.
		boolean test = pwdLength != 1;
		int counter = 0;
		for (;;) {
			if (test) {
				if (!(counter < pwdLength))
					break;
			} else {
				buffer[counter] = (char) (buffer[counter] ^ switch (counter % 5) {
				case 0 -> '{';
				case 1 -> ']';
				case 2 -> 28;
				case 3 -> 15;
				default -> 79;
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
