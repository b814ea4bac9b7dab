/*
 * Writes a readable dump of one analyzed method to a PrintStream. printMethod looks up the
 * method's code record and prints a header with the class reference and method offset. It then
 * prints one line per instruction through printInsn and one line per exception handler through
 * printTryBlock. Each instruction line shows its label, subroutine labels, per-slot input types
 * paired with the slot values found by Analyzer, the stack types up to the depth, the instruction
 * text and its bound value. Literal text comes from masked strings through decode.
 */
package fr.velvefen.captransf.analysis;

import fr.velvefen.captransf.bytecode.ClassDescriptor;
import fr.velvefen.captransf.bytecode.ExceptionHandler;
import fr.velvefen.captransf.bytecode.JarRewriter;
import fr.velvefen.captransf.bytecode.MethodDescriptor;
import fr.velvefen.captransf.bytecode.MethodRecord;

import java.io.PrintStream;

/**
 * Prints the analyzed instructions and the exception table of a method.
 */

class Printer
{
    /**
     * Reads the analysis results stored on insn; sections whose arrays are null are skipped.
     */
    static void printInsn
    (PrintStream out, BasicBlock insn)
    {
        out.print (insn.label); out.print (decode (""));

        // Successor list
        if (insn.subroutines != null && insn.subroutines.length > 0)
        {
            out.print (decode (""));
            // Subroutine labels are listed in array order, each followed by a space.
            for (int i = 0; i < insn.subroutines.length; i++)
            {
                out.print (insn.subroutines[i].label);
                out.print (" ");
            }
            out.print (decode (""));
        }

        // Input types
        if (insn.inputTypes != null)
        {
            out.print (decode (""));
            for (int i = 0; i < insn.inputTypes.length; i++)
            {
                // localValues may be absent or shorter than inputTypes, so a slot value is printed
                // only when slot i exists and something reached it.
                if
                (
                 insn.localValues != null && i < insn.localValues.length
                  && insn.localValues[i] != null
                )
                {
                    out.print (insn.localValues[i].toString ());
                    out.print ("");
                }
                out.print (i);
                out.print ("");
                // A null input type takes its own branch instead of calling toString.
                out.print
                (
                 insn.inputTypes[i] == null
                 ? ""
                 : insn.inputTypes[i].toString ()
                );

                out.print (" ");
            }
            out.print (decode (""));
        }

        // Output types
        if (insn.outputTypes != null)
        {
            out.print (decode (""));
            // Only the first depth entries are printed, and each must be non-null.
            for (int i = 0; i < insn.depth; i++)
            {
                out.print (insn.outputTypes[i].toString ());
                out.print (" ");
            }
            out.print (decode (""));
        }

        out.print (insn.describe ());

        if (insn.value != null)
        {
            out.print (decode (""));
            // Printed through find so that unioned values show the id of their shared root.
            out.print ((insn.value.find ()).toString ());
        }
        out.println ();
    }

    /**
     * Prints one handler entry with its start, end and handler offsets made relative to the start
     * of the code by subtracting offset; e.g. start 120 with offset 100 prints 20.
     */
    private static void printTryBlock
    (PrintStream out, ExceptionHandler entry, int offset)
    {
        out.print (decode (""));
        out.print (entry.getStart () - offset);
        out.print (decode (""));
        out.print (entry.getEnd () - offset);
        out.print (decode (""));
        
        // A catch type index of 0 takes its own branch instead of being printed as a number.
        if (entry.getCatchTypeIndex () == 0)
        {
            out.print ("");
        }
        else
        {
            out.print (entry.getCatchTypeIndex ());
        }

        out.print
            (
             decode ("")
            );
        out.println (entry.getHandlerOffset () - offset);
    }

    static void printMethod
        (PrintStream out, ClassDescriptor clazz,
        MethodDescriptor method, BasicBlock first)
    {
        MethodRecord code;
        // The code record is found through the method offset and supplies the base offset used for
        // the exception table.
        code = JarRewriter.methods.getMethod
            (method.getMethodOffset ());

        out.println
            (
             decode ("") +
             clazz.getThisClassRef ()
             + decode ("") +
             method.getMethodOffset ()
            );

        // Print all instructions
        for (BasicBlock insn = first;
        insn != null; insn = insn.next)
        {
            printInsn (out, insn);
        }

        // Print the exception table
        int offset = code.getCode ().offset;
        // This method's handlers sit one after another in JarRewriter.methods, starting at its
        // exception handler index.
        for (int i = 0; i < method.getExceptionHandlerCount (); i++)
        {
            printTryBlock
                (
                 out,
                 JarRewriter.methods
                 .getHandler
                (
                 method.getExceptionHandlerIndex () + i
                ),
                 offset
            );
        }
    }


    // Strings are stored XOR-masked with a five-value key
    private static String decode (String s)
    {
        // Same XOR scheme with this class's own key; decode is its own inverse.
        char[] chars = s.toCharArray ();
        int i = 0;
        while (i < chars.length)
        {
            chars[i] ^=
                (new int[]{31, 59, 55, 16, 58})[i % 5];
            i++;
        }
        return new String (chars);
    }
}
