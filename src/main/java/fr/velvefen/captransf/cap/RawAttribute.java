package fr.velvefen.captransf.cap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class RawAttribute extends AttributeInfo {
	
	/** Data. */
	byte[] data;

	private final ExportFile file;

	/** Creates a new, uninitialized <code>RawAttribute</code>. */
	public RawAttribute(ExportFile cf) {
		super(cf);
		file = cf;
	}

	/**
	 * Read <code>RawAttribute</code>-specific fields from the export file.
	 * 
	 * @exception IOException
	 *                if there is an I/O error while reading the file.
	 */
	void read() throws IOException {
		data = readData(ExportFile.getInput(file), length);
	}

	private static byte[] readData(DataInputStream in, int length)
			throws IOException {
		if (length < 0)
			throw new IOException("Invalid attribute length: " + length);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n < 0)
				throw new EOFException();
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
}
