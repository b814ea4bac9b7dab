package fr.velvefen.captransf.cap;

import java.io.IOException;

public class Utf8Entry extends PoolEntry {

	/** String constant. */
	String text;
	private final ExportFile file;

	/** Create a new, uninitialized <code>Utf8Entry</code>. */
	public Utf8Entry(ExportFile file) {
		super(file);
		this.file = file;
	}

	/**
	 * Read <code>Utf8Entry</code>-specific fields from the export file.
	 * 
	 * @exception IOException
	 *                if there is an I/O error while reading the file.
	 */
	void read() throws IOException {
		text = ExportFile.getInput(file).readUTF();
	}

	public String getString() {
		return text;
	}

	public String toString() {
		return unscramble("") + text + "";
	}

	public boolean equals(Object obj) {
		if (obj != null && obj instanceof Utf8Entry)
			return text.equals(((Utf8Entry) obj).text);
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
				case 0 -> '\t';
				case 1 -> 'U';
				case 2 -> '*';
				case 3 -> 18;
				default -> 'k';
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
