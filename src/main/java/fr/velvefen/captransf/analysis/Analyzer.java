/*
 * Infers which local-variable slots hold the same value and what type each value has. analyze
 * gives every instruction an empty slot array and queues all of them, then takes one at a time
 * from the tail and pushes its slot values back to each predecessor. transfer binds or releases
 * slots according to the predecessor's opcode, and mergeSlots fills or unions the predecessor's
 * slots and requeues it when a slot was newly filled. Once the queue is empty, the first
 * instruction's slots receive the receiver and parameter types, and each store then adds its stack
 * operand type.
 */
package fr.velvefen.captransf.analysis;

import fr.velvefen.captransf.bytecode.ClassDescriptor;
import fr.velvefen.captransf.bytecode.ClassType;
import fr.velvefen.captransf.bytecode.JarRewriter;
import fr.velvefen.captransf.bytecode.MethodDescriptor;
import fr.velvefen.captransf.bytecode.MethodRecord;
import fr.velvefen.captransf.bytecode.MethodType;
import fr.velvefen.captransf.bytecode.VerificationType;

import java.util.LinkedList;

/**
 * Propagates local variable values backwards over the control flow graph,
 * then seeds their types from the method signature and from the operands
 * that are stored into them.
 */

class Analyzer
{
    /**
     * Updates the local slots across one instruction: some opcodes bind a
     * one- or two-slot local to a value, others release it.
     */
    private static Value[]
    transfer (BasicBlock insn, Value[] slots)
    {
        switch (insn.opcode)
        {
        // Opcodes in this group bind the single slot named by the operand, so the slot keeps or
        // gains a value above the instruction.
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
        case 89:
        case 114:
        case 150:
            return setSlot (1, insn, insn.operand, slots);
        // Same binding for two-slot values, which also releases the slot after the operand.
        case 23:
        case 32:
        case 33:
        case 34:
        case 35:
        case 90:
        case 151:
            return setSlot (2, insn, insn.operand, slots);
        // Opcodes here release a one-slot local: above the instruction the slot holds nothing, so
        // predecessors receive no value in it.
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
            return clearSlot (1, insn, insn.operand, slots);
        // Two-slot release: both the operand slot and the one after it are emptied.
        case 42:
        case 51:
        case 52:
        case 53:
        case 54:
            return clearSlot (2, insn, insn.operand, slots);
        // These opcodes bind slot 0 as a one-slot value, whatever their operand.
        case 173:
        case 174:
        case 175:
        case 176:
        case 181:
        case 182:
        case 183:
        case 184:
            return setSlot (1, insn, 0, slots);
        // Any other opcode passes the array through unchanged without copying; the caller only
        // reads the result.
        default:
            return slots;
        }
    }

    

    /**
     * Binds slot index to a value of the given width, reusing any value already flowing in from
     * successors so both become the same variable; e.g. size 2 at index 3 with slots[3] null puts
     * new Value(2) in slot 3, empties slot 4 and records that value on insn.
     */
    private static Value[] setSlot
    (int size, BasicBlock insn, int index, Value[] slots)
    {
        // The array is cloned because it may be a successor's own localValues; writing into it
        // would change that instruction's state.
        slots = (Value[]) slots.clone ();
        if (slots[index] == null)
        {
            slots[index] = new Value (size);
        }
        // The upper half of a two-slot value holds no value of its own.
        if (size == 2) slots[index + 1] = null;

        // insn.value is overwritten on each pass, so the instruction ends up bound to the value
        // seen by its latest propagation.
        insn.value = slots[index];
        return slots;
    }


    /**
     * Ends the live range of slot index: the instruction is bound to the value that reached it
     * from its successors, and the returned copy has that slot, plus its upper half for size 2,
     * empty. If nothing reached the slot, insn.value stays null and checkOperand later skips the
     * instruction.
     */
    private static Value[] clearSlot
    (int size, BasicBlock insn, int index, Value[] slots)
    {
        // bind the instruction to the value the slot held
        if (insn.value == null && slots[index] != null)
        {
            // Only the first value seen is kept; later passes leave insn.value as it is.
            insn.value = slots[index];
        }
        slots = (Value[]) slots.clone ();
        slots[index] = null;
        if (size == 2) slots[index + 1] = null;

        return slots;
    }



    /**
     * Merges a state arriving from a successor into insn.localValues. An empty slot takes the
     * incoming value and marks insn for another pass. A filled slot is unioned with the incoming
     * value without requeueing. A slot goes from empty to filled at most once, so each instruction
     * is requeued at most once per slot, which bounds the loop in analyze.
     */
    static private void
    mergeSlots (BasicBlock insn, Value[] slots, LinkedList queue)
    {
        boolean changed = false;
        for (int i = 0; i < slots.length; i++)
        {
            if (slots[i] == null) continue;
            if (insn.localValues[i] == null)
            {
                insn.localValues[i] = slots[i];
                changed = true;
            }
            else
            {
                insn.localValues[i].union (slots[i]);
            }
        }
        // addFirst puts insn at the head while analyze removes from the tail, so requeued
        // instructions wait behind those already pending.
        if (changed) queue.addFirst (insn);
    }


    // Propagate the local slot values from an instruction back to its
    // predecessors

    static private void
    propagate (BasicBlock insn, LinkedList queue)
    {
        // Walks the linked predecessor list, and each predecessor receives its own filtered state.
        for (Branch predecessor = insn.predecessors;
        predecessor != null; predecessor = predecessor.next)
        {
            Value[] outputState;
            switch (predecessor.kind)
            {
            // Both mask kinds forward only the slots whose mask entry is true; e.g. mask
            // {true,false,true} keeps slots 0 and 2, and positions beyond the mask stay empty.
            case Branch.KIND_MASK:
            case Branch.KIND_NEGATED_MASK:
                outputState = new Value[insn.localValues.length];

                for (int i = 0; i < predecessor.mask.length; i++)
                {
                    boolean used = predecessor.mask[i];
                    if (used) outputState[i] = insn.localValues[i];
                }
                break;
            // Other kinds forward every slot.
            default:
                outputState = insn.localValues;
                break;
            }

            // Applying the predecessor's own effect gives the slots as they stand just above that
            // predecessor, which is what is merged into it.
            outputState = transfer (predecessor.insn, outputState);
            mergeSlots (predecessor.insn, outputState, queue);
        }
    }


    /**
     * Sets the type on the root of the value held in a slot of insn; a slot that nothing reached
     * is left alone.
     */
    static private void
    setSlotType (BasicBlock insn, int slot, VerificationType type)
    {
        Value data = insn.localValues[slot];
        if (data == null) return;
        // The type is stored on the root so every slot unioned with this one shares it.
        data = data.find ();
        data.type = type;
    }


    /**
     * Seed the type of the value written by a store from the stored operand
     * on the stack, merging it with any type already known.
     */

    static private void
    checkOperand (BasicBlock insn)
    {
        VerificationType type;
        switch (insn.opcode)
        {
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
            // One-slot stores take the operand at the top of the stack; e.g. depth 3 reads
            // outputTypes[2].
            type = insn.outputTypes[insn.depth - 1];
            break;
        case 42:
        case 51:
        case 52:
        case 53:
        case 54:
            // Two-slot stores read two entries below the depth; e.g. depth 4 reads outputTypes[2].
            type = insn.outputTypes[insn.depth - 2];
            break;
        default:
            return;
        }
        Value data = insn.value;
        // Stores that no value reached have no binding and are skipped.
        if (data == null) return;
        data = data.find ();
        // A value with no type yet simply takes the operand's type.
        if (data.type == null)
        {
            data.type = type;
            return;
        }
        else
        {
            // Otherwise the operand type is merged with the known type, and a null result means
            // the two cannot be reconciled.
            data.type = type.merge (data.type);
        }
        if (data.type == null)
        {
            // The message joins the instruction label and the value's description.
            throw new ConversionException
                (
                 new StringBuffer ()
                 .append (decode
                                (""))
                 .append (insn.label)
                 .append (decode
                                (""))
                 .append (data.toString ())
                 .toString ()
                );
        }
    }

    
    /**
     * Runs the whole analysis for one method body. first must head the instruction list linked
     * through next, and the slot count comes from the code record's local count. Afterwards every
     * instruction has localValues and possibly a value, and the values carry types.
     */
    static void analyze
    (ClassDescriptor clazz, MethodDescriptor method,
    MethodRecord code, BasicBlock first)
    {
        int typeStackCount;
        typeStackCount = code.getLocalCount ();

        LinkedList queue = new LinkedList ();

        // Every instruction starts with empty slots and is queued in list order.
        for (BasicBlock insn = first; insn != null; insn = insn.next)
        {
            insn.localValues = new Value[typeStackCount];
            queue.addLast (insn);
        }
        // Reset must come before propagation because every Value constructor appends to Value.all;
        // it also restarts ids at 0.
        Value.reset ();

        // Taking from the tail visits later instructions first, which suits the backward direction
        // of the propagation.
        while (! queue.isEmpty ())
        {
            propagate
                (
                 (BasicBlock) queue.removeLast (),
                 queue
                );
        }
        
        // Populate the first entry of the local array with the "this" type
        BasicBlock insn;

        // The method descriptor is read from JarRewriter.types at the method's type offset and
        // parsed to get the parameter types.
        MethodType methodType =
            MethodType.parseCompact
                (
                 JarRewriter.types
                 .getDescriptorAt
                (
                 method.getTypeOffset ()
                )
                );

        int offset = 0;

        // flag 8 marks a static method, which has no "this"
        if ((method.getAccessFlags () & 8) == 0)
        {
            setSlotType
                (first, offset++, new ClassType (clazz.getThisClassRef ()));
        }

        // Each parameter takes the next slot, one per parameter, after the receiver if there is
        // one; e.g. an instance method with two parameters types slots 0, 1 and 2.
        for (int i = 0; i < methodType.parameters.length; i++)
        {
            setSlotType
                (first, offset++,
                methodType.parameters [i].normalize ());
        }

        // Store types are added only after propagation, so all unions are in place and each store
        // updates the shared root.
        for (insn = first;
        insn != null; insn = insn.next)
        {
            checkOperand (insn);
        }
    }

    // Strings are stored XOR-masked with a five-value key
    private static String decode (String s)
    {
        // Each character is XORed with the key entry at its position modulo 5, so applying decode
        // twice gives back the input.
        char[] chars = s.toCharArray ();
        int i = 0;
        while (i < chars.length)
        {
            chars[i] ^=
                (new int[]{119, 93, 75, 22, 110})[i % 5];
            i++;
        }
        return new String (chars);
    }
}
