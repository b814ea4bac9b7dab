/*
 * Rewrites the instruction list so that no operand stack value is left on the stack when control
 * jumps. collectSlots first builds, for each marked instruction with a non-empty stack, an array
 * of Value objects describing that stack. rewriteStack then walks the list once: before each
 * branch it stores the target's stack values into locals, and on the fall-through path it loads
 * them back. At each target it loads them, and stores them first when the previous instruction
 * falls into it. All stores and loads for one target share its Value objects, and switch targets
 * are joined through Value.union.
 */
package fr.velvefen.captransf.analysis;

import fr.velvefen.captransf.bytecode.LookupSwitch;
import fr.velvefen.captransf.bytecode.TableSwitch;
import fr.velvefen.captransf.bytecode.VerificationType;

import java.util.BitSet;
import java.util.Hashtable;

/**
 * Moves operand stack contents into local variables around branches,
 * so that no value stays on the stack across a branch or a branch target.
 */
class StackRewriter {

    /**
     * Inserts local variable stores before branches and loads at branch targets.
     */
    static void rewriteStack(BasicBlock block) {
        // Keys are instruction indices boxed as Integer; targets whose stack is empty have no
        // entry, so nothing is inserted for them.
        Hashtable blockSlots = collectSlots(block);
        BasicBlock current = block;
        // The first instruction has no predecessor that falls into it.
        boolean previousFallsThrough = false;

        while (current != null) {
            BasicBlock nextBlock = current.next;
            int opcode = current.opcode;
            boolean fallsThrough;
            // goto, ret, table/lookup switches, returns, athrow, goto_w never fall through
            switch (opcode) {
                case 112:
                case 114:
                case 115:
                case 116:
                case 117:
                case 118:
                case 119:
                case 120:
                case 121:
                case 122:
                case 147:
                case 168:
                    fallsThrough = false;
                    break;
                default:
                    fallsThrough = true;
                    break;
            }

            // Non-null only when this instruction is itself a branch target with a non-empty
            // stack.
            Value[] liveVector = (Value[]) blockSlots.get(new Integer(current.index));
            Value[] stackVector;
            switch (current.opcode) {
                // conditional branches, goto and their wide forms
                case 96:
                case 97:
                case 98:
                case 99:
                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                case 111:
                case 112:
                case 152:
                case 153:
                case 154:
                case 155:
                case 156:
                case 157:
                case 158:
                case 159:
                case 160:
                case 161:
                case 162:
                case 163:
                case 164:
                case 165:
                case 166:
                case 167:
                case 168:
                    // Stores for a branch go to the target's own vector, so the loads inserted at
                    // the target read the same locals.
                    stackVector = (Value[]) blockSlots.get(new Integer(current.operand));
                    break;
                case 115:
                case 116:
                    // The default target's vector is stored, and every other target's values are
                    // joined to it so they end up in the same locals.
                    stackVector = (Value[]) blockSlots.get(new Integer(((TableSwitch) current.extra).defaultTarget));
                    joinSlots(blockSlots, stackVector, ((TableSwitch) current.extra).targets);
                    break;
                case 117:
                case 118:
                    stackVector = (Value[]) blockSlots.get(new Integer(((LookupSwitch) current.extra).defaultTarget));
                    joinSlots(blockSlots, stackVector, ((LookupSwitch) current.extra).targets);
                    break;
                default:
                    stackVector = null;
                    break;
            }

            // number of stack words the branch itself consumes
            int consumed;
            switch (current.opcode) {
                case 96:
                case 97:
                case 98:
                case 99:
                case 100:
                case 101:
                case 102:
                case 103:
                case 115:
                case 117:
                case 152:
                case 153:
                case 154:
                case 155:
                case 156:
                case 157:
                case 158:
                case 159:
                    consumed = 1;
                    break;
                case 104:
                case 105:
                case 106:
                case 107:
                case 108:
                case 109:
                case 110:
                case 111:
                case 116:
                case 118:
                case 160:
                case 161:
                case 162:
                case 163:
                case 164:
                case 165:
                case 166:
                case 167:
                    consumed = 2;
                    break;
                default:
                    consumed = 0;
                    break;
            }

            // A fall-through arrival must also leave the stack in locals, so stores are inserted
            // before the target's loads, matching what a jump would leave.
            if (liveVector != null && previousFallsThrough) {
                insertStores(current, liveVector, 0);
            }
            if (liveVector != null) {
                // The target's label is passed to the first inserted load, so jumps land on the
                // loads.
                insertLoads(current, liveVector, current.index);
            }
            if (stackVector != null) {
                // Stores skip the consumed words, which the branch still needs on top of the
                // stack.
                insertStores(current, stackVector, consumed);
            }
            if (liveVector != null) {
                // The label now lives on the inserted load, so the original instruction drops it.
                current.index = -1;
            }
            if (stackVector != null && fallsThrough) {
                // When the branch is not taken, the next instruction reloads the stored values; -1
                // means the loads get no label.
                insertLoads(nextBlock, stackVector, -1);
            }
            current = nextBlock;
            previousFallsThrough = fallsThrough;
        }
    }

    /**
     * Maps the label of each marked instruction with a non-empty stack to the values on its stack.
     */
    private static Hashtable collectSlots(BasicBlock block) {
        // A bit set indexed by instruction index selects which instructions are considered.
        BitSet usedLocals = BasicBlock.collectUsedLocals(block);
        Hashtable map = new Hashtable(10);

        for (BasicBlock current = block; current != null; current = current.next) {
            if (current.opcode == 113) {
                // A call instruction (opcode 113) must be reached with an empty stack, otherwise
                // conversion stops.
                if (current.depth != 0) {
                    throw new ConversionException(decode("") + current.index);
                }
            } else if (usedLocals.get(current.index) && current.depth != 0) {
                map.put(new Integer(current.index),
                        makeSlots(current.outputTypes, current.depth));
            }
        }

        return map;
    }

    /**
     * Joins the stack values of the other targets of a switch with those of its
     * first target, which are the ones stored before the switch.
     */
    private static void joinSlots(Hashtable blockSlots, Value[] stored, int[] targets) {
        // Targets without an entry are skipped, and so are null slots, which are the unused words
        // after a wide value.
        for (int i = 0; i < targets.length; i++) {
            Value[] vector = (Value[]) blockSlots.get(new Integer(targets[i]));
            for (int slot = 0; vector != null && slot < vector.length; slot++) {
                if (vector[slot] != null) {
                    vector[slot].union(stored[slot]);
                }
            }
        }
    }

    /**
     * Allocates one Value per stack entry; wider types leave the following slots empty.
     */
    private static Value[] makeSlots(VerificationType[] slotTypes, int totalSlots) {
        // For a type of width 2 at index 0, index 0 holds a Value and index 1 stays null.
        Value[] vector = new Value[totalSlots];
        int idx = 0;

        while (idx < totalSlots) {
            vector[idx] = new Value(slotTypes[idx]);
            idx += slotTypes[idx].getWidth();
        }

        return vector;
    }

    /**
     * Inserts aload/sload/iload instructions for the given values at the given instruction.
     */
    private static void insertLoads(BasicBlock anchor, Value[] toLoad, int localIndex) {
        // Every inserted load shares one array: the anchor's local values followed by the loaded
        // ones.
        Value[] merged = new Value[anchor.localValues.length + toLoad.length];
        System.arraycopy(anchor.localValues, 0, merged, 0, anchor.localValues.length);
        System.arraycopy(toLoad, 0, merged, anchor.localValues.length, toLoad.length);

        int slot = 0;

        while (slot < toLoad.length) {
            Value value = toLoad[slot];
            if (value != null) {
                VerificationType vt = value.type;
                int localType;

                // The load opcode depends on the type: INT and SHORT each have their own, and
                // every other type uses a third.
                if (vt == VerificationType.INT) {
                    localType = 23;
                } else if (vt == VerificationType.SHORT) {
                    localType = 22;
                } else {
                    localType = 21;
                }

                BasicBlock loadSlot = new BasicBlock(localIndex, localType, -1);
                loadSlot.value = value;
                // The load's depth is the stack position the value returns to.
                loadSlot.depth = slot;
                loadSlot.localValues = merged;
                anchor.insertAfter(loadSlot);

                // Only the first inserted load carries the label.
                localIndex = -1;
            }
            slot++;
        }
    }

    /**
     * Inserts astore/sstore/istore instructions for the given values, preceded by
     * swap_x (or dup_x and pop2) when words consumed by the branch lie above them.
     * Values are stored in reverse order.
     */
    private static void insertStores(BasicBlock anchor, Value[] vector, int skipSlots) {
        // As in insertLoads, all inserted instructions share one array of the anchor's values
        // followed by the stored ones.
        Value[] merged = new Value[anchor.localValues.length + vector.length];
        System.arraycopy(anchor.localValues, 0, merged, 0, anchor.localValues.length);
        System.arraycopy(vector, 0, merged, anchor.localValues.length, vector.length);

        // Stores run from the top of the stack down, since only the topmost value can be stored
        // next.
        int slot = vector.length - 1;

        while (slot >= 0) {
            Value value = vector[slot];
            if (value != null) {
                VerificationType vt = value.type;
                int localType;

                if (vt == VerificationType.INT) {
                    localType = 42;
                } else if (vt == VerificationType.SHORT) {
                    localType = 41;
                } else {
                    localType = 40;
                }

                // Depth counts the branch's own words, the slot and the value's kind, e.g.
                // skipSlots 2, slot 1, kind 1 gives 4.
                int effectiveDepth = skipSlots + slot + value.kind;
                // When the branch consumes words lying above the value, a swap first brings the
                // value above them; with no consumed words the store follows directly.
                switch (skipSlots) {
                    case 1: {
                        BasicBlock swapBlock = new BasicBlock(-1, 64, 1, value.kind);
                        swapBlock.depth = effectiveDepth;
                        swapBlock.localValues = merged;
                        anchor.insertAfter(swapBlock);
                        break;
                    }
                    case 2: {
                        // The dup_x and pop2 pair is used only for kind 1 values while
                        // CapConverter.traceParse is set.
                        boolean useDup = (value.kind == 1) && CapConverter.traceParse;
                        if (useDup) {
                            // dup_x 2,3 followed by pop2 has the effect of swap_x 2,1
                            BasicBlock dupXBlock = new BasicBlock(-1, 63, 2, 3);
                            dupXBlock.depth = effectiveDepth;
                            dupXBlock.localValues = merged;
                            anchor.insertAfter(dupXBlock);

                            BasicBlock popBlock = new BasicBlock(-1, 60);
                            // pop2 sits two words deeper than the dup_x because dup_x has just
                            // pushed two extra words.
                            popBlock.depth = effectiveDepth + 2;
                            popBlock.localValues = merged;
                            anchor.insertAfter(popBlock);
                            break;
                        }
                        BasicBlock swapBlock = new BasicBlock(-1, 64, 2, value.kind);
                        swapBlock.depth = effectiveDepth;
                        swapBlock.localValues = merged;
                        anchor.insertAfter(swapBlock);
                        // Only the swap_x path is counted in the statistics; the dup_x and pop2
                        // path is not.
                        fr.velvefen.captransf.bytecode.stats.Statistics.countSwap();
                        break;
                    }
                    default:
                        break;
                }

                BasicBlock storeBlock = new BasicBlock(-1, localType, -1);
                storeBlock.value = value;
                storeBlock.depth = effectiveDepth;
                storeBlock.localValues = merged;
                anchor.insertAfter(storeBlock);
            }

            slot--;
        }
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String s) {
        // Applies the same position-modulo-5 XOR as FlowAnalyzer.decode, with a different set of
        // five keys.
        char[] cs = s.toCharArray();
        int i = 0;
        while (i < cs.length) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 119;
                    break;
                case 1:
                    key = 49;
                    break;
                case 2:
                    key = 86;
                    break;
                case 3:
                    key = 57;
                    break;
                default:
                    key = 111;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
            i++;
        }
        return new String(cs);
    }

}
