/*
 * Holds a four-byte integer constant from the export file's constant pool. read() takes it from
 * the shared input stream, and it is exposed both as an int and as its decimal string.
 */
package fr.velvefen.captransf.cap;

import java.io.IOException;

public class IntEntry extends PoolEntry {

	/** Integer constant. */
	int value;

	private final ExportFile file;

	/** Create a new, uninitialized <code>IntEntry</code>. */
	public IntEntry(ExportFile file) {
		super(file);
		this.file = file;
	}

	public int getValue() {
		return value;
	}

	public String getString() {
		return Integer.toString(value);
	}

	public String toString() {
		return unscramble("") + getValue() + "";
	}

	/**
	 * Read <code>IntEntry</code>-specific fields from the export file.
	 * 
	 * @exception IOException
	 *                if there is an I/O error while reading the file.
	 */
	void read() throws IOException {
		// readInt takes four bytes big-endian, so the bytes 00 00 01 00 give 256.
		value = ExportFile.getInput(file).readInt();
	}

	public boolean equals(Object obj) {
		// Equality rests on the value alone, not on the owning file.
		if (obj != null && obj instanceof IntEntry)
			return value == ((IntEntry) obj).value;
		return false;
	}

	/**
	 * Uses the same per-index XOR scheme as the other entries, with its own five keys.
	 */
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
				buffer[counter] = (char) (buffer[counter]
						^ switch (counter % 5) {
						case 0 -> ']';
						case 1 -> 'x';
						case 2 -> 22;
						case 3 -> '6';
						default -> 3;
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
