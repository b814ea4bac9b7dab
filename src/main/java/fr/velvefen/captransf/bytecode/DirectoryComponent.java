package fr.velvefen.captransf.bytecode;

/**
 * Directory component: the size of each component, the static field sizes,
 * the import and applet counts and the custom components.
 */

public class DirectoryComponent extends ByteCursor {

	DirectoryComponent(byte[] data) {
		super(data, "");
	}

	/** Number of component sizes: 12 from CAP format 2.2 on, 11 before. */
	private int sizeCount() {
		ByteCursor header = JarRewriter.header;
		return (header.getUnsignedByte(5) << 8 | header.getUnsignedByte(4)) >= 0x0202 ? 12 : 11;
	}

	/** Set the size of the component with the given tag. */
	public void setComponentSize(int tag, int size) {
		setShort(2 * (tag - 1), size);
	}

	/** Add a custom component to the directory. */
	public void addCustomComponent(int tag, int size, byte[] aid) {
		int customCount = 2 * sizeCount() + 6 + 2;
		setUnsignedByte(customCount, getUnsignedByte(customCount) + 1);
		buffer.putByte(tag);
		buffer.putShort(size);
		buffer.putByte(aid.length);
		buffer.putBytes(aid);
	}
}
