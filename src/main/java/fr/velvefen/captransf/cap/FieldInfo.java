package fr.velvefen.captransf.cap;

import java.io.IOException;

public class FieldInfo {

	public short flags;
	
	public int tokenIndex;

	int nameIndex;
	int descriptorIndex;

	private final ClassInfo classInfo;

	/** Creates a new, uninitialized <code>FieldInfo</code>. */
	public FieldInfo(ClassInfo ci) {
		classInfo = ci;
	}

	void read() throws IOException {
		flags = (short) CapFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedByte();
		tokenIndex = CapFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedShort();
		nameIndex = CapFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedShort();
		descriptorIndex = CapFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedShort();
	}

	public String getName() {
		Utf8Entry e = (Utf8Entry) ClassInfo.getFile(classInfo).components
				.elementAt(nameIndex);
		return e.getString();
	}

	public String getDescriptor() {
		Utf8Entry e = (Utf8Entry) ClassInfo.getFile(classInfo).components
				.elementAt(descriptorIndex);
		return e.getString();
	}

}
