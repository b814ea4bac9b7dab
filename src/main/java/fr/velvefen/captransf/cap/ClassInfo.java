package fr.velvefen.captransf.cap;

import fr.velvefen.captransf.bytecode.ByteCursor;
import java.io.IOException;
import java.util.Vector;

public class ClassInfo {

	public short flags;
	public int superIndex;
	int nameIndex;
	public int[] interfaceIndices;
	public int[] fieldIndices;
	public Vector methods;
	public Vector fields;

	private final CapFile file;

	/** Creates a new, uninitialized <code>ClassInfo</code>. */
	public ClassInfo(CapFile cf) {
		file = cf;
	}

	public String getName() {
		PoolEntry e = (PoolEntry) file.components.elementAt(nameIndex);
		return e.getString();
	}

	public String getInterfaceName(int i) {
		NameRefEntry e = (NameRefEntry) file.components
				.elementAt(interfaceIndices[i]);
		return e.getString();
	}

	public String getFieldName(int i) {
		NameRefEntry e = (NameRefEntry) file.components
				.elementAt(fieldIndices[i]);
		return e.getString();
	}

	void read() throws IOException {
		int tmpCount0 = PoolEntry.parseCount;
		flags = (short) CapFile.getInput(file).readUnsignedByte();
		superIndex = CapFile.getInput(file).readUnsignedShort();
		nameIndex = CapFile.getInput(file).readUnsignedShort();

		/*
		 * When the parse counter is set, each loop stops after one element and
		 * its index then bounds the next loop.
		 */

		/* Interfaces. */
		int count0 = CapFile.getInput(file).readUnsignedShort();
		interfaceIndices = new int[count0];
		int count = 0;
		while (true) {
			if (count < count0) {
				interfaceIndices[count] = CapFile.getInput(file).readUnsignedShort();
				count++;
				if (tmpCount0 != 0)
					break;
				if (tmpCount0 == 0)
					continue;
				++ByteCursor.counter;
			}
			/* Fields. */
			count = CapFile.getInput(file).readUnsignedByte();
			fieldIndices = new int[count];
			break;
		}

		int i = 0;
		while (true) {
			if (i < count) {
				fieldIndices[i] = CapFile.getInput(file).readUnsignedShort();
				i++;
				if (tmpCount0 != 0)
					break;
				continue;
			}
			/* Methods. */
			i = CapFile.getInput(file).readUnsignedShort();
			methods = new Vector(i);
			break;
		}

		int j = 0;
		do {
			if (j >= i) {
				/* Fields. */
				j = CapFile.getInput(file).readUnsignedShort();
				fields = new Vector(j);
				break;
			}
			MethodInfo mi;

			methods.addElement(mi = new MethodInfo(this));
			mi.read();
			j++;
		} while (tmpCount0 == 0);

		FieldInfo fi;

		for (int k = 0; k < j; ++k) {
			fields.addElement(fi = new FieldInfo(this));
			fi.read();
			if (tmpCount0 != 0)
				break;
		}

	}

	static CapFile getFile(ClassInfo cl) {
		return cl.file;
	}
}
