package fr.velvefen.captransf.cap;

import java.io.IOException;

/**
 * Class that represents entries in the constant pool.
 * 
 */

public abstract class PoolEntry {

	private final ExportFile file;
	public static int parseCount;

	/** Create a new, uninitialized <code>PoolEntry</code>. */
	public PoolEntry(ExportFile cf) {
		file = cf;
	}

	abstract void read() throws IOException;

	/**
	 * Returns the string value of the entry.
	 * 
	 * @return a <code>String</code>
	 */
	public abstract String getString();

}
