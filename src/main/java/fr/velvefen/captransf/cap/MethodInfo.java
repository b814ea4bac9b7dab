/*
 * Reads one method record of a class: a one-byte token, two-byte access flags, and two-byte name
 * and descriptor pool indices. That is seven bytes in all, with no attribute list after them.
 */
package fr.velvefen.captransf.cap;

import java.io.IOException;

public class MethodInfo {

	public short token;
	
	public int accessFlags;

	int nameIndex;
	int descriptorIndex;

	private final ClassInfo classInfo;

	/** Creates a new, uninitialized <code>MethodInfo</code>. */
	public MethodInfo(ClassInfo ci) {
		classInfo = ci;
	}

	void read() throws IOException {
		token = (short) ExportFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedByte();
		accessFlags = ExportFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedShort();
		nameIndex = ExportFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedShort();
		descriptorIndex = ExportFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedShort();
	}

	public String getName() {
		// The cast requires the name index to point at a Utf8Entry; any other entry kind throws
		// ClassCastException.
		Utf8Entry e = (Utf8Entry) ClassInfo.getFile(classInfo).constantPool
				.elementAt(nameIndex);
		return e.getString();
	}

	public String getDescriptor() {
		Utf8Entry e = (Utf8Entry) ClassInfo.getFile(classInfo).constantPool
				.elementAt(descriptorIndex);
		return e.getString();
	}

}
