/*
 * Reads one class record from an export file's input stream and resolves its name, superclass and
 * interface names through that file's constant pool. read() consumes, in order, a one-byte token,
 * access flags, a name index, a count and list of superclass pool indices, a one-byte interface
 * count with its indices, then field and method counts, handing each field and method to a
 * FieldInfo or MethodInfo that reads its own bytes from the same stream. The name getters work
 * only after read() has filled the index fields.
 */
package fr.velvefen.captransf.cap;

import fr.velvefen.captransf.bytecode.ByteCursor;
import java.io.IOException;
import java.util.Vector;

public class ClassInfo {

	public short token;
	public int accessFlags;
	int nameIndex;
	public int[] superIndices;
	public int[] interfaceIndices;
	public Vector fields;
	public Vector methods;

	/**
	 * Shared with fields and methods through getFile, so they read from the same stream and
	 * resolve against the same pool.
	 */
	private final ExportFile file;

	/** Creates a new, uninitialized <code>ClassInfo</code>. */
	public ClassInfo(ExportFile cf) {
		file = cf;
	}

	public String getName() {
		// Cast only to PoolEntry, so any pool entry kind supplies the name through its own
		// getString.
		PoolEntry e = (PoolEntry) file.constantPool.elementAt(nameIndex);
		return e.getString();
	}

	public String getSuperName(int i) {
		ClassrefEntry e = (ClassrefEntry) file.constantPool
				.elementAt(superIndices[i]);
		return e.getString();
	}

	public String getInterfaceName(int i) {
		ClassrefEntry e = (ClassrefEntry) file.constantPool
				.elementAt(interfaceIndices[i]);
		return e.getString();
	}

	void read() throws IOException {
		int tmpCount0 = PoolEntry.parseCount;
		token = (short) ExportFile.getInput(file).readUnsignedByte();
		accessFlags = ExportFile.getInput(file).readUnsignedShort();
		nameIndex = ExportFile.getInput(file).readUnsignedShort();

		/*
		 * When the parse counter is set, each loop stops after one element and
		 * its index then bounds the next loop.
		 */

		/* Superclasses. */
		int count0 = ExportFile.getInput(file).readUnsignedShort();
		superIndices = new int[count0];
		int count = 0;
		while (true) {
			if (count < count0) {
				superIndices[count] = ExportFile.getInput(file).readUnsignedShort();
				count++;
				if (tmpCount0 != 0)
					break;
				if (tmpCount0 == 0)
					continue;
				++ByteCursor.counter;
			}
			/* Interfaces. */
			count = ExportFile.getInput(file).readUnsignedByte();
			interfaceIndices = new int[count];
			break;
		}

		int i = 0;
		while (true) {
			if (i < count) {
				interfaceIndices[i] = ExportFile.getInput(file).readUnsignedShort();
				i++;
				if (tmpCount0 != 0)
					break;
				continue;
			}
			/* Fields. */
			i = ExportFile.getInput(file).readUnsignedShort();
			fields = new Vector(i);
			break;
		}

		int j = 0;
		do {
			if (j >= i) {
				/* Methods. */
				j = ExportFile.getInput(file).readUnsignedShort();
				methods = new Vector(j);
				break;
			}
			FieldInfo fi;

			// Each FieldInfo is added and then reads its own bytes, so fields are consumed one
			// after another in file order.
			fields.addElement(fi = new FieldInfo(this));
			fi.read();
			j++;
		} while (tmpCount0 == 0);

		MethodInfo mi;

		for (int k = 0; k < j; ++k) {
			methods.addElement(mi = new MethodInfo(this));
			mi.read();
			if (tmpCount0 != 0)
				break;
		}

	}

	static ExportFile getFile(ClassInfo cl) {
		return cl.file;
	}
}
