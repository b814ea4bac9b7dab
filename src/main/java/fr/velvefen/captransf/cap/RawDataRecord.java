package fr.velvefen.captransf.cap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class RawDataRecord extends CapRecord {
	
	/** Data. */
	byte[] data;

	private final CapFile file3;

	/** Creates a new, uninitialized <code>RawDataRecord</code>. */
	public RawDataRecord(CapFile cf) {
		super(cf);
		file3 = cf;
	}

	/**
	 * Read <code>RawDataRecord</code>-specific fields from the CAP file.
	 * 
	 * @exception IOException
	 *                if there is an I/O error while reading the file.
	 */
	void read2() throws IOException {
		data = readData(CapFile.getInput(file3), value);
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
