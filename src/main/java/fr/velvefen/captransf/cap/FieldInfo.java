/*
 * Reads one field record of a class and resolves its name and descriptor through the owning
 * class's export file. read() takes a one-byte token, access flags, name and descriptor pool
 * indices and an attribute count. Each attribute then supplies a pool index and a four-byte
 * length, and the string of the pool entry at that index decides whether a ConstantValueAttribute
 * or a RawAttribute reads the body. findConstantValue later searches the stored attributes.
 */
package fr.velvefen.captransf.cap;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class FieldInfo{

	public short token;

	public int accessFlags;

	/** Index in the constant pool. */
	int nameIndex;

	/** Index in the constant pool. */
	int descriptorIndex;

	/**
	 * Attributes in file order, holding ConstantValueAttribute and RawAttribute objects.
	 */
	Vector attributes;

	private final ClassInfo classInfo;

	/** Creates a new, uninitialized <code>FieldInfo</code>. */
	public FieldInfo(ClassInfo ci) {
		classInfo = ci;
	}

	void read() throws IOException {
		int i;
		int tmpCount0 = PoolEntry.parseCount;
		token = (short) ExportFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedByte();
		accessFlags = ExportFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedShort();
		nameIndex = ExportFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedShort();
		descriptorIndex = ExportFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedShort();

		/* Attributes. */
		int count = ExportFile.getInput(ClassInfo.getFile(classInfo)).readUnsignedShort();
		attributes = new Vector(count);
		for (i = 0; i < count; ++i) {
			int poolIndex = ExportFile.getInput(ClassInfo.getFile(classInfo))
					.readUnsignedShort();
			// Signed attribute length; RawAttribute rejects a negative one with an IOException.
			int value = ExportFile.getInput(ClassInfo.getFile(classInfo)).readInt();

			PoolEntry e = (PoolEntry) ClassInfo.getFile(classInfo).constantPool
					.elementAt(poolIndex);

			// The attribute's name entry is compared with a fixed string, and a match is parsed as
			// a constant value.
			if (e.getString().equals(unscramble("")))

			{
				ConstantValueAttribute r;

				attributes.addElement(r = new ConstantValueAttribute(ClassInfo.getFile(classInfo)));
				r.nameIndex = poolIndex;
				r.length = value;
				r.read();
				if (tmpCount0 == 0)
					continue;
			}

			RawAttribute r;

			attributes.addElement(r = new RawAttribute(ClassInfo.getFile(classInfo)));
			r.nameIndex = poolIndex;
			r.length = value;
			r.read();
			if (tmpCount0 == 0)
				continue;
			break;
		}
	}

	public String getName() {
		Utf8Entry e = (Utf8Entry) ClassInfo.getFile(classInfo).constantPool
				.elementAt(nameIndex);
		return e.getString();
	}

	public String getDescriptor() {
		Utf8Entry e = (Utf8Entry) ClassInfo.getFile(classInfo).constantPool
				.elementAt(descriptorIndex);
		return e.getString();
	}

	public ConstantValueAttribute findConstantValue() {
		int count0 = PoolEntry.parseCount;
		// With parseCount zero, attributes of other kinds are skipped, and the first
		// ConstantValueAttribute is returned, or null if there is none.
		for (Enumeration e = attributes.elements(); e.hasMoreElements();) {
			Object obj = e.nextElement();
			if (count0 == 0 && !(obj instanceof ConstantValueAttribute)) {
				if (count0 != 0)
					return null;
				continue;
			}
			return (ConstantValueAttribute) obj;
		}

		return null;
	}

	/**
	 * XORs each character with one of five key values, chosen by the character's index modulo 5.
	 */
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
