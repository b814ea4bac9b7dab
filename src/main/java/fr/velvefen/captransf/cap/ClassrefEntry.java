package fr.velvefen.captransf.cap;

import java.io.IOException;

public class ClassrefEntry extends PoolEntry {

	/** Index of the referenced entry in the constant pool. */
	int nameIndex;
	
	private final ExportFile file;

	/** Create a new, uninitialized <code>ClassrefEntry</code>. */
	public ClassrefEntry(ExportFile file) {
		super(file);
		this.file = file;
	}

	/**
	 * Read <code>ClassrefEntry</code>-specific fields from the export file.
	 * 
	 * @exception IOException
	 *                if there is an I/O error while reading the file.
	 */
	void read() throws IOException {
		nameIndex = ExportFile.getInput(file).readUnsignedShort();
	}

	public String getString() {
		PoolEntry e = (PoolEntry) file.constantPool.elementAt(nameIndex);
		return e.getString();
	}

	public String toString() {
		return unscramble("") + nameIndex + "";
	}

	public boolean equals(Object obj) {
		if (obj != null && obj instanceof ClassrefEntry)
			return nameIndex == ((ClassrefEntry) obj).nameIndex;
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
