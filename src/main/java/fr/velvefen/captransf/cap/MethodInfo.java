package fr.velvefen.captransf.cap;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class MethodInfo{

	public short flags;

	public int accessIndex;

	/** Index in the constant pool. */
	int nameIndex;

	/** Index in the constant pool. */
	int descriptorIndex;

	Vector attributes;

	private final ClassInfo classInfo;

	/** Creates a new, uninitialized <code>MethodInfo</code>. */
	public MethodInfo(ClassInfo ci) {
		classInfo = ci;
	}

	void read() throws IOException {
		int i;
		int tmpCount0 = PoolEntry.parseCount;
		flags = (short) CapFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedByte();
		accessIndex = CapFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedShort();
		nameIndex = CapFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedShort();
		descriptorIndex = CapFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedShort();

		/* Attributes. */
		int count = CapFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedShort();
		attributes = new Vector(count);
		for (i = 0; i < count; ++i) {
			int poolIndex = CapFile.getInput(ClassInfo.getFile(classInfo))
					.readUnsignedShort();
			int value = CapFile.getInput(ClassInfo.getFile(classInfo)).readInt();

			PoolEntry e = (PoolEntry) ClassInfo.getFile(classInfo).components
					.elementAt(poolIndex);

			if (e.getString().equals(unscramble("")))

			{
				RefRecord r;

				attributes.addElement(r = new RefRecord(ClassInfo.getFile(classInfo)));
				r.poolIndex = poolIndex;
				r.value = value;
				r.read2();
				if (tmpCount0 == 0)
					continue;
			}

			RawDataRecord r;

			attributes.addElement(r = new RawDataRecord(ClassInfo.getFile(classInfo)));
			r.poolIndex = poolIndex;
			r.value = value;
			r.read2();
			if (tmpCount0 == 0)
				continue;
			break;
		}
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

	public RefRecord findRefRecord() {
		int count0 = PoolEntry.parseCount;
		for (Enumeration e = attributes.elements(); e.hasMoreElements();) {
			Object obj = e.nextElement();
			if (count0 == 0 && !(obj instanceof RefRecord)) {
				if (count0 != 0)
					return null;
				continue;
			}
			return (RefRecord) obj;
		}

		return null;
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
				case 0 -> '?';
				case 1 -> '_';
				case 2 -> '\\';
				case 3 -> 3;
				default -> '/';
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
