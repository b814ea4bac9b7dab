/*
 * Decodes one instruction from a ByteCursor, reports its encoded length, writes it back to a
 * ByteBuf and prints it as text. read turns each relative branch and switch offset into an
 * absolute index from the method's first byte. writeTo turns them back into offsets from the
 * current index. A caller can therefore move instructions by changing index and their target
 * fields, and the offsets are recomputed when the code is written. getSize, writeTo and describe
 * choose the same layout through format, so lengths and encodings stay in step.
 */
package fr.velvefen.captransf.bytecode;

/**
 * One Java Card instruction. Branch and switch targets are instruction
 * indices: offsets from the first byte of the method's code.
 */

public class Opcode {

	/**
	 * The meaning of operand depends on format: a constant, a pool index, a local slot or an
	 * absolute branch target. operand2 is used only by the MN, INC, INC_W, INTERFACE and TYPED
	 * layouts.
	 */
	public int opcode;
	public int operand;
	public int operand2;
	/** Offset of this instruction from the method's first byte. */
	public int index;
	/** The original index, kept for messages. */
	public int label;
	/** TableSwitch of a tableswitch, LookupSwitch of a lookupswitch, argument count of invokeinterface. */
	public Object extra;

	public Opcode(int opcode) {
		this.opcode = opcode;
	}

	public Opcode(int opcode, int operand) {
		this(opcode);
		this.operand = operand;
	}

	public Opcode(int opcode, int operand, int operand2) {
		this(opcode, operand);
		this.operand2 = operand2;
	}

	/**
	 * extra is copied by reference, so editing a switch table through the copy also changes the
	 * original.
	 */
	public Opcode(Opcode op) {
		this(op.opcode, op.operand, op.operand2);
		index = op.index;
		label = op.label;
		extra = op.extra;
	}

	/**
	 * Each code describes the operand bytes that follow the opcode byte; NONE means the opcode
	 * stands alone, one byte long.
	 */
	private static final int NONE = 0, S1 = 1, S2 = 2, S4 = 3, U1 = 4, LOCAL = 5, MN = 6, INC = 7, INC_W = 8,
			BRANCH = 9, BRANCH_W = 10, U2 = 11, INTERFACE = 12, TYPED = 13;

	/**
	 * Opcodes 115 to 118 and any unlisted value map to NONE, so the switch opcodes must be handled
	 * before format is consulted.
	 */
	private static int format(int op) {
		if (op == 16 || op == 18) return S1;
		if (op == 17 || op == 19) return S2;
		if (op == 20) return S4;
		if ((op >= 21 && op <= 23) || (op >= 40 && op <= 42) || op == 114 || (op >= 131 && op <= 138) || op == 144
				|| (op >= 173 && op <= 176) || (op >= 181 && op <= 184)) return U1;
		if ((op >= 24 && op <= 35) || (op >= 43 && op <= 54)) return LOCAL;
		if (op == 63 || op == 64) return MN;
		if (op == 89 || op == 90) return INC;
		if (op == 150 || op == 151) return INC_W;
		if (op >= 96 && op <= 112) return BRANCH;
		if (op == 113 || (op >= 152 && op <= 168)) return BRANCH_W;
		if ((op >= 123 && op <= 130) || (op >= 139 && op <= 141) || op == 143 || op == 145
				|| (op >= 169 && op <= 172) || (op >= 177 && op <= 180)) return U2;
		if (op == 142) return INTERFACE;
		if (op == 148 || op == 149) return TYPED;
		return NONE;
	}

	/** Decodes the instruction at the cursor, located at 'index' in its method. */
	public static Opcode read(int index, ByteCursor c) {
		Opcode op = new Opcode(c.getUnsignedByte(0));
		op.index = index;
		op.label = index;
		switch (op.opcode) {
		case 115:
		case 116: {
			// w is the width of low and high: two bytes for 115, four for 116. Each target stays a
			// two-byte offset. With w=2, low=1 and high=3, three targets are read at 7, 9 and 11,
			// and getSize gives 7+2*3=13.
			int w = op.opcode == 115 ? 2 : 4;
			TableSwitch entry = new TableSwitch();
			entry.defaultTarget = index + c.getShort(1);
			entry.low = w == 2 ? c.getShort(3) : c.getInt(3);
			entry.high = w == 2 ? c.getShort(3 + w) : c.getInt(3 + w);
			entry.targets = new int[entry.high - entry.low + 1];
			for (int i = 0; i < entry.targets.length; i++)
				entry.targets[i] = index + c.getShort(3 + 2 * w + 2 * i);
			op.extra = entry;
			return op;
		}
		case 117:
		case 118: {
			// pair is the byte length of a match and target entry: a two- or four-byte match plus
			// a two-byte offset. Entries start at byte 5, after the opcode, the default and the
			// two-byte count. With pair 6 and i=1, the match is read at 11 and the target at 15.
			int pair = op.opcode == 117 ? 4 : 6;
			LookupSwitch table = new LookupSwitch();
			table.defaultTarget = index + c.getShort(1);
			table.targets = new int[c.getUnsignedShort(3)];
			table.matches = new int[table.targets.length];
			for (int i = 0; i < table.targets.length; i++) {
				int at = 5 + pair * i;
				table.matches[i] = pair == 4 ? c.getShort(at) : c.getInt(at);
				table.targets[i] = index + c.getShort(at + pair - 2);
			}
			op.extra = table;
			return op;
		}
		}
		switch (format(op.opcode)) {
		case S1: op.operand = c.getByte(1); break;
		case S2: op.operand = c.getShort(1); break;
		case S4: op.operand = c.getInt(1); break;
		case U1: op.operand = c.getUnsignedByte(1); break;
		// The slot comes from the opcode itself, not from the stream: for 30, (30-24)&3 gives 2.
		// The instruction stays one byte long.
		case LOCAL: op.operand = (op.opcode - (op.opcode < 43 ? 24 : 43)) & 3; break;
		// A single byte carries two four-bit fields, high nibble first; writeTo packs them back
		// the same way.
		case MN: op.operand = c.getUnsignedByte(1) >> 4; op.operand2 = c.getUnsignedByte(1) & 0xF; break;
		case INC: op.operand = c.getUnsignedByte(1); op.operand2 = c.getByte(2); break;
		case INC_W: op.operand = c.getUnsignedByte(1); op.operand2 = c.getShort(2); break;
		// The signed one-byte offset becomes an absolute index: at index 10, a byte of -4 gives 6.
		case BRANCH: op.operand = index + c.getByte(1); break;
		case BRANCH_W: op.operand = index + c.getShort(1); break;
		case U2: op.operand = c.getUnsignedShort(1); break;
		case INTERFACE:
			// The first operand byte is boxed into extra, and writeTo and describe read it back
			// from there.
			op.extra = Integer.valueOf(c.getUnsignedByte(1));
			op.operand = c.getUnsignedShort(2);
			op.operand2 = c.getUnsignedByte(4);
			break;
		case TYPED: op.operand = c.getUnsignedByte(1); op.operand2 = c.getUnsignedShort(2); break;
		}
		return op;
	}

	/** The encoded length of this instruction. */
	public int getSize() {
		// Each length must equal the bytes read: 117 with three pairs gives 5+4*3=17.
		switch (opcode) {
		case 115: return 7 + 2 * ((TableSwitch) extra).targets.length;
		case 116: return 11 + 2 * ((TableSwitch) extra).targets.length;
		case 117: return 5 + 4 * ((LookupSwitch) extra).targets.length;
		case 118: return 5 + 6 * ((LookupSwitch) extra).targets.length;
		}
		switch (format(opcode)) {
		case S1: case U1: case MN: case BRANCH: return 2;
		case S2: case INC: case BRANCH_W: case U2: return 3;
		case INC_W: case TYPED: return 4;
		case S4: case INTERFACE: return 5;
		default: return 1;
		}
	}

	/** Encodes this instruction; targets are written relative to 'index'. */
	public void writeTo(ByteBuf out) {
		// Every switch and branch offset is written as target minus index, so index must hold the
		// instruction's final position before writing.
		out.putByte(opcode);
		switch (opcode) {
		case 115:
		case 116: {
			TableSwitch entry = (TableSwitch) extra;
			out.putShort(entry.defaultTarget - index);
			if (opcode == 115) {
				out.putShort(entry.low);
				out.putShort(entry.high);
			} else {
				out.putInt(entry.low);
				out.putInt(entry.high);
			}
			for (int i = 0; i < entry.targets.length; i++)
				out.putShort(entry.targets[i] - index);
			return;
		}
		case 117:
		case 118: {
			LookupSwitch table = (LookupSwitch) extra;
			out.putShort(table.defaultTarget - index);
			out.putShort(table.targets.length);
			for (int i = 0; i < table.targets.length; i++) {
				if (opcode == 117)
					out.putShort(table.matches[i]);
				else
					out.putInt(table.matches[i]);
				out.putShort(table.targets[i] - index);
			}
			return;
		}
		}
		switch (format(opcode)) {
		case S1: case U1: out.putByte(operand); break;
		case S2: case U2: out.putShort(operand); break;
		case S4: out.putInt(operand); break;
		case MN: out.putByte(operand << 4 | operand2); break;
		case INC: out.putByte(operand); out.putByte(operand2); break;
		case INC_W: out.putByte(operand); out.putShort(operand2); break;
		case BRANCH: out.putByte(operand - index); break;
		case BRANCH_W: out.putShort(operand - index); break;
		case INTERFACE:
			out.putByte(((Integer) extra).intValue());
			out.putShort(operand);
			out.putByte(operand2);
			break;
		case TYPED: out.putByte(operand); out.putShort(operand2); break;
		}
	}

	/** A one-line text of this instruction: opcode and operands. */
	public String describe() {
		// Switch targets are printed as absolute indices, not as the relative offsets stored in
		// the code.
		StringBuffer text = new StringBuffer().append(opcode);
		if (extra instanceof TableSwitch) {
			TableSwitch entry = (TableSwitch) extra;
			text.append(' ').append(entry.defaultTarget).append(' ').append(entry.low).append(' ').append(entry.high);
			for (int i = 0; i < entry.targets.length; i++)
				text.append(' ').append(entry.targets[i]);
		} else if (extra instanceof LookupSwitch) {
			LookupSwitch table = (LookupSwitch) extra;
			text.append(' ').append(table.defaultTarget);
			for (int i = 0; i < table.targets.length; i++)
				text.append(' ').append(table.matches[i]).append(' ').append(table.targets[i]);
		} else if (format(opcode) != NONE) {
			text.append(' ').append(operand);
			// After read, only INTERFACE sets extra among non-switch instructions, so its boxed
			// byte follows operand.
			if (extra != null)
				text.append(' ').append(extra);
			switch (format(opcode)) {
			case MN: case INC: case INC_W: case INTERFACE: case TYPED:
				text.append(' ').append(operand2);
			}
		}
		return text.toString();
	}
}
