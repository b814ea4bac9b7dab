/*
 * Builds a method signature from either a packed nibble encoding or a descriptor string, and
 * compares and prints the result. Both parsers share one scheme: each loop step first stores the
 * type read on the previous step, so the type read last is never stored as a parameter and becomes
 * the return type. An INT parameter is expanded into INT plus INT_SECOND_HALF, so parameters holds
 * slots rather than declared parameters. Class names and indexes are turned into ClassType values
 * through RefResolver while parsing.
 */
package fr.velvefen.captransf.bytecode;

import java.util.Vector;

/**
 * Method signature: parameter types and return type.
 */
public class MethodType
{
    /** Types of parameters. */
    public VerificationType[] parameters;

    /** Return type. */
    public VerificationType returnType;

    /**
     * Counts slots, so an INT parameter counts as two.
     */
    public int getParameterCount()
    {
        return parameters.length;
    }

    /**
     * Byte 0 bounds the loop over nibble positions, which start at byte 1. The bound includes the
     * return-type nibble and the four index nibbles that follow a class or class-array code. For
     * example, with a bound of 3 and nibbles 5, 2, 1, the result is parameters INT,
     * INT_SECOND_HALF, BOOLEAN and return type TOP.
     */
    public static MethodType parseCompact(ByteCursor codes)
    {
       int i;
        Vector params = new Vector(4);
        VerificationType type = null;
        int parameterCount = codes.getUnsignedByte(0);
        ByteCursor nibbles = codes.slice(1);
        for (i = 0; i < parameterCount; i++)
        {
            if (type != null)
            {
                // an int parameter is stored as the int followed by
                // a second-half entry
                params.add(type);
                if (type.equals(VerificationType.INT))
                    params.add(VerificationType.INT_SECOND_HALF);
            }
            // Set to 4 for codes 6 and 14 so the loop steps over the four nibbles of the class
            // index.
            int skipNext = 0;
            switch (nibbles.getNibble(i))
            {
                case 1:
                    type = VerificationType.TOP;
                    break;
                case 2:
                    type = VerificationType.BOOLEAN;
                    break;
                case 3:
                    type = VerificationType.BYTE;
                    break;
                case 4:
                    type = VerificationType.SHORT;
                    break;
                case 5:
                    type = VerificationType.INT;
                    break;
                case 6:
                {
                    // The four following nibbles form a 16-bit class index, highest first: nibbles
                    // 0, 1, 2, 3 give 0x0123.
                    int classIndex = (nibbles.getNibble(i + 1) << 12)|
                        (nibbles.getNibble(i + 2) << 8)|
                        (nibbles.getNibble(i + 3) << 4)|
                        (nibbles.getNibble(i + 4));
                    RefResolver.ensureResolved(classIndex);
                    type = new ClassType(classIndex);
                    skipNext = 4;
                    break;
                }
                case 10:
                    type = VerificationType.BOOLEAN_ARRAY;
                    break;
                case 11:
                    type = VerificationType.BYTE_ARRAY;
                    break;
                case 12:
                    type = VerificationType.SHORT_ARRAY;
                    break;
                case 13:
                    type = VerificationType.INT_ARRAY;
                    break;
                case 14:
                {
                    int classIndex = (nibbles.getNibble(i + 1) << 12)|
                        (nibbles.getNibble(i + 2) << 8)|
                        (nibbles.getNibble(i + 3) << 4)|
                        (nibbles.getNibble(i + 4));
                    RefResolver.ensureResolved(classIndex);
                    type = new ArrayType(new ClassType(classIndex));
                    skipNext = 4;
                    break;
                }
                // Codes 0, 7 to 9 and 15 are not accepted and abort the parse, with the whole
                // cursor in the message.
                default:
                    throw new InvalidTypeException(decode("")+codes.toString());
            }
            i += skipNext;
        }
        // If the bound is 0 the loop never runs, leaving no parameters and a null return type.
        MethodType methodType = new MethodType();
        methodType.returnType = type;
        methodType.parameters = new VerificationType[params.size()];
        for (i = 0; i < methodType.parameters.length; i++)
        {
            methodType.parameters[i] = (VerificationType) params.elementAt(i);
        }
        return methodType;
    }

    /**
     * Reads a JVM-style descriptor in which parentheses only separate and add nothing. For
     * "(IZ)V", reading Z stores INT and INT_SECOND_HALF, reading ')' stores BOOLEAN, and the TOP
     * read from V is left as the return type.
     */
    public static MethodType parseDescriptor(String descriptor)
    {
        int i;
        Vector params = new Vector(4);
        VerificationType type = null;
        for (i = 0; i < descriptor.length(); i++)
        {
            if (type != null)
            {
                // an int parameter is stored as the int followed by
                // a second-half entry
                params.add(type);
                if (type.equals(VerificationType.INT))
                    params.add(VerificationType.INT_SECOND_HALF);
            }
            // Clearing type keeps '(' and ')' from storing the previous type a second time; a
            // descriptor ending in ')' therefore leaves the return type null.
            type = null;
            switch (descriptor.charAt(i))
            {
                case '(':
                case ')':
                    break;
                case 'V':
                    type = VerificationType.TOP;
                    break;
                case 'B':
                    type = VerificationType.BYTE;
                    break;
                case 'S':
                    type = VerificationType.SHORT;
                    break;
                case 'Z':
                    type = VerificationType.BOOLEAN;
                    break;
                case 'I':
                    type = VerificationType.INT;
                    break;
                case 'L':
                {
                    // The class name runs up to the next ';', and a missing ';' is rejected.
                    int endPos = descriptor.indexOf(';', i + 1);
                    if (endPos == -1)
                    {
                        throw new InvalidTypeException(decode("")+descriptor);
                    }
                    String className = descriptor.substring(i + 1, endPos);
                    int classIndex = RefResolver.resolveClassIndex(className);
                    // Jumping to the ';' lets the loop increment land on the character after the
                    // class name.
                    i = endPos;
                    type = new ClassType(classIndex);
                    break;
                }
                // Only one array dimension is read: a second '[' reaches the inner default and
                // throws, and a '[' at the end of the string makes charAt throw
                // StringIndexOutOfBoundsException.
                case '[':
                {
                    i++;
                    switch (descriptor.charAt(i))
                    {
                        case 'B':
                            type = VerificationType.BYTE_ARRAY;
                            break;
                        case 'S':
                            type = VerificationType.SHORT_ARRAY;
                            break;
                        case 'Z':
                            type = VerificationType.BOOLEAN_ARRAY;
                            break;
                        case 'I':
                            type = VerificationType.INT_ARRAY;
                            break;
                        case 'L':
                        {
                            int endPos = descriptor.indexOf(';', i + 1);
                            if (endPos == -1)
                            {
                                throw new InvalidTypeException(decode("")+descriptor);
                            }
                            String className = descriptor.substring(i + 1, endPos);
                            int classIndex = RefResolver.resolveClassIndex(className);
                            i = endPos;
                            type = new ArrayType(new ClassType(classIndex));
                            break;
                        }
                        default:
                            throw new InvalidTypeException(decode("")+descriptor);
                    }
                    break;
                }
                // Any other character, including the long, float, double and char codes, is
                // rejected.
                default:
                    throw new InvalidTypeException(decode("")+descriptor);
            }
        }
        MethodType methodType = new MethodType();
        methodType.returnType = type;
        methodType.parameters = new VerificationType[params.size()];
        for (i = 0; i < methodType.parameters.length; i++)
        {
            methodType.parameters[i] = (VerificationType) params.elementAt(i);
        }
        return methodType;
    }

    /**
     * Two signatures match when the slot counts, each slot in order, and the return types are
     * equal, each compared with the types' own equals.
     */
    public boolean equals(Object o)
    {
       int i;
        if (o == null || !(o instanceof MethodType))
        {
            return false;
        }

        MethodType methodType = (MethodType) o;
        if (methodType.parameters.length != parameters.length)
        {
            return false;
        }

        for (i = 0; i < parameters.length; i++)
        {
            if (!methodType.parameters[i].equals(parameters[i]))
            {
                return false;
            }
        }
        return methodType.returnType.equals(returnType);
    }

    /**
     * Produces the return type followed by the comma-separated slots in parentheses, in the form
     * R(P1,P2).
     */
    public String toString()
    {
        int i;
        StringBuffer buffer = new StringBuffer();
        buffer.append(returnType.toString());
        buffer.append('(');
        for (i = 0; i < parameters.length; i++)
        {
            if (i > 0)
            {
                buffer.append(',');
            }
            buffer.append(parameters[i].toString());
        }
        buffer.append(')');
        return buffer.toString();
    }

    private static String decode(String var) {
        return decode(var.toCharArray());
    }

    /**
     * Writes the result back into the given array, so the String overload works on the copy
     * returned by toCharArray.
     */
    private static String decode(char[] elem) {
        // XOR with a repeating five-value key
        char[] charr = elem;
        int i = 0, iloc = charr.length, mask;
        while (i<iloc) {
            switch(i%5) {
                case 0: mask = 7; break;
                case 1: mask = 123; break;
                case 2: mask = 83; break;
                case 3: mask = 30; break;
                default: mask = 73;
            }
            charr[i] = (char)(charr[i]^mask);
            i++;
        }
        return new String(charr);
    }

}
