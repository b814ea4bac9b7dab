/*
 * Represents a primitive verification slot by a small kind code, 1 to 6, from the constants at the
 * end. Equality, assignability and merging all require the same kind with no widening; width and
 * normalization hold the only kind-specific rules.
 */
package fr.velvefen.captransf.bytecode;

/**
 * Primitive verification type.
 */
public class PrimitiveType extends VerificationType
{
    public int kind;

    public PrimitiveType(int kind)
    {
        this.kind = kind;
    }

    public boolean equals(Object o)
    {
        return o != null && o instanceof PrimitiveType &&
            ((PrimitiveType) o).kind == kind;
    }

    /**
     * Strict: a SHORT target does not accept BYTE or BOOLEAN; those only line up after normalize
     * maps them to SHORT.
     */
    public boolean isAssignableFrom(VerificationType type)
    {
        return type instanceof PrimitiveType &&
            ((PrimitiveType) type).kind == kind;
    }

    /**
     * Returns this for the same kind and null otherwise, so two different primitive kinds never
     * merge.
     */
    public VerificationType merge(VerificationType type)
    {
        return (type instanceof PrimitiveType &&
            ((PrimitiveType) type).kind == kind)
            ? this : null;
    }

    public int hashCode()
    {
        return kind;
    }

    /**
     * An INT takes two slots, matching the INT plus INT_SECOND_HALF pair that MethodType stores
     * for each int parameter.
     */
    public int getWidth()
    {
        return (kind==KIND_INT)?2:1;
    }

    /**
     * BOOLEAN and BYTE collapse to the shared SHORT instance; TOP, SHORT, INT and the second half
     * are left as they are.
     */
    public VerificationType normalize()
    {
        switch (kind)
        {
            case KIND_BOOLEAN:
            case KIND_BYTE:
                return SHORT;
            default:
                return this;
        }
    }

    public String toString()
    {
        switch (kind)
        {
            case KIND_TOP:
                return decode("");
            case KIND_BOOLEAN:
                return decode("");
            case KIND_BYTE:
                return decode("");
            case KIND_SHORT:
                return decode("");
            case KIND_INT:
                return decode("");
            case KIND_INT_SECOND_HALF:
                return decode("");
            default:
                // A kind outside 1 to 6 is printed as its number between two fixed pieces.
                return decode("")+kind+decode("");
        }
    }

    public static final int KIND_TOP = 1;

    public static final int KIND_BOOLEAN = 2;

    public static final int KIND_BYTE = 3;

    public static final int KIND_SHORT = 4;

    public static final int KIND_INT = 5;

    /**
     * Marks the second slot of an INT value.
     */
    public static final int KIND_INT_SECOND_HALF = 6;

    private static String decode(String var) {
        return decode(var.toCharArray());
    }

    private static String decode(char[] elem) {
        // XOR with a repeating five-value key
        char[] charr = elem;
        int i = 0, iloc = charr.length, mask;
        while (i<iloc) {
            switch(i%5) {
                case 0: mask = 38; break;
                case 1: mask = 72; break;
                case 2: mask = 113; break;
                case 3: mask = 55; break;
                default: mask = 21;
            }
            charr[i] = (char)(charr[i]^mask);
            i++;
        }
        return new String(charr);
    }
}
