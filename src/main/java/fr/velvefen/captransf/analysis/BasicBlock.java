package fr.velvefen.captransf.analysis;

import fr.velvefen.captransf.bytecode.ByteBuf;
import fr.velvefen.captransf.bytecode.ByteCursor;
import fr.velvefen.captransf.bytecode.ClassType;
import fr.velvefen.captransf.bytecode.ExceptionHandler;
import fr.velvefen.captransf.bytecode.JarRewriter;
import fr.velvefen.captransf.bytecode.LookupSwitch;
import fr.velvefen.captransf.bytecode.MethodComponent;
import fr.velvefen.captransf.bytecode.MethodDescriptor;
import fr.velvefen.captransf.bytecode.MethodRecord;
import fr.velvefen.captransf.bytecode.Opcode;
import fr.velvefen.captransf.bytecode.RefResolver;
import fr.velvefen.captransf.bytecode.TableSwitch;
import fr.velvefen.captransf.bytecode.VerificationType;

import java.util.BitSet;
import java.util.Hashtable;

/**
 * Linked list of {@link Opcode} instances that represent basic blocks.
 */
class BasicBlock extends Opcode {

    BasicBlock(final int i, final int o) {
        super(o);
        this.index = i;
    }

    BasicBlock(final int i, final int o, final int e) {
        super(o, e);
        this.index = i;
    }

    BasicBlock(final int i,
               final int o,
               final int e1,
               final int e2) {
        super(o, e1, e2);
        this.index = i;
    }

    BasicBlock(final Opcode op) {
        super(op);
    }

    static BasicBlock getBlock(final int index) {
        return blocks[index];
    }

    /**
     * Reads all the instructions present in the code record and returns a
     * linked list of basic blocks.
     *
     * @param method the descriptor of the method.
     * @param code the method record containing the bytecode.
     * @return the first basic block or {@code null} if the code is empty.
     */
    static BasicBlock createBlocks(final MethodDescriptor method,
                                   final MethodRecord code) {
        final int n = method.getBytecodeCount();
        if (n != 0) {
            blocks = new BasicBlock[n];
        } else {
            return null;
        }
        final ByteCursor cursor = code.getCode();
        final int i = cursor.offset;
        final int j = i + n;

        // Read the first opcode (without block information).
        final BasicBlock head = new BasicBlock(Opcode.read(0, cursor));
        blocks[0] = head;
        BasicBlock node = head;
        cursor.advance(head.getSize());

        // Read each successive opcode and tie it to its predecessor.
        while (cursor.offset < j) {
            final BasicBlock b
                = new BasicBlock(Opcode.read(cursor.offset - i, cursor));
            blocks[b.index] = b;
            b.previous = node;
            node.next = b;
            node = b;
            cursor.advance(b.getSize());
        }

        JumpSimplifier.simplifyJumps(head);

        // Link blocks along the control flow and the exception ranges.
        linkBlocks(head, i,
                        method.getExceptionHandlerIndex(), method.getExceptionHandlerCount());

        return head;
    }

    /**
     * Builds the successor and predecessor links between blocks.
     *
     * @param origin the first instruction.
     * @param delta constant substracted to {@link BasicBlock#index} to obtain
     *        {@link BasicBlock#offset} values.
     * @param index index of the first exception range.
     * @param count total number of exception ranges.
     */
    private static void linkBlocks(final BasicBlock origin,
                                        final int delta,
                                        final int index,
                                        final int count) {
        /* Start by inspecting control flow instructions. */
        BasicBlock b = origin;
        while (b != null) {
            switch (b.opcode) {
                default:
                    link(b, b.next);
                    break;

                case 113:
                case 114:
                case 119:
                case 120:
                case 121:
                case 122:
                case 147:
                    // No successor.
                    break;

                case 115:
                case 116:
                    final TableSwitch entry = (TableSwitch)b.extra;
                    link(b, getBlock(entry.defaultTarget));
                    for (int i = 0; i < entry.targets.length; i++) {
                        link(b, getBlock(entry.targets[i]));
                    }
                    break;

                case 117:
                case 118:
                    final LookupSwitch table = (LookupSwitch)b.extra;
                    link(b, getBlock(table.defaultTarget));
                    for (int i = 0; i < table.targets.length; i++) {
                        link(b, getBlock(table.targets[i]));
                    }
                    break;

                case 112:
                case 168:
                    link(b, getBlock(b.operand));
                    break;

                case 152:
                case 153: case 154: case 155: case 156:
                case 157: case 158: case 159: case 160:
                case 161: case 162: case 163: case 164:
                case 165: case 166: case 167:
                case 96: case 97: case 98: case 99:
                case 100: case 101: case 102: case 103:
                case 104: case 105: case 106: case 107:
                case 108: case 109: case 110: case 111:
                    link(b, getBlock(b.operand));
                    link(b, b.next);
                    break;
            }
            b = b.next;
        }

        /*
         * Now inspect exception ranges. A range spans all the instructions
         * whose starting address is between the inclusive start and the
         * exclusive end addresses of the range.
         */
        for (int i = 0; i < count; i++) {
            final ExceptionHandler range
                = JarRewriter.methods.getHandler(index + i);
            // Gets the first instruction of the exception handler.
            final BasicBlock handler
                = getBlock(range.getHandlerOffset() - delta);
            // Gets the range end in actual block coordinates.
            final int end = range.getEnd() - delta;
            // Gets the type of the exception handler.
            final ClassType type = range.getCatchTypeIndex() == 0
                ? new ClassType(RefResolver.throwableClassRef)
                : new ClassType(JarRewriter.constantPool
                                .getConstant(range.getCatchTypeIndex()).getClassRef());
            // Gets the range start in actual block coordinates.
            b = getBlock(range.getStart() - delta);
            while (b != null && b.index < end) {
                // Link the block to the exception handler.
                link(b, handler, type);
                // Proceed to the next instruction.
                b = b.next;
            }
        }
    }

    /**
     * Creates a successor and predecessor link between two basic blocks.
     *
     * @param b1 the predecessor.
     * @param b2 the successor.
     */
    static void link(final BasicBlock b1, final BasicBlock b2) {
        b1.successors = new Branch(b2, b1.successors);
        b2.predecessors = new Branch(b1, b2.predecessors);
    }

    /**
     * Creates a successor and predecessor link between two basic blocks
     * for a given branch condition.
     *
     * @param b1 the predecessor.
     * @param b2 the successor.
     * @param cond the branch condition.
     */
    static void link(final BasicBlock b1,
                     final BasicBlock b2,
                     final VerificationType cond) {
        b1.successors = new Branch(b2, cond, b1.successors);
        b2.predecessors = new Branch(b1, cond, b2.predecessors);
    }

    /**
     * Creates a successor and predecessor link between two basic blocks
     * for the specified range record of an exception handler.
     *
     * @param b1 the predecessor.
     * @param b2 the successor.
     * @param catchType the type of the exception thrown in the range.
     * @param range range record offsets for this link.
     */
    static void link(final BasicBlock b1,
                     final BasicBlock b2,
                     final int catchType,
                     final boolean[] range) {
        b1.successors = new Branch(b2, catchType, range, b1.successors);
        b2.predecessors = new Branch(b1, catchType, range, b2.predecessors);
    }

    /**
     * Inserts a block immediately before the current block.
     *
     * @param block the block to insert.
     * @throws ConversionException if this operation is called for the first
     *         basic block.
     */
    void insertAfter(final BasicBlock block) {
        if (previous != null) {
            // Connect the new block to its predecessor.
            final BasicBlock p = previous;
            block.previous = p;
            p.next = block;
            // Connect the new block and the successor.
            block.next = this;
            previous = block;
        } else {
            throw new ConversionException
                (decodeText(""));
        }
    }

    /**
     * Inserts a block immediately after the current block.
     *
     * @param block the block to insert.
     * @throws ConversionException if this operation is called for the last
     *         basic block.
     */
    void insertBefore(final BasicBlock block) {
        if (next != null) {
            // Connect the new block to its successor.
            final BasicBlock n = next;
            block.next = n;
            n.previous = block;
            // Connect the new block and the predecessor.
            block.previous = this;
            next = block;
        } else {
            throw new ConversionException
                (decodeText(""));
        }
    }

    /**
     * Returns the set of all operand indices of jump and switch
     * instructions.
     */
    static BitSet collectUsedLocals(final BasicBlock first) {
        final BitSet indices = new BitSet();
        BasicBlock b = first;
        while (b != null) {
            switch (b.opcode) {
                case 152:
                case 153: case 154: case 155: case 156:
                case 157: case 158: case 159: case 160:
                case 161: case 162: case 163: case 164:
                case 165: case 166: case 167: case 168:
                case 96: case 97: case 98: case 99:
                case 100: case 101: case 102: case 103:
                case 104: case 105: case 106: case 107:
                case 108: case 109: case 110: case 111:
                case 112:
                    indices.set(b.operand);
                    break;

                case 115:
                case 116:
                    final TableSwitch entry = (TableSwitch)b.extra;
                    indices.set(entry.defaultTarget);
                    for (int i = 0; i < entry.targets.length; i++) {
                        indices.set(entry.targets[i]);
                    }
                    break;

                case 117:
                case 118:
                    final LookupSwitch table = (LookupSwitch)b.extra;
                    indices.set(table.defaultTarget);
                    for (int i = 0; i < table.targets.length; i++) {
                        indices.set(table.targets[i]);
                    }
                    break;

                default:
                    break;
            }
            b = b.next;
        }
        return indices;
    }

    /**
     * Uses the short form of load and store instructions when the local
     * variable index is below 4, and the generic form otherwise.
     */
    private void normalizeOpcode() {
        final int base;
        final int shortForm;
        switch (opcode) {
            case 21: case 24: case 25: case 26: case 27:
                base = 21;
                shortForm = 24;
                break;

            case 22: case 28: case 29: case 30: case 31:
                base = 22;
                shortForm = 28;
                break;

            case 23: case 32: case 33: case 34: case 35:
                base = 23;
                shortForm = 32;
                break;

            case 40: case 43: case 44: case 45: case 46:
                base = 40;
                shortForm = 43;
                break;

            case 41: case 47: case 48: case 49: case 50:
                base = 41;
                shortForm = 47;
                break;

            case 42: case 51: case 52: case 53: case 54:
                base = 42;
                shortForm = 51;
                break;

            default:
                return;
        }
        if (operand < 4) {
            opcode = shortForm + operand;
        } else {
            opcode = base;
        }
    }

    /**
     * Converts wide jump opcodes to their short forms.
     */
    private void normalizeConditional() {
        switch (opcode) {
            case 152:
            case 153: case 154: case 155: case 156: case 157: case 158:
            case 159: case 160: case 161: case 162: case 163: case 164:
            case 165: case 166: case 167: case 168:
                opcode = 96 + (opcode - 152);
                break;

            default:
                break;
        }
    }

    private static int lookupIndex(final Hashtable offsets, final int index) {
        return (Integer) offsets.get(new Integer(index));
    }

    /**
     * Translates instruction indices to jump offsets and writes the
     * method header and the raw bytecode instructions into the stream.
     *
     * @param method the descriptor of the method.
     * @param code the method record containing the bytecode.
     * @param origin the initial block element.
     * @param output the output holder.
     * @return the offset of the method header in the output stream.
     */
    static int writeMethod(final MethodDescriptor method,
                          final MethodRecord code,
                          final BasicBlock origin,
                          final MethodComponent output) {
        BasicBlock b;

        // Normalize the opcodes.
        b = origin;
        while (b != null) {
            b.normalizeOpcode();
            b.normalizeConditional();
            b = b.next;
        }

        boolean overflow = false; // A wide jump may require a reiteration.
        Hashtable offsets;
        int delta;
        int offset;

        do {
            // Associate each instruction index with an offset.
            offsets = new Hashtable(100);
            offset = 0;
            b = origin;
            while (b != null) {
                if (b.index >= 0) {
                    offsets.put(new Integer(b.index), new Integer(offset));
                }
                offset += b.getSize();
                b = b.next;
            }
            delta = offset;
            offset = 0;

            // Rewrite short jumps to wide ones when necessary.
            overflow = false;
            b = origin;
            while (b != null) {
                if (b.opcode >= 96 && b.opcode <= 112) {
                    final int gap
                        = lookupIndex(offsets, b.operand) - offset;
                    if (gap < Byte.MIN_VALUE || gap > Byte.MAX_VALUE) {
                        b.opcode = 152 + (b.opcode - 96);
                        overflow = true;
                    }
                }
                offset += b.getSize();
                b = b.next;
            }

            // Recompute the offsets if at least one jump was widened.
            if (!overflow) {
                break;
            }
        } while (true);

        // Translate the jump targets into offsets.
        b = origin;
        offset = 0;
        while (b != null) {
            b.index = offset;
            switch (b.opcode) {
                default:
                    // --- No conversion is necessary.
                    break;

                case 152:
                case 153: case 154: case 155: case 156:
                case 157: case 158: case 159: case 160:
                case 161: case 162: case 163: case 164:
                case 165: case 166: case 167: case 168:
                case 96: case 97: case 98: case 99:
                case 100: case 101: case 102: case 103:
                case 104: case 105: case 106: case 107:
                case 108: case 109: case 110: case 111:
                case 112: case 113: // Jump types.
                    b.operand = lookupIndex(offsets, b.operand);
                    break;

                case 117:
                case 118:
                    final LookupSwitch table = (LookupSwitch)b.extra;
                    table.defaultTarget = lookupIndex(offsets, table.defaultTarget);
                    for (int i = 0; i < table.targets.length; i++) {
                        table.targets[i]
                            = lookupIndex(offsets, table.targets[i]);
                    }
                    break;

                case 115:
                case 116:
                    final TableSwitch entry = (TableSwitch)b.extra;
                    entry.defaultTarget = lookupIndex(offsets, entry.defaultTarget);
                    for (int i = 0; i < entry.targets.length; i++) {
                        entry.targets[i]
                            = lookupIndex(offsets, entry.targets[i]);
                    }
                    break;
            }
            offset += b.getSize();
            b = b.next;
        }

        // Record the maximum stack size.
        int maxStack = 0;
        b = origin;
        while (b != null) {
            if (b.depth > maxStack) {
                maxStack = b.depth;
            }
            b = b.next;
        }

        int maxLocals = code.getNargs();
        int a = maxLocals; // Highest local variable index + 1.

        // Find the highest local variable used by the instructions.
        b = origin;
        while (b != null) {
            switch (b.opcode) {
                default:
                    break;

                case 21: case 22: case 24: case 25: case 26: case 27:
                case 28: case 29: case 30: case 31: case 40: case 41:
                case 43: case 44: case 45: case 46: case 47: case 48:
                case 49: case 50: case 89: case 114: case 150:
                    if ((b.operand + 1) > a) {
                        a = b.operand + 1;
                    }
                    break;

                case 23: case 32: case 33: case 34: case 35: case 42:
                case 51: case 52: case 53: case 54: case 90: case 151:
                    if ((b.operand + 2) > a) {
                        a = b.operand + 2; /* Two-slot local variable. */
                    }
                    break;

                case 173: case 174: case 175: case 176:
                case 181: case 182: case 183: case 184:
                    if (a == 0) {
                        a = 1; /* Uses 'this' from local 0. */
                    }
                    break;
            }
            b = b.next;
        }
        if (a > 255) {
            throw new ConversionException(decodeText(""));
        }

        // Write the method header.
        final ByteBuf stream = output.buffer;
        final int attr = stream.getSize();
        // Compact form when all the values fit in four bits.
        if ((maxStack < 16) && ((maxLocals < 16) && ((a - maxLocals) < 16))) {
            stream.putByte(maxStack);
            stream.putByte((maxLocals << 4) | (a - maxLocals));
        } else {
            // Extended form.
            stream.putByte(128);
            stream.putByte(maxStack);
            stream.putByte(maxLocals);
            stream.putByte(a - maxLocals);
        }

        // Offset of the first instruction in the stream.
        final int baseIndex = stream.getSize();

        // Write all the opcodes into the destination stream.
        b = origin;
        while (b != null) {
            b.writeTo(stream);
            b = b.next;
        }

        // Rewrite exception ranges (opcodes have already been written).
        final int r = method.getExceptionHandlerIndex();
        final int n = r + method.getExceptionHandlerCount();
        final int offsetZero = code.getCode().offset;
        for (int i = r; i < n; i++) {
            // Get the original ranges.
            final ExceptionHandler range = JarRewriter.methods.getHandler(i);
            // Get the destination annotation entry.
            final ExceptionHandler dest = output.getHandler(i);

            dest.setRange(
                baseIndex + lookupIndex(offsets, range.getStart() - offsetZero),
                range.getEnd() == offsetZero + method.getBytecodeCount()
                    ? baseIndex + delta
                    : baseIndex
                        + lookupIndex(offsets, range.getEnd() - offsetZero),
                baseIndex + lookupIndex(offsets, range.getHandlerOffset() - offsetZero));
        }

        return attr; // Offset of the method header in the target stream.
    }

    // Neighbouring instructions in the linked list.
    BasicBlock next;
    BasicBlock previous;

    // Record of jumps and exception handler entry information.
    Branch successors;
    Branch predecessors;
    VerificationType[] inputTypes;
    VerificationType[] outputTypes;

    int depth; // Operand stack depth.

    BasicBlock[] subroutines; // Subroutines holding this instruction, innermost first.

    Value[] localValues; // Values of the local slots at this instruction.
    Value value; // Value of the local this instruction reads or writes.

    private static BasicBlock[] blocks;

    private static String decodeText(String text) {
        final char[] string = text.toCharArray();
        final int length = string.length;
        int position = 0;
        while (position < length) {
            final int mask;
            switch (position % 5) {
                case 0:
                    mask = 73;
                    break;
                case 1:
                    mask = 99;
                    break;
                case 2:
                    mask = 1;
                    break;
                case 3:
                    mask = 19;
                    break;
                default:
                    mask = 126;
                    break;
            }
            string[position] = (char) (string[position] ^ mask);
            position++;
        }
        return new String(string);
    }
}
