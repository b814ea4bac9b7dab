/*
 * Edges of the control flow graph as used by the backward propagation in Analyzer. Each BasicBlock
 * keeps its incoming edges as a singly linked list through next, and insn names the instruction at
 * the edge's other end. kind selects how local slots cross the edge: mask kinds forward only the
 * slots flagged in mask, while simple and value edges forward all of them. value holds a
 * verification type for value edges and is read here only by toString.
 */
package fr.velvefen.captransf.analysis;

import fr.velvefen.captransf.bytecode.VerificationType;

/**
 * A branch is a directed edge in the control flow graph. Each branch has a
 * kind designating how to get the local slots passed along it.
 */

class Branch
{
    /**
     * Edge kinds; Analyzer.propagate treats both mask kinds the same way.
     */
    public static final int
        KIND_SIMPLE       = 0,
        KIND_MASK         = 1,
        KIND_NEGATED_MASK = 2,
        KIND_VALUE        = 3;
    
    /**
     * Defaults to simple, so the two-argument constructor needs no kind.
     */
    int kind = KIND_SIMPLE;
    BasicBlock insn;
    /**
     * Indexed by slot number; null unless the edge was built with a mask.
     */
    boolean [] mask;
    VerificationType value;
    /**
     * Next edge in the same list, null at its end; each constructor prepends by taking the current
     * head.
     */
    Branch next;

    Branch (BasicBlock insn, Branch next)
    {
        this.insn = insn;
        this.mask = null;
        this.value = null;
        this.next = next;
    }

    /**
     * type is stored as kind without checking, and propagate and toString read mask for the mask
     * kinds, so a mask must be given with them.
     */
    Branch (BasicBlock insn, int type, boolean[] mask, Branch next)
    {
        this.kind = type;
        this.insn = insn;
        this.mask = mask;
        this.value = null;
        this.next = next;
    }

    /**
     * Always produces a value edge with no mask.
     */
    Branch (BasicBlock insn, VerificationType value, Branch next)
    {
        this.kind = KIND_VALUE;
        this.insn = insn;
        this.mask = null;
        this.value = value;
        this.next = next;
    }

    /**
     * Describes the edge by kind, the label of insn and, for mask edges, the flagged slot numbers,
     * e.g. {true,false,true} gives "0 2 ". Value edges add the type's description.
     */
    public String toString ()
    {
        switch (kind)
        {
        case KIND_SIMPLE:
            return new StringBuffer
                           ().append (decode ("")).append (insn.label)
                .toString ();
        case KIND_MASK:
        case KIND_NEGATED_MASK:
            StringBuffer varset = new StringBuffer ();
            for (int i = 0; i < mask.length; i++)
            {
                if (mask[i])
                {
                    varset.append (i);
                    varset.append (' ');
                }
            }
            return new StringBuffer ()
                .append
                (
                 kind == KIND_NEGATED_MASK ? decode ("")
                 : decode ("")
                )
                .append (insn.label)
                .append (decode (""))
                .append (varset.toString ()).toString ();
        case KIND_VALUE:
            return new StringBuffer
                           ().append (decode ("")).append (insn.label)
                .append (decode ("")).append (value.toString ()).toString ();
        default:
            // An unknown kind gives a fixed text.
            return decode ("");
        }
    }

    // Strings are stored XOR-masked with a five-value key
    private static String decode (String s)
    {
        // Same XOR scheme as the other classes but with its own key, so each class decodes only
        // its own strings.
        char[] chars = s.toCharArray ();
        int i = 0;
        while (i < chars.length)
        {
            chars[i] ^=
                (new int[]{54, 109, 114, 42, 83})[i % 5];
            i++;
        }
        return new String (chars);
    }

}
