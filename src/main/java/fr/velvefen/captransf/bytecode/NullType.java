/*
 * Represents the null reference as a verification type that fits wherever a class or array
 * reference is expected. All instances are equal and hash to the same constant.
 */
package fr.velvefen.captransf.bytecode;

/**
 * Null verification type.
 */
public class NullType extends VerificationType
{
    public NullType()
    {
    }

    public boolean equals(Object o)
    {
        return o != null && o instanceof NullType;
    }

    /**
     * A NullType target accepts only reference-kind sources: classes, arrays or another null.
     */
    public boolean isAssignableFrom(VerificationType type)
    {
        // null pointers are only compatible with reference types
        return type instanceof ClassType ||
            type instanceof ArrayType ||
            type instanceof NullType;
    }

    /**
     * Merging with a reference type yields that other type, so null never narrows a class or
     * array; any other type gives null, meaning no merge.
     */
    public VerificationType merge(VerificationType type)
    {
        return (type instanceof ClassType ||
            type instanceof ArrayType ||
            type instanceof NullType) ? type : null;
    }

    /**
     * A fixed value above the range used by primitive kinds, since all instances are equal.
     */
    public int hashCode()
    {
        return 0x20000;
    }

    public String toString()
    {
        return decode("");
    }

    private static String decode(String var) {
        return decode(var.toCharArray());
    }

    private static String decode(char[] elem) {
        // XOR with a repeating five-value key
        char[] charr = elem;
        int i = 0, iloc = charr.length, mask;
        while (i<iloc) {
            switch(i%5) {
                case 0: mask = 58; break;
                case 1: mask = 94; break;
                case 2: mask = 31; break;
                case 3: mask = 116; break;
                default: mask = 91;
            }
            charr[i] = (char)(charr[i]^mask);
            i++;
        }
        return new String(charr);
    }

}
