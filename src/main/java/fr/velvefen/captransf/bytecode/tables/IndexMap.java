package fr.velvefen.captransf.bytecode.tables;

import fr.velvefen.captransf.bytecode.ByteBuf;
import fr.velvefen.captransf.bytecode.ConstantPoolComponent;
import fr.velvefen.captransf.bytecode.ConstantPoolEntry;
import fr.velvefen.captransf.bytecode.JarRewriter;

/**
 * Finds or adds the Classref constant of a class.
 */

public class IndexMap {

	/** The constant pool index of a Classref for the class, added when missing. */
	public static int remap(int classRef) {
		ConstantPoolComponent pool = JarRewriter.constantPool;
		int count = pool.getCount();
		for (int i = 0; i < count; i++) {
			ConstantPoolEntry constant = pool.getConstant(i);
			if (constant.getTag() == 1 && constant.getClassRef() == classRef)
				return i;
		}
		ByteBuf data = pool.buffer;
		data.putByte(1);
		data.putShort(classRef);
		data.putByte(0);
		pool.setShort(0, count + 1);
		// the type table keeps one entry per constant: a slot is added for this one
		JarRewriter.types.extraSlots++;
		return count;
	}
}
