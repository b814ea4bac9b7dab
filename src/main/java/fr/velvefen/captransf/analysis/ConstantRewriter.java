package fr.velvefen.captransf.analysis;

import fr.velvefen.captransf.bytecode.ArrayType;
import fr.velvefen.captransf.bytecode.ClassType;
import fr.velvefen.captransf.bytecode.RefResolver;
import fr.velvefen.captransf.bytecode.VerificationType;
import fr.velvefen.captransf.bytecode.tables.IndexMap;

/**
 * For each instruction with opcode 36 whose second stack operand refers to a
 * class, inserts before it a synthetic instruction (opcode 148) that carries
 * the remapped constant pool index of that class. The number of inserted
 * instructions is kept in count.
 */

class ConstantRewriter
{
    static int count = 0;
    
    static void rewrite (BasicBlock program)
    {
        BasicBlock insn;

        count = 0;
        for (insn = program; insn != null; insn = insn.next)
        {
            switch (insn.opcode)
            {
            case 36:
                /// Inspect the operand type
                {
                    VerificationType type = insn.outputTypes[insn.depth - 2];
                    if (type == VerificationType.NULL) break;
                    type = ((ArrayType) type).inner;
                    int index = ((ClassType) type).classIndex;
                    if (index == RefResolver.rootClassRef) break;
                    index = IndexMap.remap (index);
                    // Build a synthetic instruction sharing the stack state

                    BasicBlock ldc = new BasicBlock
                        (
                         -1,
                         148, 0, index
                        );
                    ldc.inputTypes = insn.inputTypes;
                    ldc.outputTypes = insn.outputTypes;
                    ldc.depth = insn.depth;
                    // Insert the new instruction
                    insn.insertBefore (ldc);
                    count++;
                }

            }
        }
    }
}
