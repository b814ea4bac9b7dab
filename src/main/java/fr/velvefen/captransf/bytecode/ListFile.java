package fr.velvefen.captransf.bytecode;

/**
 * Class component, whose classes are found by their offset.
 */

public class ListFile extends ByteCursor {

	ListFile(byte[] data) {
		super(data, "");
	}

	/** Retrieve the class at an offset. */
	public ElementFile getSlotAt(int offset) {
		return new ElementFile(slice(offset));
	}
}
