package fr.velvefen.captransf.cap;

import java.io.IOException;

public class NameRefEntry extends PoolEntry {

	/** Index of the referenced entry in the constant pool. */
	int stringIndex;
	
	private final CapFile file4;

	/** Create a new, uninitialized <code>NameRefEntry</code>. */
	public NameRefEntry(CapFile file) {
		super(file);
		file4 = file;
	}

	/**
	 * Read <code>NameRefEntry</code>-specific fields from the CAP file.
	 * 
	 * @exception IOException
	 *                if there is an I/O error while reading the file.
	 */
	void read3() throws IOException {
		stringIndex = CapFile.getInput(file4).readUnsignedShort();
	}

	public String getString() {
		PoolEntry e = (PoolEntry) file4.components.elementAt(stringIndex);
		return e.getString();
	}

	public String toString() {
		return unscramble("") + stringIndex + "";
	}

	public boolean equals(Object obj) {
		if (obj != null && obj instanceof NameRefEntry)
			return stringIndex == ((NameRefEntry) obj).stringIndex;
		return false;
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
				case 0 -> 28;
				case 1 -> 30;
				case 2 -> 11;
				case 3 -> 15;
				default -> '`';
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
