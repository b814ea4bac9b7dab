/*
 * Finds which subroutines each instruction belongs to, then links each call instruction (opcode
 * 113) to its subroutine entry and back to the instruction after it. traceSubroutines runs first:
 * a worklist gives every reachable instruction its subroutines chain, with the innermost entry
 * first, and marks unreached instructions with opcode -1. mapSubroutineEntries pairs each
 * innermost entry with its one opcode-114 instruction. buildRegisterUsage records, per entry,
 * which local slots are touched inside it. propagateUsage uses both tables to add the call and
 * return links, each carrying a mask of local slots.
 */
package fr.velvefen.captransf.analysis;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Control flow analysis for subroutine inlining.
 * Traces subroutine membership and computes used-register sets.
 */
class FlowAnalyzer {

    /**
     * Traces subroutine membership, links RET to JSR successors, computes used-register sets.
     */
    static void analyzeFlow(BasicBlock insns, int maxLocals) {
        // Every later step reads the chains set here; a reached instruction with opcode 114 or a
        // local access and no chain would fail on null.
        traceSubroutines(insns);
        // Arguments are evaluated left to right, but the two tables do not depend on each other;
        // both are complete before any link is added.
        propagateUsage(insns, mapSubroutineEntries(insns), buildRegisterUsage(insns, maxLocals), maxLocals);
    }

    /**
     * Records the subroutine chain of an instruction and queues it when the chain is set;
     * two different non-empty chains are an error.
     */
    private static void mergeSubroutine(LinkedList queue, BasicBlock current, BasicBlock[] subroutines, int pc) {
        // First visit: the chain is stored and the instruction is queued so its successors receive
        // it.
        if (current.subroutines == null) {
            current.subroutines = subroutines;
            queue.addFirst(current);
            return;
        }
        // An identical chain changes nothing and is not re-queued, which is what lets the worklist
        // end.
        if (sameElements(current.subroutines, subroutines)) {
            return;
        }
        // An empty incoming chain never replaces a set one, so code reached both inside and
        // outside a subroutine keeps the subroutine chain.
        if (subroutines.length == 0) {
            return;
        }
        // A non-empty chain replaces an empty one, and the instruction is queued again so the new
        // chain reaches its successors.
        if (current.subroutines.length == 0) {
            current.subroutines = subroutines;
            queue.addFirst(current);
            return;
        }
        // The message carries this instruction's index and chain plus the predecessor's pc and its
        // conflicting chain.
        throw new ConversionException(
            decode("") + current.index + decode("") + decode("")
                + formatIndices(current.subroutines) + "\n"
                + decode("") + pc + decode("")
                + formatIndices(subroutines));
    }

    /**
     * Compares entries by reference and in order, so [A, B] and [B, A] differ.
     */
    private static boolean sameElements(BasicBlock[] a, BasicBlock[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a new array and leaves rest untouched; for entry B and rest [A] the result is [B, A].
     */
    private static BasicBlock[] prependArray(BasicBlock entry, BasicBlock[] rest) {
        BasicBlock[] result = new BasicBlock[1 + rest.length];
        result[0] = entry;
        for (int i = 0; i < rest.length; i++) {
            result[i + 1] = rest[i];
        }
        return result;
    }

    /**
     * Space-separated instruction indices, e.g. blocks with index 4 and 10 give "4 10".
     */
    static String formatIndices(BasicBlock[] nodes) {
        StringBuffer sb = new StringBuffer();
        if (nodes.length > 0) {
            sb.append(nodes[0].index);
        }
        for (int i = 1; i < nodes.length; i++) {
            sb.append(' ');
            sb.append(nodes[i].index);
        }
        return sb.toString();
    }

    private static void traceSubroutines(BasicBlock entry) {
        LinkedList queue = new LinkedList();
        // One shared empty array stands for code outside any subroutine.
        BasicBlock[] emptyEntries = new BasicBlock[0];
        entry.subroutines = emptyEntries;
        queue.addFirst(entry);

        while (!queue.isEmpty()) {
            // addFirst with removeLast makes the queue first-in first-out.
            BasicBlock cursor = (BasicBlock) queue.removeLast();
            // A call gives its target the caller's chain with the target prepended, e.g. [A]
            // becomes [B, A], while the following instruction keeps the caller's chain.
            if (cursor.opcode == 113) {
                BasicBlock link = BasicBlock.getBlock(cursor.operand);
                mergeSubroutine(queue, link, prependArray(link, cursor.subroutines), cursor.index);
                mergeSubroutine(queue, cursor.next, cursor.subroutines, cursor.index);
            } else {
                for (Branch branch = cursor.successors; branch != null; branch = branch.next) {
                    // Branches of kind 3 reset the chain to empty; all other kinds pass the
                    // current chain on.
                    switch (branch.kind) {
                        case 3:
                            mergeSubroutine(queue, branch.insn, emptyEntries, cursor.index);
                            break;
                        default:
                            mergeSubroutine(queue, branch.insn, cursor.subroutines, cursor.index);
                            break;
                    }
                }
            }
        }

        // instructions never reached are marked as removed
        for (BasicBlock current = entry; current != null; current = current.next) {
            // A chain still null means no path from the entry reached this instruction.
            if (current.subroutines == null) {
                current.opcode = -1;
            }
        }
    }

    /**
     * Maps each innermost subroutine entry to the opcode-114 instruction inside it.
     */
    private static Hashtable mapSubroutineEntries(BasicBlock root) {
        Hashtable result = new Hashtable(20);
        BasicBlock current = root;
        while (current != null) {
            if (current.opcode == 114) {
                BasicBlock[] entries = current.subroutines;
                // An opcode-114 instruction outside any subroutine is rejected.
                if (entries.length == 0) {
                    throw new ConversionException(decode("") + current.index);
                }
                int index = entries[0].index;
                // A second opcode-114 instruction for the same entry is rejected, so each entry
                // maps to at most one.
                if (result.containsKey(entries[0])) {
                    throw new ConversionException(decode("") + index);
                }
                result.put(entries[0], current);
            }
            current = current.next;
        }
        return result;
    }

    /**
     * Maps each subroutine entry to a boolean array of length maxLocals, true where a local slot
     * is read or written.
     */
    private static Hashtable buildRegisterUsage(BasicBlock root, int maxLocals) {
        Hashtable usage = new Hashtable(20);
        BasicBlock current = root;

        while (current != null) {
            switch (current.opcode) {
                // one-word local loads and stores
                case 21:
                case 22:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 40:
                case 41:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                    // Marks the slot for every subroutine in the chain, not only the innermost, so
                    // an outer subroutine's set includes accesses made in nested ones: operand 3
                    // in chain [B, A] sets bit 3 for both B and A.
                    for (int slot = 0; slot < current.subroutines.length; slot++) {
                        boolean[] bits = getUsageBits(usage, current.subroutines[slot], maxLocals);
                        bits[current.operand] = true;
                    }
                    break;
                // two-word local loads and stores
                case 23:
                case 32:
                case 33:
                case 34:
                case 35:
                case 42:
                case 51:
                case 52:
                case 53:
                case 54:
                    // The value spans operand and operand + 1; operand + 1 must stay below
                    // maxLocals or the array index fails.
                    for (int slot = 0; slot < current.subroutines.length; slot++) {
                        boolean[] bits = getUsageBits(usage, current.subroutines[slot], maxLocals);
                        bits[current.operand] = true;
                        bits[current.operand + 1] = true;
                    }
                    break;
                default:
                    break;
            }
            current = current.next;
        }
        return usage;
    }

    /**
     * Creates the all-false array on first use for a subroutine.
     */
    private static boolean[] getUsageBits(Hashtable usage, BasicBlock subroutine, int maxLocals) {
        boolean[] bits = (boolean[]) usage.get(subroutine);
        if (bits == null) {
            bits = new boolean[maxLocals];
            usage.put(subroutine, bits);
        }
        return bits;
    }

    private static void propagateUsage(BasicBlock root, Hashtable subroutines, Hashtable usage, int maxLocals) {
        BasicBlock current = root;
        while (current != null) {
            // Each call instruction is linked to its subroutine entry.
            if (current.opcode == 113) {
                BasicBlock block1 = BasicBlock.getBlock(current.operand);
                BasicBlock ret = (BasicBlock) subroutines.get(block1);
                boolean[] bits = (boolean[]) usage.get(block1);
                BasicBlock.link(current, block1);
                // ret is null when the subroutine has no opcode-114 instruction; such a call gets
                // no return or bypass link.
                if (ret != null) {
                    // The return link, kind 1, carries the slots the subroutine touches.
                    BasicBlock.link(ret, current.next, 1, bits);
                    // The bypass link, kind 2, carries the slots it leaves alone, e.g. bits [true,
                    // false, true] give [false, true, false].
                    boolean[] inverted = new boolean[bits.length];
                    for (int k = 0; k < bits.length; k++) {
                        inverted[k] = !bits[k];
                    }
                    BasicBlock.link(current, current.next, 2, inverted);
                }
            }
            current = current.next;
        }
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String s) {
        // XORs each character with one of five keys picked by its position modulo 5; XOR undoes
        // itself, so the same routine maps a string both ways.
        char[] cs = s.toCharArray();
        int i = 0;
        while (i < cs.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 3;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        }
        return new String(cs);
    }

}
