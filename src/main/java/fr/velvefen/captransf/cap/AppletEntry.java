package fr.velvefen.captransf.cap;

import java.io.IOException;

public class AppletEntry extends PoolEntry {

	public short flags;
	int nameIndex;
	public short installOffset;
	public short installLength;
	public short aidLength;
	public byte[] aid;
	private final CapFile file6;

	/** Create a new, uninitialized <code>AppletEntry</code>. */
	public AppletEntry(CapFile file) {
		super(file);
		file6 = file;
	}

	/**
	 * Read <code>AppletEntry</code>-specific fields from the CAP file.
	 * 
	 * @exception IOException
	 *                if there is an I/O error while reading the file.
	 */
	void read3() throws IOException {
		flags = (short) CapFile.getInput(file6).readUnsignedByte();
		nameIndex = CapFile.getInput(file6).readUnsignedShort();
		installOffset = (short) CapFile.getInput(file6).readUnsignedByte();
		installLength = (short) CapFile.getInput(file6).readUnsignedByte();
		aidLength = (short) CapFile.getInput(file6).readUnsignedByte();
		aid = new byte[aidLength];
		CapFile.getInput(file6).read(aid);
	}

	public String getString() {
		return ((PoolEntry) file6.components.elementAt(nameIndex)).getString()
				+ unscramble("") + installOffset + ""
				+ installLength + unscramble("") + new String(aid);
	}

	public String toString() {
		return unscramble("") + flags + " " + installOffset + " "
				+ installLength + " " + aidLength + " " + new String(aid) + "";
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
