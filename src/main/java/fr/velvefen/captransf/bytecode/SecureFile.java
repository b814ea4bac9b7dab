package fr.velvefen.captransf.bytecode;

/**
 * Descriptor component: the classes, then the type table.
 */

public class SecureFile extends ByteCursor {

	SecureFile(byte[] data) {
		super(data, "");
	}

	/** Retrieve the class count. */
	public int getCount() {
		return getUnsignedByte(0);
	}

	/** Retrieve the first class. */
	public DirectoryFile getBody() {
		return new DirectoryFile(slice(1));
	}

	/** Retrieve the type table that follows the classes. */
	public Names getSecureView() {
		DirectoryFile classes = getBody();
		for (int i = getCount(); i > 0; --i)
			classes.truncate();
		return new Names(classes);
	}
}
