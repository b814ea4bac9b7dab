package fr.velvefen.captransf.bytecode;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * ReferenceLocation component: two length-prefixed lists of delta-encoded
 * code offsets.
 * 
 * This is just an extension of ByteCursor with appropriate methods
 * for accessing its fields.
 * 
 */

public class ReferenceLocationComponent extends ByteCursor {
	ReferenceLocationComponent(byte[] data) {
		super(data, decodeString(""));
	}

	public int getByteIndexCount() {
		return getUnsignedShort(0);
	}

	public ByteCursor getByteIndexOffsets() {
		return slice(2);
	}

	public int getByte2IndexCount() {
		return getUnsignedShort(2 + getByteIndexCount());
	}

	public ByteCursor getByte2IndexOffsets() {
		return slice(4 + getByteIndexCount());
	}

	/**
	 * Collect the positions of the one-byte and two-byte constant pool index
	 * operands of every method and of the exception handlers' catch types, and
	 * write them as two delta-encoded lists.
	 */
	public static ReferenceLocationComponent build() {
		TreeSet byteIndexOffsets = new TreeSet();
		TreeSet byte2IndexOffsets = new TreeSet();
		ClassDescriptor clazz = JarRewriter.descriptor.getFirstClass();
		for (int i = JarRewriter.descriptor.getCount(); i > 0; --i, clazz.next()) {
			if ((clazz.getAccessFlags() & 0x40) != 0)
				continue;
			for (int j = 0; j < clazz.getMethodCount(); ++j) {
				MethodDescriptor method = clazz.getMethod(j);
				collectIndexOffsets(byteIndexOffsets, byte2IndexOffsets, method);
			}
		}
		for (int i = 0; i < JarRewriter.methods.getHandlerCount(); ++i) {
			ExceptionHandler handler = JarRewriter.methods.getHandler(i);
			if (handler.getCatchTypeIndex() != 0)
				byte2IndexOffsets.add(new Integer(handler.offset + 6));
		}
		ReferenceLocationComponent table = new ReferenceLocationComponent(new byte[0]);
		writeOffsets(table.buffer, byteIndexOffsets);
		writeOffsets(table.buffer, byte2IndexOffsets);
		return table;
	}

	/**
	 * Scan the code of a method and record the positions of its constant pool
	 * index operands in the given sets.
	 */
	private static void collectIndexOffsets(TreeSet byteIndexOffsets,
			TreeSet byte2IndexOffsets, MethodDescriptor method) {
		MethodRecord code = JarRewriter.methods.getMethod(method
				.getMethodOffset());
		if ((code.getFlags() & 6) != 0)
			return;
		ByteCursor stream = code.getCode();
		for (int limit = stream.offset + method.getBytecodeCount(); stream.offset < limit;) {
			Opcode op = Opcode.read(0, stream);
			switch (op.opcode) {
			case 123:
			case 124:
			case 125:
			case 126:
			case 127:
			case 128:
			case 129:
			case 130:
			case 139:
			case 140:
			case 141:
			case 143:
			case 145:
			case 169:
			case 170:
			case 171:
			case 172:
			case 177:
			case 178:
			case 179:
			case 180:
				byte2IndexOffsets.add(new Integer(stream.offset + 1));
				break;
			case 131:
			case 132:
			case 133:
			case 134:
			case 135:
			case 136:
			case 137:
			case 138:
			case 173:
			case 174:
			case 175:
			case 176:
			case 181:
			case 182:
			case 183:
			case 184:
				byteIndexOffsets.add(new Integer(stream.offset + 1));
				break;
			case 142:
				byte2IndexOffsets.add(new Integer(stream.offset + 2));
				break;
			case 148:
			case 149:
				switch (stream.getUnsignedByte(1)) {
				case 0:
				case 14:
					byte2IndexOffsets.add(new Integer(stream.offset + 2));
					break;
				}
				break;
			}
			stream.advance(op.getSize());
		}
	}

	/**
	 * Write a list of offsets, delta-encoded and preceded by its size, at the
	 * end of the buffer.
	 */
	private static void writeOffsets(ByteBuf buffer, TreeSet offsets) {
		int writeAt = buffer.getSize();
		buffer.putShort(0); // 2 dummy bytes for the size
		int offset = 0;
		for (Iterator i = offsets.iterator(); i.hasNext();) {
			// convert every offset into an offset delta
			int target = ((Integer) i.next()).intValue();
			while (target - offset >= 0xFF) {
				buffer.putByte(0xFF);
				offset += 0xFF;
			}
			buffer.putByte(target - offset);
			offset = target;
		}
		buffer.setShort(writeAt, buffer.getSize() - (writeAt + 2));
	}


	private static String decodeString(String encoded) {
		char[] buf = encoded.toCharArray();
		int i = 0;
		while (i < buf.length) {
			switch (i % 5) {
			case 0:
				buf[i] = (char) (buf[i] ^ 66);
				break;
			case 1:
				buf[i] = (char) (buf[i] ^ 103);
				break;
			case 2:
				buf[i] = (char) (buf[i] ^ 86);
				break;
			case 3:
				buf[i] = (char) (buf[i] ^ 77);
				break;
			default:
				buf[i] = (char) (buf[i] ^ 72);
				break;
			}
			i++;
		}
		return new String(buf);
	}
}
