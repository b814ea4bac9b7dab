/*
 * Checks the stack and local types of one method's instruction blocks by running each instruction
 * over types instead of values and carrying the results to the blocks that follow. analyzeMethod
 * gives the entry block the receiver and parameter types and an empty stack, then drains a
 * first-in first-out worklist through processBlock. processBlock runs executeInstruction on copies
 * of the block's types, and propagateFrame merges the result into each successor, queuing it again
 * only when its types change. Opcodes without their own case use the transitions table, so
 * initTransitions must run before any method is analyzed. An INT takes two words, INT then
 * INT_SECOND_HALF, on the stack and in the locals, and every failure raises ConversionException
 * carrying the block label.
 */
package fr.velvefen.captransf.analysis;

import fr.velvefen.captransf.bytecode.ArrayType;
import fr.velvefen.captransf.bytecode.ByteCursor;
import fr.velvefen.captransf.bytecode.ClassDescriptor;
import fr.velvefen.captransf.bytecode.ClassType;
import fr.velvefen.captransf.bytecode.ConstantPoolEntry;
import fr.velvefen.captransf.bytecode.JarRewriter;
import fr.velvefen.captransf.bytecode.MethodDescriptor;
import fr.velvefen.captransf.bytecode.MethodLookup;
import fr.velvefen.captransf.bytecode.MethodRecord;
import fr.velvefen.captransf.bytecode.MethodType;
import fr.velvefen.captransf.bytecode.NullType;
import fr.velvefen.captransf.bytecode.PrimitiveType;
import fr.velvefen.captransf.bytecode.RefResolver;
import fr.velvefen.captransf.bytecode.UninitializedType;
import fr.velvefen.captransf.bytecode.VerificationType;

import java.util.LinkedList;

/**
 *  Verifies the types of a method's bytecode by propagating the
 *  stack and local types through its basic blocks.
 */
class TypeVerifier {

    /**
     *  Marks the locals masked out at a join point; a block whose
     *  input types hold it is not queued again.
     */
    private static VerificationType topType = new PrimitiveType(-1);

    /**
     *  Stack effect of each opcode that has no special handling.  The
     *  index is the opcode.  A row lists the types popped from the
     *  stack (deepest first) up to the first null, then the types
     *  pushed up to the next null.  A null row marks an opcode that
     *  is handled separately or not supported.
     */
    private static VerificationType[][] transitions;

    /**
     *  Processes a method body and makes types deduction of the
     *  verification algorithm.
     */
    static void analyzeMethod(ClassDescriptor clazz, MethodDescriptor method,
                              MethodRecord code, BasicBlock first) {
        // maxStack and maxLocals set the length of every stack and locals array made for this
        // method; processBlock copies these lengths, so all frames of one method have the same
        // size.
        int maxStack = code.getMaxStack();
        int maxLocals = code.getLocalCount();
        /*
         *  Access the method type.
         */
        MethodType type =
            MethodType.parseCompact(JarRewriter.types.getDescriptorAt(method.getTypeOffset()));
        // The normalized return type is passed to every executeInstruction call, where opcodes 119
        // to 122 check their returned value against it.
        VerificationType result = type.returnType.normalize();
        /*
         *  Define the local types and the value stack.
         */
        VerificationType[] locals = new VerificationType[maxLocals];
        VerificationType[] stack = new VerificationType[maxStack];
        /*
         *  Static methods (flag 8) have no receiver in local 0.
         */
        int localCount;
        // Bit 8 of the access flags selects the static case; otherwise local 0 holds the receiver
        // typed as this class and the parameters start at local 1.
        if ((method.getAccessFlags() & 8) != 0) {
            localCount = 0;
        } else {
            locals[0] = new ClassType(clazz.getThisClassRef());
            localCount = 1;
        }
        // pushArgs writes one normalized entry per parameter from localCount on; all other locals
        // stay null, which expectType and checkReference reject, so a local read before any store
        // fails. Example: an instance method with two parameters fills locals 0, 1 and 2.
        pushArgs(type, locals, localCount);
        // The locals become the entry block's input types and the empty array its output types;
        // depth 0 means no stack entry is live yet.
        first.inputTypes = locals;
        first.outputTypes = stack;
        first.depth = 0;
        /*
         *  Trace all paths starting from the first block and verify
         *  the agreement at the join points.
         */
        LinkedList tail = new LinkedList();
        // Blocks are added at the front and removed from the back, so the list acts as a first-in
        // first-out queue and blocks run in the order they were reached or changed.
        tail.addFirst(first);
        while (!tail.isEmpty()) {
            // processBlock may add successors to tail while the loop runs; the loop ends once no
            // propagation queues a block any more.
            processBlock(result, (BasicBlock) tail.removeLast(), tail);
        }
        /*
         *  Verify that all reachable blocks are typed.
         */
        for (BasicBlock block = first; block != null; block = block.next) {
            // A block still lacking its types was never reached by propagation; blocks with opcode
            // -1 are exempt, and any other such block fails the whole method with its label
            // appended to the message.
            if ((block.inputTypes == null || block.outputTypes == null)
                && block.opcode != -1) {
                throw new ConversionException(decrypt("") + block.label);
            }
        }
    }

    /**
     * Must run before analyzeMethod, since the default case of executeInstruction indexes
     * transitions; the ClassType entries capture RefResolver.rootClassRef and
     * RefResolver.throwableClassRef as they are at the moment this runs.
     */
    static void initTransitions() {
        // Each row uses the pop-then-push layout of transitions and must contain two nulls,
        // because copyStackValues scans for both. Example: row 1 pops nothing and pushes NULL; row
        // 39 pops an INT_ARRAY and a SHORT and pushes INT followed by INT_SECOND_HALF. Rows
        // pushing INT list the second half themselves because copyStackValues copies entries as
        // written, unlike pushType.
        transitions = new VerificationType[][] {
            /* 0 */
            { null, null },
            /* 1 */
            { null, VerificationType.NULL, null },
            /* 2 - 8 */
            { null, VerificationType.SHORT, null },
            { null, VerificationType.SHORT, null },
            { null, VerificationType.SHORT, null },
            { null, VerificationType.SHORT, null },
            { null, VerificationType.SHORT, null },
            { null, VerificationType.SHORT, null },
            { null, VerificationType.SHORT, null },
            /* 9 - 15 */
            { null, VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { null, VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { null, VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { null, VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { null, VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { null, VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { null, VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            /* 16 - 17 */
            { null, VerificationType.SHORT, null },
            { null, VerificationType.SHORT, null },
            /* 18 - 20 */
            { null, VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { null, VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { null, VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            /* 21 - 36 */
            null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null,
            /* 37 */
            { VerificationType.BYTE_ARRAY, VerificationType.SHORT, null,
              VerificationType.SHORT, null },
            /* 38 */
            { VerificationType.SHORT_ARRAY, VerificationType.SHORT, null,
              VerificationType.SHORT, null },
            /* 39 */
            { VerificationType.INT_ARRAY, VerificationType.SHORT, null,
              VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            /* 40 - 54 */
            null, null, null, null, null,
            null, null, null, null, null,
            null, null, null, null, null,
            /* 55 */
            { new ArrayType(new ClassType(RefResolver.rootClassRef)), VerificationType.SHORT,
              new ClassType(RefResolver.rootClassRef), null, null },
            /* 56 */
            { VerificationType.BYTE_ARRAY, VerificationType.SHORT, VerificationType.SHORT, null, null },
            /* 57 */
            { VerificationType.SHORT_ARRAY, VerificationType.SHORT, VerificationType.SHORT, null, null },
            /* 58 */
            { VerificationType.INT_ARRAY, VerificationType.SHORT,
              VerificationType.INT, VerificationType.INT_SECOND_HALF, null, null },
            /* 59 - 64 */
            null, null, null, null, null, null,
            /* 65 - 74 */
            { VerificationType.SHORT, VerificationType.SHORT, null, VerificationType.SHORT, null },
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, VerificationType.INT, VerificationType.INT_SECOND_HALF, null,
              VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, VerificationType.SHORT, null },
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, VerificationType.INT, VerificationType.INT_SECOND_HALF, null,
              VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, VerificationType.SHORT, null },
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, VerificationType.INT, VerificationType.INT_SECOND_HALF, null,
              VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, VerificationType.SHORT, null },
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, VerificationType.INT, VerificationType.INT_SECOND_HALF, null,
              VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, VerificationType.SHORT, null },
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, VerificationType.INT, VerificationType.INT_SECOND_HALF, null,
              VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            /* 75 */
            { VerificationType.SHORT, null, VerificationType.SHORT, null },
            /* 76 */
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, null,
              VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            /* 77 - 88 */
            { VerificationType.SHORT, VerificationType.SHORT, null, VerificationType.SHORT, null },
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, VerificationType.INT, VerificationType.INT_SECOND_HALF, null,
              VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, VerificationType.SHORT, null },
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, VerificationType.INT, VerificationType.INT_SECOND_HALF, null,
              VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, VerificationType.SHORT, null },
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, VerificationType.INT, VerificationType.INT_SECOND_HALF, null,
              VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, VerificationType.SHORT, null },
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, VerificationType.INT, VerificationType.INT_SECOND_HALF, null,
              VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, VerificationType.SHORT, null },
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, VerificationType.INT, VerificationType.INT_SECOND_HALF, null,
              VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, VerificationType.SHORT, null },
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, VerificationType.INT, VerificationType.INT_SECOND_HALF, null,
              VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            /* 89 - 90 */
            null, null,
            /* 91 */
            { VerificationType.SHORT, null, VerificationType.SHORT, null },
            /* 92 */
            { VerificationType.SHORT, null, VerificationType.INT, VerificationType.INT_SECOND_HALF, null },
            /* 93 */
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, null, VerificationType.SHORT, null },
            /* 94 */
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, null, VerificationType.SHORT, null },
            /* 95 */
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, VerificationType.INT, VerificationType.INT_SECOND_HALF, null,
              VerificationType.SHORT, null },
            /* 96 - 101 */
            { VerificationType.SHORT, null, null },
            { VerificationType.SHORT, null, null },
            { VerificationType.SHORT, null, null },
            { VerificationType.SHORT, null, null },
            { VerificationType.SHORT, null, null },
            { VerificationType.SHORT, null, null },
            /* 102 - 103 */
            { new ClassType(RefResolver.rootClassRef), null, null },
            { new ClassType(RefResolver.rootClassRef), null, null },
            /* 104 - 105 */
            { new ClassType(RefResolver.rootClassRef), new ClassType(RefResolver.rootClassRef), null, null },
            { new ClassType(RefResolver.rootClassRef), new ClassType(RefResolver.rootClassRef), null, null },
            /* 106 - 111 */
            { VerificationType.SHORT, VerificationType.SHORT, null, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, null },
            /* 112 */
            { null, null },
            /* 113 - 114 */
            null, null,
            /* 115 */
            { VerificationType.SHORT, null, null },
            /* 116 */
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, null, null },
            /* 117 */
            { VerificationType.SHORT, null, null },
            /* 118 */
            { VerificationType.INT, VerificationType.INT_SECOND_HALF, null, null },
            /* 119 - 146 */
            null, null, null, null, null, null, null,
            null, null, null, null, null, null, null,
            null, null, null, null, null, null, null,
            null, null, null, null, null, null, null,
            /* 147 */
            { new ClassType(RefResolver.throwableClassRef), null, null },
            /* 148 */
            null,
            /* 149 */
            { new ClassType(RefResolver.rootClassRef), null, VerificationType.SHORT, null },
            /* 150 - 151 */
            null, null,
            /* 152 - 157 */
            { VerificationType.SHORT, null, null },
            { VerificationType.SHORT, null, null },
            { VerificationType.SHORT, null, null },
            { VerificationType.SHORT, null, null },
            { VerificationType.SHORT, null, null },
            { VerificationType.SHORT, null, null },
            /* 158 - 159 */
            { new ClassType(RefResolver.rootClassRef), null, null },
            { new ClassType(RefResolver.rootClassRef), null, null },
            /* 160 - 161 */
            { new ClassType(RefResolver.rootClassRef), new ClassType(RefResolver.rootClassRef), null, null },
            { new ClassType(RefResolver.rootClassRef), new ClassType(RefResolver.rootClassRef), null, null },
            /* 162 - 167 */
            { VerificationType.SHORT, VerificationType.SHORT, null, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, null },
            { VerificationType.SHORT, VerificationType.SHORT, null, null },
            /* 168 */
            { null, null },
            /* 169 - 191 */
            null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null, null,
            null, null, null, null, null, null, null
        };
    }

    /**
     *  Attempts to push the specified type into the stack
     *  represented by the specified array.  The items are pushed at
     *  increasing positions of the array starting from #0.
     */
    private static int pushType(VerificationType[] stack, int fill,
                                VerificationType type) {
        // The bound is checked before writing, so a full stack throws instead of running past the
        // array.
        if (fill >= stack.length) {
            throw new ConversionException(decrypt(""));
        }
        stack[fill] = type;
        // An INT fills two words: the recursive call writes INT_SECOND_HALF above it under the
        // same bound. Example: fill 3 in a stack of 5 stores INT at 3 and INT_SECOND_HALF at 4 and
        // returns 5; with a stack of 4 the second call throws.
        if (type == VerificationType.INT) {
            return pushType(stack, fill + 1, VerificationType.INT_SECOND_HALF);
        } else {
            return fill + 1;
        }
    }

    /**
     *  Attempts to pop the specified type from the stack
     *  represented by the specified array.  The items are popped from
     *  decreasing positions of the array.
     */
    private static int popType(VerificationType[] stack, int fill,
                               VerificationType type) {
        /*
         *  A two-word type pops its second word first.
         */
        if (type == VerificationType.INT) {
            // For INT the top word must be INT_SECOND_HALF, then the word below is checked against
            // INT, so both halves go and the result is fill minus 2.
            fill = popType(stack, fill, VerificationType.INT_SECOND_HALF);
        }
        // An empty stack throws rather than reading index -1.
        if (fill <= 0) {
            throw new ConversionException(decrypt(""));
        } else {
            VerificationType actual = stack[fill - 1];
            // The stack entry's isAssignableFrom must accept the requested type; on success only
            // the fill shrinks, and the old entry stays in the array until a later push overwrites
            // it.
            if (actual.isAssignableFrom(type)) {
                return fill - 1;
            } else {
                throw new ConversionException(decrypt("")
                                           + type.toString()
                                           + decrypt("")
                                           + actual.toString());
            }
        }
    }

    /**
     *  Checks the top of the stack against the types popped by a
     *  transition row and pushes the types the row yields.
     */
    private static int copyStackValues(VerificationType[] input,
                                       VerificationType[] output,
                                       int fill) {
        /*
         *  Find the number of popped types.
         */
        int depth = 0;
        // The popped types run from index 0 up to the first null, so depth counts them; a row that
        // starts with null pops nothing.
        while (input[depth] != null) {
            depth++;
        }
        // A row popping more words than the stack holds throws before any index below 0 is read.
        if (depth > fill) {
            throw new ConversionException(decrypt(""));
        }
        /*
         *  Check the correspondence.
         */
        for (int i = 0; i < depth; ++i) {
            VerificationType expected = input[i];
            // The row's types line up with the top depth entries, its first entry matching the
            // deepest. Example: with fill 5 and a row popping two types, row entries 0 and 1 are
            // checked against output[3] and output[4].
            VerificationType actual = output[fill - depth + i];
            if (!actual.isAssignableFrom(expected)) {
                throw new ConversionException(decrypt("") + i
                                           + decrypt("") + expected.toString()
                                           + decrypt("") + actual.toString());
            }
        }
        /*
         *  Copy the pushed types.
         */
        int out = fill - depth;
        // Pushed types start just after the first null and stop at the next one; they overwrite
        // the popped words from fill - depth on, with the bound checked for each word. Example:
        // row 39 at fill 5 starts out at 3, puts INT at 3 and INT_SECOND_HALF at 4, and returns 5.
        for (int i = depth + 1; input[i] != null; ++i) {
            if (out >= output.length) {
                throw new ConversionException(decrypt(""));
            }
            output[out++] = input[i];
        }
        // The result is the new stack depth; entries above it are stale and ignored by every
        // caller.
        return out;
    }

    /**
     *  Checks the arguments of a method call on the stack before the
     *  given position, including the receiver when one is given, and
     *  pushes the return type.  The new stack depth is returned.
     */
    private static int checkArgs(MethodType type, ClassType implied,
                                 VerificationType[] stack, int fill) {
        /*
         *  Find the total number of arguments including the
         *  implicit argument.
         */
        int argCount = type.getParameterCount();
        // A non-null implied type means the call has a receiver, counted as one extra argument
        // below the explicit ones.
        boolean hasImplied = (implied != null);
        if (hasImplied) {
            ++argCount;
        }
        /*
         *  Check if the first argument is of the appropriate type.
         */
        if (argCount > fill) {
            // Fewer stack entries than arguments throws before any negative index is read.
            throw new ConversionException(decrypt(""));
        } else if (hasImplied) {
            // The receiver is the deepest argument. Example: two parameters and a receiver at fill
            // 5 put the receiver at stack[2] and the parameters at stack[3] and stack[4].
            VerificationType actualThis = stack[fill - argCount];
            if (!actualThis.isAssignableFrom(implied)) {
                throw new ConversionException(decrypt(""));
            }
        }
        /*
         *  Check if each of the following arguments correspond to
         *  their appropriate types.
         */
        VerificationType[] expected =
            new VerificationType[argCount];
        // expected is filled from index start so each index matches the same offset above fill -
        // argCount on the stack; index 0 stays null when there is a receiver, since it was checked
        // above.
        int start = (hasImplied) ? 1 : 0;
        pushArgs(type, expected, start);
        for (int i = start; i < argCount; i++) {
            VerificationType actual = stack[fill - argCount + i];
            VerificationType requirement = expected[i];
            if (!actual.isAssignableFrom(requirement)) {
                throw new ConversionException(decrypt("") + i + decrypt("")
                                           + requirement.toString()
                                           + decrypt("") + actual.toString());
            }
        }
        /*
         *  Return the depth of the stack after the return.
         */
        fill -= argCount;
        // A TOP return type pushes nothing; any other is normalized and pushed onto the words the
        // arguments freed, an INT taking two of them through pushType.
        if (type.returnType != VerificationType.TOP) {
            return pushType(stack, fill,
                            type.returnType.normalize());
        } else {
            return fill;
        }
    }

    /**
     *  Puts the arguments of a method call into the given array in
     *  the order of verification that starts from the specified
     *  offset.
     */
    static void pushArgs(MethodType type,
                         VerificationType[] array, int offset) {
        // Parameters go in declaration order, one normalized entry each; the caller must leave
        // room for all of them past offset or the array index fails.
        for (int j = 0; j < type.parameters.length; j++) {
            VerificationType arg = type.parameters[j];
            array[offset++] = arg.normalize();
        }
    }

    /**
     *  Checks if the given local has the specified type.
     */
    private static void expectType(VerificationType[] locals,
                                   int index,
                                   VerificationType type) {
        // A null local, whether never set or cleared by setLocal or a join, fails the same way as
        // a wrong type.
        if (locals[index] != null && locals[index].isAssignableFrom(type)) {
            return;
        }
        throw new ConversionException(decrypt("") + index);
    }

    /**
     *  Checks if the given local has the type of reference.
     */
    private static void checkReference(VerificationType[] locals,
                                       int index) {
        // Only ClassType, ArrayType and NullType pass, so an UninitializedType kept in a local
        // cannot be loaded back by the reference loads.
        VerificationType actual = locals[index];
        if (actual == null
            || !(actual instanceof ClassType
                 || actual instanceof ArrayType
                 || actual instanceof NullType)) {
            throw new ConversionException(decrypt("") + index);
        }
    }

    /**
     *  Checks if the given local pair has the specified pair of types.
     */
    private static void expectPair(VerificationType[] locals,
                                   int index,
                                   VerificationType first,
                                   VerificationType second) {
        // Both words are checked, so a pair whose second word has been overwritten fails.
        expectType(locals, index, first);
        expectType(locals, index + 1, second);
    }

    /**
     *  Sets a local of the specified type and dismisses the type from
     *  the previous local if it is the first word of an int.
     */
    private static void setLocal(VerificationType[] locals,
                                 int index,
                                 VerificationType type) {
        // Only the slot below is examined: if it holds the first word of an INT, writing here
        // breaks that pair, so it is cleared. Example: locals 2 and 3 hold INT and
        // INT_SECOND_HALF; storing SHORT into 3 sets local 2 to null.
        locals[index] = type;
        if (index > 0 && locals[index - 1] == VerificationType.INT) {
            locals[index - 1] = null;
        }
    }

    /**
     *  Sets a local pair of the specified types dismissing the type
     *  from the previous local if it is the first word of an int.
     */
    private static void setPair(VerificationType[] locals,
                                int index,
                                VerificationType first,
                                VerificationType second) {
        // Writes both words of the pair, so index + 1 must lie inside the locals array; the slot
        // below is cleared by the same rule as in setLocal.
        locals[index] = first;
        locals[index + 1] = second;
        if (index > 0 && locals[index - 1] == VerificationType.INT) {
            locals[index - 1] = null;
        }
    }

    /**
     *  Verifies that an instruction is correctly typed according to
     *  its precondition and yields the resulting stack depth.
     */
    private static int executeInstruction(VerificationType result,
                                          BasicBlock current,
                                          VerificationType[] io, int depth,
                                          VerificationType[] io2,
                                          VerificationType[] output,
                                          VerificationType[] locals) {
        int opcode = current.opcode;
        // Only the copies in output and locals change, so the block's stored types stay as they
        // were and io still shows the stack before the instruction, which the stack shuffles below
        // read from.
        System.arraycopy(io, 0, output, 0, io.length);
        System.arraycopy(io2, 0, locals, 0, io2.length);
        // Opcodes with their own case cover locals, stack shuffles, returns, fields, calls and
        // arrays; all others fall to the transitions row in the default case.
        switch (opcode) {
            /*
             *  Load a reference local.
             */
            case 21:
            case 24:
            case 25:
            case 26:
            case 27: {
                // The pushed type is the local's own type, so a reference keeps its exact class on
                // the stack.
                int index = current.operand;
                checkReference(locals, index);
                depth = pushType(output, depth, locals[index]);
                break;
            }
            /*
             *  Load a one-word local.
             */
            case 22:
            case 28:
            case 29:
            case 30:
            case 31: {
                // The local must accept SHORT before a SHORT is pushed for it.
                expectType(locals, current.operand, VerificationType.SHORT);
                depth = pushType(output, depth, VerificationType.SHORT);
                break;
            }
            /*
             *  Load a two-word local.
             */
            case 23:
            case 32:
            case 33:
            case 34:
            case 35: {
                // The pair at operand must hold INT then INT_SECOND_HALF; pushType then writes
                // both words onto the stack.
                expectPair(locals, current.operand,
                           VerificationType.INT, VerificationType.INT_SECOND_HALF);
                depth = pushType(output, depth, VerificationType.INT);
                break;
            }
            /*
             *  Load an element of a reference array.
             */
            case 36: {
                // This row pops a root-class array and a SHORT index and pushes nothing, as its
                // two trailing nulls end it; fill is the depth without those two words.
                int fill = copyStackValues(new VerificationType[] { new ArrayType(new ClassType(RefResolver.rootClassRef)), VerificationType.SHORT, null, null }, output, depth);
                // The array type is read from io, the stack before the instruction, at the lower
                // of the two popped words; a NullType array yields NULL as its element, and
                // pushType gives an INT element its two words.
                VerificationType array = io[depth - 2];
                VerificationType element;
                if (array instanceof ArrayType) {
                    element = ((ArrayType) array).inner;
                } else if (array instanceof NullType) {
                    element = VerificationType.NULL;
                } else {
                    throw new ConversionException(decrypt(""));
                }
                depth = pushType(output, fill, element);
                break;
            }
            /*
             *  Store a reference into a local.
             */
            case 40:
            case 43:
            case 44:
            case 45:
            case 46: {
                // The reference being stored is the top word, so an empty stack throws first.
                if (depth < 1) {
                    throw new ConversionException(decrypt(""));
                }
                VerificationType top = output[depth - 1];
                // UninitializedType is accepted here, unlike in the reference loads, so the value
                // pushed by opcode 113 can be kept in a local for opcode 114 to check.
                if (top instanceof ClassType
                    || top instanceof ArrayType
                    || top instanceof NullType
                    || top instanceof UninitializedType) {
                    setLocal(locals, current.operand, top);
                    depth = depth - 1;
                } else {
                    throw new ConversionException(decrypt(""));
                }
                break;
            }
            /*
             *  Store a one-word value into a local.
             */
            case 41:
            case 47:
            case 48:
            case 49:
            case 50: {
                // popType checks the top word against SHORT before the local is typed SHORT.
                depth = popType(output, depth,
                                VerificationType.SHORT);
                setLocal(locals, current.operand, VerificationType.SHORT);
                break;
            }
            /*
             *  Store a two-word value into a local pair.
             */
            case 42:
            case 51:
            case 52:
            case 53:
            case 54: {
                // Pops both words of an INT and types the pair at operand as INT and
                // INT_SECOND_HALF.
                depth = popType(output, depth,
                                VerificationType.INT);
                setPair(locals, current.operand, VerificationType.INT, VerificationType.INT_SECOND_HALF);
                break;
            }
            // Opcode 59 drops one word and 60 drops two without checking their types; only the
            // depth is tested.
            case 59: {
                if (depth < 1) {
                    throw new ConversionException(decrypt(""));
                } else {
                    depth = depth - 1;
                }
                break;
            }
            case 60: {
                if (depth < 2) {
                    throw new ConversionException(decrypt(""));
                } else {
                    depth = depth - 2;
                }
                break;
            }
            case 61: {
                if (depth < 1) {
                    throw new ConversionException(decrypt(""));
                } else if (depth >= output.length) {
                    throw new ConversionException(decrypt(""));
                } else {
                    // The top word is copied one place up after the bound check; opcode 62 below
                    // copies the top two words the same way, keeping their order.
                    output[depth] = output[depth - 1];
                }
                ++depth;
                break;
            }
            case 62: {
                if (depth < 2) {
                    throw new ConversionException(decrypt(""));
                } else if (depth + 2 > output.length) {
                    throw new ConversionException(decrypt(""));
                } else {
                    output[depth] = output[depth - 2];
                    output[depth + 1] = output[depth - 1];
                }
                depth += 2;
                break;
            }
            /*
             *  Duplicate the top number1 words below the top number2
             *  words.
             */
            case 63: {
                // operand is the number of top words duplicated and operand2 the number of words
                // they are placed under.
                int number1 = current.operand;
                int number2 = current.operand2;
                if (depth < number2) {
                    throw new ConversionException(decrypt(""));
                } else if (depth + number1 > output.length) {
                    throw new ConversionException(decrypt(""));
                } else {
                    // Both copies read from io, the unchanged stack, so the overlapping ranges in
                    // output cannot spoil each other. Example: number1 1, number2 2, depth 3 with
                    // [a, b, c]: the first copy puts b, c at 2 and 3, the second puts c at 1,
                    // giving [a, c, b, c] at depth 4.
                    System.arraycopy(io,
                                     depth - number2,
                                     output,
                                     depth - number2 + number1,
                                     number2);
                    System.arraycopy(io,
                                     depth - number1,
                                     output,
                                     depth - number2,
                                     number1);
                }
                depth += number1;
                break;
            }
            /*
             *  Swap the top number1 words with the number2 words below.
             */
            case 64: {
                int number1 = current.operand;
                int number2 = current.operand2;
                // Both groups must be on the stack; the swap leaves the depth unchanged.
                if (depth < number1 + number2) {
                    throw new ConversionException(decrypt(""));
                } else {
                    // Reading from io again keeps the two overlapping copies independent. Example:
                    // number1 1, number2 2, depth 3 with [a, b, c]: c moves to 0 and a, b to 1 and
                    // 2, giving [c, a, b].
                    System.arraycopy(io,
                                     depth - number1,
                                     output,
                                     depth - number1 - number2,
                                     number1);
                    System.arraycopy(io,
                                     depth - number1 - number2,
                                     output,
                                     depth - number2,
                                     number2);
                }
                break;
            }
            /*
             *  Increment a one-word local.
             */
            case 89:
            // The increment only checks the local's type; stack and locals stay as copied.
            case 150: {
                expectType(locals, current.operand, VerificationType.SHORT);
                break;
            }
            /*
             *  Increment a two-word local.
             */
            case 90:
            case 151: {
                expectPair(locals, current.operand,
                           VerificationType.INT, VerificationType.INT_SECOND_HALF);
                break;
            }
            /*
             *  Subroutine call: pushes the return address.
             */
            case 113: {
                // The stack must be empty; the pushed UninitializedType holds this instruction's
                // operand, and opcode 114 later checks a local against an UninitializedType built
                // from a block label.
                if (depth != 0) {
                    throw new ConversionException(decrypt(""));
                } else {
                    depth = pushType(output, depth,
                                     new UninitializedType(current.operand));
                }
                break;
            }
            /*
             *  Subroutine return: the local must hold the return address.
             */
            case 114: {
                if (depth != 0) {
                    throw new ConversionException(decrypt(""));
                }
                // current.subroutines must hold at least one entry, and the local at operand must
                // accept the UninitializedType built from the first one's label.
                expectType(locals, current.operand,
                           new UninitializedType(current.subroutines[0].label));
                break;
            }
            case 119: {
                // A reference return needs a ClassType or ArrayType return type, and the stack top
                // is then checked against that type.
                boolean ok = result instanceof ClassType;
                if (!ok) {
                    ok = result instanceof ArrayType;
                    if (!ok) {
                        throw new ConversionException(decrypt(""));
                    } else {
                        depth = popType(output, depth, result);
                    }
                } else {
                    depth = popType(output, depth, result);
                }
                break;
            }
            case 120: {
                // Opcode 120 needs a SHORT return type, 121 an INT one with both words popped, and
                // 122 a TOP return type with nothing popped.
                boolean ok = result.equals(VerificationType.SHORT);
                if (!ok) {
                    throw new ConversionException(decrypt(""));
                } else {
                    depth = popType(output, depth,
                                    VerificationType.SHORT);
                }
                break;
            }
            case 121: {
                boolean ok = result.equals(VerificationType.INT);
                if (!ok) {
                    throw new ConversionException(decrypt(""));
                } else {
                    depth = popType(output, depth,
                                    VerificationType.INT);
                }
                break;
            }
            case 122: {
                boolean ok = result.equals(VerificationType.TOP);
                if (!ok) {
                    throw new ConversionException(decrypt(""));
                }
                break;
            }
            /*
             *  Read a static field.
             */
            case 123:
            case 124:
            case 125:
            case 126: {
                // The field type comes from the descriptor at the operand; an INT field pushes two
                // words.
                depth = pushType(output, depth, typeAt(current.operand));
                break;
            }
            /*
             *  Write a static field.
             */
            case 127:
            case 128:
            case 129:
            case 130: {
                // The top of the stack is checked against the field type and removed.
                depth = popType(output, depth, typeAt(current.operand));
                break;
            }
            /*
             *  Read an instance field.
             */
            case 131:
            case 132:
            case 133:
            case 134:
            case 169:
            case 170:
            case 171:
            case 172: {
                int index = current.operand;
                // The inner popType removes the object reference, checked against the class owning
                // the field, and the field value is pushed onto the freed word.
                depth = pushType(output,
                                 popType(output, depth, objectTypeAt(index)),
                                 typeAt(index));
                break;
            }
            /*
             *  Write an instance field.
             */
            case 135:
            case 136:
            case 137:
            case 138:
            case 177:
            case 178:
            case 179:
            case 180: {
                int index = current.operand;
                // The value is popped first since it is on top, then the object reference beneath
                // it.
                depth = popType(output,
                                popType(output, depth, typeAt(index)),
                                objectTypeAt(index));
                break;
            }
            case 139:
            case 140: {
                int index = current.operand;
                // Opcodes 139 and 140 check a receiver of the owning class plus the arguments;
                // opcode 141 checks the arguments only.
                depth = checkArgs(methodTypeAt(index), objectTypeAt(index),
                                  output, depth);
                break;
            }
            case 141: {
                depth = checkArgs(methodTypeAt(current.operand), null,
                                  output, depth);
                break;
            }
            case 142: {
                // The method type is looked up from the class reference of the operand constant
                // and operand2; a null result throws, and the receiver must accept the root class
                // type.
                MethodType expected =
                    MethodLookup.findMember(sizeAt(current.operand),
                                                  current.operand2, false);
                if (expected == null) {
                    throw new ConversionException(decrypt(""));
                }
                depth = checkArgs(expected,
                                  new ClassType(RefResolver.rootClassRef),
                                  output, depth);
                break;
            }
            case 143: {
                // Pushes an object typed by the class reference of the constant at operand.
                depth = pushType(output, depth,
                                 new ClassType(sizeAt(current.operand)));
                break;
            }
            /*
             *  Create a primitive array.
             */
            case 144: {
                // The element count is a SHORT popped first; the new array type then takes its
                // word.
                int fill = popType(output, depth, VerificationType.SHORT);
                VerificationType element;
                // Operands 10 and 11 give BYTE elements, 12 SHORT and 13 INT; any other code
                // throws.
                switch (current.operand) {
                    case 10:
                    case 11:
                        element = VerificationType.BYTE;
                        break;
                    case 12:
                        element = VerificationType.SHORT;
                        break;
                    case 13:
                        element = VerificationType.INT;
                        break;
                    default:
                        throw new ConversionException(decrypt(""));
                }
                depth = pushType(output, fill, new ArrayType(element));
                break;
            }
            /*
             *  Create a reference array.
             */
            case 145: {
                // The SHORT count is popped, then an array of the class at operand is normalized
                // and pushed in its place.
                depth = pushType(output,
                                 popType(output, depth, VerificationType.SHORT),
                                 new ArrayType(new ClassType(sizeAt(current.operand))).normalize());
                break;
            }
            /*
             *  Array length.
             */
            case 146: {
                if (depth < 1) {
                    throw new ConversionException(decrypt(""));
                }
                // The array reference is replaced in place by its SHORT length, so the depth does
                // not change.
                int top = depth - 1;
                VerificationType array = output[top];
                if (array instanceof ArrayType || array instanceof NullType) {
                    depth = pushType(output, top, VerificationType.SHORT);
                } else {
                    throw new ConversionException(decrypt(""));
                }
                break;
            }
            /*
             *  Cast a reference to the type given by the operands.
             */
            case 148: {
                // The value must be a reference accepting the root class type; it is replaced by
                // the type chosen by operand, with operand2 naming the class for codes 0 and 14.
                // Example: operand 14 pushes an array of the class named by operand2.
                int fill = popType(output, depth,
                                   new ClassType(RefResolver.rootClassRef));
                VerificationType pushed;
                switch (current.operand) {
                    case 0:
                        pushed = new ClassType(sizeAt(current.operand2));
                        break;
                    case 10:
                    case 11:
                        pushed = new ArrayType(VerificationType.BYTE);
                        break;
                    case 12:
                        pushed = new ArrayType(VerificationType.SHORT);
                        break;
                    case 13:
                        pushed = new ArrayType(VerificationType.INT);
                        break;
                    case 14:
                        pushed = new ArrayType(new ClassType(sizeAt(current.operand2)));
                        break;
                    default:
                        throw new ConversionException(decrypt(""));
                }
                // The chosen type is normalized before it is pushed, like the other array types
                // built from constants.
                depth = pushType(output, fill, pushed.normalize());
                break;
            }
            /*
             *  Read a field of the receiver held in local 0.
             */
            case 173:
            case 174:
            case 175:
            case 176: {
                // The receiver is taken from local 0 instead of the stack, so only the field value
                // moves on the stack.
                expectType(locals, 0, objectTypeAt(current.operand));
                depth = pushType(output, depth, typeAt(current.operand));
                break;
            }
            /*
             *  Write a field of the receiver held in local 0.
             */
            case 181:
            case 182:
            case 183:
            case 184: {
                expectType(locals, 0, objectTypeAt(current.operand));
                // Writing the receiver's field pops the value only; local 0 is checked but left
                // unchanged.
                depth = popType(output, depth, typeAt(current.operand));
                break;
            }
            /*
             *  All other opcodes follow the transition table.
             */
            default: {
                // A null row means the opcode has no stack effect defined here, and the
                // instruction's description is added to the message.
                VerificationType[] row = transitions[opcode];
                if (row == null) {
                    throw new ConversionException(decrypt("")
                                               + current.describe());
                }
                depth = copyStackValues(row, output, depth);
                break;
            }
        }
        return depth;
    }

    /**
     *  Computes the types of the parameters resulting from
     *  combination.  The left and right parameter arrays are of the
     *  same length.
     */
    private static VerificationType[] mergeTypes
        (VerificationType[] left,
         VerificationType[] right,
         boolean flags[]) {
        /*
         *  Instantiate the resulting stack.
         */
        VerificationType[] output =
            new VerificationType[left.length];
        /*
         *  Combine the non-empty types of the locals.
         */
        if (flags == null) {
            // Without flags the locals are merged entry by entry; a local unset on either side
            // becomes null, so it cannot be read after the join.
            for (int i = 0; i < output.length; i++) {
                if (left[i] == null || right[i] == null) {
                    output[i] = null;
                } else {
                    output[i] = left[i].merge(right[i]);
                }
            }
        } else {
            // With flags nothing is merged: flagged entries take the incoming right type and the
            // others keep the left one.
            for (int i = 0; i < output.length; i++) {
                output[i] = (flags[i]) ? right[i] : left[i];
            }
        }
        return output;
    }

    /**
     *  Computes the merge between the stack sections of the specified
     *  length from the beginning of the local stack arrays.  The
     *  verification algorithm stipulates the agreement on the length
     *  of the stack at a join point.
     */
    private static VerificationType[] mergeRange
        (VerificationType[] left, int fill,
         VerificationType[] right, int depth) {
        // Both stacks must have the same depth at a join, otherwise this throws.
        if (fill != depth) {
            throw new ConversionException(decrypt(""));
        } else {
            VerificationType[] output =
                new VerificationType[left.length];
            // Only the live entries are merged; a null merge means the two types have no common
            // type and throws with the position. Entries at or above fill stay null.
            for (int i = 0; i < fill; i++) {
                output[i] = left[i].merge(right[i]);
                if (output[i] == null) {
                    throw new ConversionException(decrypt("") + i);
                }
            }
            return output;
        }
    }

    /**
     *  Merges the types flowing into a successor block with the types
     *  it already has and queues the block again when they change.
     */
    private static void propagateFrame
                                (BasicBlock blockInTrouble,
                                 int blockLabel,
                                 boolean[] mask,
                                 VerificationType[] newInputTypes,
                                 VerificationType[] newOutputTypes,
                                 int newInputLength,
                                 LinkedList tail) {
        /*
         *  A block reached for the first time takes the incoming types.
         */
        if (blockInTrouble.inputTypes == null
            && blockInTrouble.outputTypes == null) {
            // A block with neither array set is reached for the first time and takes the incoming
            // stack and depth as they are.
            blockInTrouble.outputTypes = newOutputTypes;
            blockInTrouble.depth = newInputLength;
            // Without a mask the incoming locals are taken and the block is queued; with a mask,
            // locals whose mask entry is false become topType and the block is not queued here.
            if (mask == null) {
                blockInTrouble.inputTypes = newInputTypes;
                tail.addFirst(blockInTrouble);
            } else {
                blockInTrouble.inputTypes =
                    new VerificationType[newInputTypes.length];
                for (int i = 0; i < newInputTypes.length; i++) {
                    blockInTrouble.inputTypes[i] =
                        (mask[i]) ? newInputTypes[i] : topType;
                }
            }
            return;
        }
        /*
         *  Compute the merge and check if the resulting types
         *  indicate a progress in the propagation (otherwise we are
         *  not interested in this branch).
         */
        try {
            // Locals merge through mergeTypes and the stack through mergeRange; either may throw,
            // which the catch below turns into a message about both frames.
            VerificationType[] mergedInputs =
                mergeTypes(blockInTrouble.inputTypes,
                           newInputTypes,
                           mask);
            VerificationType[] mergedOutputs =
                mergeRange(blockInTrouble.outputTypes,
                           blockInTrouble.depth,
                           newOutputTypes,
                           newInputLength);
            // Unchanged types end propagation along this edge, which is what lets the worklist in
            // analyzeMethod run empty.
            if (sameTypes(blockInTrouble.inputTypes, mergedInputs,
                          mergedInputs.length)
                && sameTypes(blockInTrouble.outputTypes, mergedOutputs,
                             newInputLength)) {
                return;
            }
            // The merged frames replace the stored ones even when the block is not queued below.
            blockInTrouble.inputTypes = mergedInputs;
            blockInTrouble.outputTypes = mergedOutputs;
            /*
             *  No propagation is made while a masked local remains.
             */
            for (int j = 0; j < mergedInputs.length; j++) {
                // topType is compared by identity; while any local still holds it the block keeps
                // its new types but is not queued.
                if (mergedInputs[j] == topType) {
                    return;
                }
            }
            tail.addFirst(blockInTrouble);
        } catch (ConversionException ex) {
            // The error is raised again with the target label, both stacks and the source label;
            // the message of ex itself is not kept.
            throw new ConversionException
                (decrypt("") + blockInTrouble.label
                 + decrypt("") + typesToString(blockInTrouble.outputTypes,
                                               blockInTrouble.depth)
                 + decrypt("") + typesToString(newOutputTypes,
                                               newInputLength)
                 + decrypt("") + blockLabel + "");
        }
    }

    /**
     *  Executes the instruction of the basic block and updates the
     *  types at the successor blocks.
     */
    private static void processBlock(VerificationType result,
                                     BasicBlock block,
                                     LinkedList tail) {
        /*
         *  Execute the instruction.
         */
        VerificationType[] output =
            new VerificationType[block.outputTypes.length];
        // Fresh arrays per run leave the block's stored types untouched, and all successors below
        // receive the same result arrays.
        VerificationType[] locals =
            new VerificationType[block.inputTypes.length];
        int depth;
        try {
            depth =
                executeInstruction(result,
                                   block,
                                   block.outputTypes,
                                   block.depth,
                                   block.inputTypes,
                                   output,
                                   locals);
        } catch (ConversionException ex) {
            // When CapConverter.dumpOnError is set the message also lists the block's stack and
            // locals; otherwise only its label and the cause's message.
            if (CapConverter.dumpOnError) {
                throw new ConversionException
                    (decrypt("")
                     + block.label + decrypt("") + ex.getMessage() + decrypt("")
                     + typesToString(block.outputTypes,
                                     block.depth)
                     + decrypt("")
                     + typesToString(block.inputTypes,
                                     block.inputTypes.length));
            } else {
                throw new ConversionException
                    (decrypt("") + block.label + decrypt("") + ex.getMessage());
            }
        }
        /*
         *  Propagate the types to each of the successor blocks.
         */
        Branch scan = block.successors;
        // Successors form a list linked through next; scan.kind chooses how the result reaches
        // each successor.
        while (scan != null) {
            switch (scan.kind) {
                // Kind 0 passes locals and stack without a mask.
                case 0:
                    propagateFrame
                        (scan.insn,
                         block.label,
                         null,
                         locals,
                         output,
                         depth,
                         tail);
                    break;
                // Kind 1 passes the same frame through scan.mask.
                case 1:
                    propagateFrame
                        (scan.insn,
                         block.label,
                         scan.mask,
                         locals,
                         output,
                         depth,
                         tail);
                    break;
                // Kind 2 is masked and passes one word fewer, leaving the top stack entry out.
                case 2:
                    propagateFrame
                        (scan.insn,
                         block.label,
                         scan.mask,
                         locals,
                         output,
                         depth - 1,
                         tail);
                    break;
                case 3:
                    // Kind 3 passes the locals with a stack holding only scan.value at depth 1,
                    // whatever the block left on its own stack.
                    VerificationType[] newOutputTypes =
                        new VerificationType[output.length];
                    newOutputTypes[0] = scan.value;
                    propagateFrame
                        (scan.insn,
                         block.label,
                         null,
                         locals,
                         newOutputTypes,
                         1,
                         tail);
                    break;
            }
            scan = scan.next;
        }
    }

    /**
     *  Returns the type described by the specified constant reference.
     */
    private static VerificationType typeAt(int index) {
        // The operand is mapped through JarRewriter.types.getEntry to a descriptor index, then
        // parsed and normalized, so the result has the same form pushType and popType compare
        // against.
        index = JarRewriter.types.getEntry(index);
        ByteCursor descriptor = JarRewriter.types.getDescriptorAt(index);
        VerificationType type = VerificationType.parseFrom
            (descriptor);
        return type.normalize();
    }

    /**
     *  Returns the method type described by the specified constant
     *  reference.
     */
    private static MethodType methodTypeAt(int index) {
        // Same mapping as typeAt, but parsed as a method type for checkArgs.
        index = JarRewriter.types.getEntry(index);
        return MethodType.parseCompact(JarRewriter.types.getDescriptorAt(index));
    }

    /**
     *  Returns the class type owning the member, or named by the
     *  class, at the specified constant reference.
     */
    private static ClassType objectTypeAt(int index) {
        ConstantPoolEntry constant = JarRewriter.constantPool.getConstant(index);
        // Tags 2, 3 and 4 give the class reference straight from the constant.
        switch (constant.getTag()) {
            case 2:
            case 3:
            case 4: {
                return new ClassType(constant.getClassRef());
            }
            case 6: {
                // For tag 6 an external constant names its class; otherwise the class holding the
                // method at the static offset is looked up and its own class reference is used.
                if (constant.isExternal()) {
                    return new ClassType(constant.getClassRef());
                } else {
                    ClassDescriptor entry = MethodLookup.findClassOfMethod
                        (constant.getStaticOffset());
                    return new ClassType(entry.getThisClassRef());
                }
            }
            default:
                // Any other tag cannot name an owning class, so the instruction is rejected.
                throw new ConversionException(decrypt(""));
        }
    }

    private static int sizeAt(int index) {
        // Returns the class reference of the constant at index; the callers wrap it in ClassType.
        return JarRewriter.constantPool.getConstant(index).getClassRef();
    }

    /**
     *  Precisely checks if the first array of types is identical to
     *  the second one up to the specified depth.
     */
    static boolean sameTypes(VerificationType[] left,
                             VerificationType[] right, int depth) {
        // Compares entry by entry with equals; two nulls match, a null against a type does not,
        // and entries at or beyond depth are not compared.
        for (int i = 0; i < depth; i++) {
            VerificationType l = left[i];
            if (l == null) {
                if (right[i] == null) {
                    continue;
                } else {
                    return false;
                }
            } else if (!l.equals(right[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     *  Prints a stack of types.
     */
    static String typesToString(VerificationType[] stack, int depth) {
        // A missing array prints a fixed text instead of its entries.
        if (stack == null) {
            return decrypt("");
        } else {
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < depth; i++) {
                // Null entries print as empty text between separators, so the position of every
                // entry stays visible.
                String typeString = (stack[i] == null)
                    ? "" : stack[i].toString();
                if (i > 0) {
                    buffer.append(decrypt(""));
                }
                buffer.append(typeString);
            }
            return buffer.toString();
        }
    }

    /**
     *  Decodes an obfuscated string literal.
     */
    private static String decrypt(String s) {
        // Each character is XORed with one of five values chosen by its position modulo 5, so
        // positions 0 and 5 use 33 and position 7 uses 112; XOR undoes itself, so running this
        // twice returns the input.
        char[] chars = s.toCharArray();
        int i = 0;
        while (i < chars.length) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 33;
                    break;
                case 1:
                    mask = 69;
                    break;
                case 2:
                    mask = 112;
                    break;
                case 3:
                    mask = 23;
                    break;
                default:
                    mask = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        }
        return new String(chars);
    }
}
