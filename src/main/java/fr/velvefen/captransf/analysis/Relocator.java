package fr.velvefen.captransf.analysis;

import fr.velvefen.captransf.bytecode.ClassDescriptor;
import fr.velvefen.captransf.bytecode.MethodDescriptor;
import fr.velvefen.captransf.bytecode.MethodRecord;

/**
 * Gives the local variables of a rewritten method their slots, and drops
 * the instructions that cannot be written.
 */

class Relocator
{
    /** Whether an instruction names a local variable in its operand. */
    private static boolean usesLocal (int opcode)
    {
        return (opcode >= 21 && opcode <= 35) || (opcode >= 40 && opcode <= 54)
            || opcode == 89 || opcode == 90 || opcode == 114
            || opcode == 150 || opcode == 151;
    }

    private static int width (int opcode)
    {
        switch (opcode)
        {
        case 23: case 32: case 33: case 34: case 35: case 42:
        case 51: case 52: case 53: case 54: case 90: case 151:
            return 2;
        default:
            return 1;
        }
    }

    /**
     * Gives each value of the local slots (Analyzer) and of the moved stack
     * words (StackRewriter) its own slots past the parameters, which keep
     * theirs, and sets the operand of every local access to its slot.
     */
    static void relocate (ClassDescriptor clazz, MethodDescriptor method,
        MethodRecord code, BasicBlock first, boolean keepParameters)
    {
        // every value of this method starts unplaced: rank -1
        int parameters = code.getNargs ();
        if (keepParameters)
        {
            for (int slot = 0; slot < parameters; slot++)
            {
                Value value = first.localValues[slot];
                if (value == null) continue;
                value = value.find ();
                value.index = slot;
                value.rank = 0;
            }
        }
        int next = parameters;
        for (BasicBlock insn = first; insn != null; insn = insn.next)
        {
            if (! usesLocal (insn.opcode)) continue;
            if (insn.value == null)
            {
                // a store whose value is never read
                insn.value = new Value (width (insn.opcode));
            }
            Value value = insn.value.find ();
            if (value.rank < 0)
            {
                value.index = next;
                value.rank = 0;
                next += Math.max (value.kind, width (insn.opcode));
            }
            insn.operand = value.getSlot ();
        }
    }

    /** Unlinks the instructions that FlowAnalyzer found unreachable. */
    static void normalize (BasicBlock program)
    {
        for (BasicBlock insn = program.next; insn != null; insn = insn.next)
        {
            if (insn.opcode != -1) continue;
            insn.previous.next = insn.next;
            if (insn.next != null) insn.next.previous = insn.previous;
        }
    }
}
