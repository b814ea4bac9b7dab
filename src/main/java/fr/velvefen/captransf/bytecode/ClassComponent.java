package fr.velvefen.captransf.bytecode;

/**
 * Class component, whose classes are found by their offset.
 */

public class ClassComponent extends ByteCursor {

	ClassComponent(byte[] data) {
		super(data, "");
	}

	/** Retrieve the class at an offset. */
	public ClassRecord getClassAt(int offset) {
		return new ClassRecord(slice(offset));
	}
}
