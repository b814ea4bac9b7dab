/*
 * Represents an object that has been allocated but not yet initialized, told apart only by its
 * offset. Two such types match, assign and merge only when their offsets are equal; otherwise
 * merge returns null.
 */
package fr.velvefen.captransf.bytecode;

/**
 * Uninitialized instance verification type, identified by an offset.
 */
public class UninitializedType extends VerificationType
{
    public int offset;

    public UninitializedType(int offset)
    {
        this.offset = offset;
    }

    public boolean equals(Object o)
    {
        return o != null && o instanceof UninitializedType &&
            ((UninitializedType) o).offset == offset;
    }

    public boolean isAssignableFrom(VerificationType type)
    {
        return type instanceof UninitializedType &&
            ((UninitializedType) type).offset == offset;
    }

    public VerificationType merge(VerificationType type)
    {
        return (type instanceof UninitializedType &&
            ((UninitializedType) type).offset == offset) ?
            this : null;
    }

    /**
     * For offsets below 0x10000, tagging with 0x30000 keeps these hashes apart from primitive
     * kinds and the null constant; offset 0x12 hashes to 0x30012.
     */
    public int hashCode()
    {
        return offset|0x30000;
    }

    /**
     * Prints a fixed prefix followed by the decimal offset.
     */
    public String toString()
    {
        return decode("")+offset+"";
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
                case 0: mask = 92; break;
                case 1: mask = 12; break;
                case 2: mask = 72; break;
                case 3: mask = 1; break;
                default: mask = 12;
            }
            charr[i] = (char)(charr[i]^mask);
            i++;
        }
        return new String(charr);
    }

}
