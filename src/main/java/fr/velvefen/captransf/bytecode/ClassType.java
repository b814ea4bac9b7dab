/*
 * Represents a reference verification type by a class index and answers identity, assignability,
 * merge and normalize questions by asking RefResolver about that index. Equality and hashing use
 * the index alone, so two instances with the same index are interchangeable as map keys.
 */
package fr.velvefen.captransf.bytecode;

/**
 * Class verification type.
 */
public class ClassType extends VerificationType
{
    /** Index identifying the class. */
    public int classIndex;

    public ClassType(int classIndex)
    {
        this.classIndex = classIndex;
    }

    /**
     * Bit 0x40 of the class's access flags decides the result: when it is set, the type widens to
     * a ClassType of RefResolver.rootClassRef; otherwise the same instance is returned.
     */
    public VerificationType normalize()
    {
        int flags = RefResolver.getAccessFlags(classIndex);
        if ((flags & 0x40) != 0)
        {
            return new ClassType(RefResolver.rootClassRef);
        }
        return this;
    }

    public boolean equals(Object o)
    {
        return o != null && o instanceof ClassType &&
            ((ClassType) o).classIndex == classIndex;
    }

    /**
     * Only another ClassType can be assigned; the check passes this index as the target and the
     * other index as the source to RefResolver.isAssignable.
     */
    public boolean isAssignableFrom(VerificationType type)
    {
        return type instanceof ClassType &&
            RefResolver.isAssignable(classIndex,
                ((ClassType) type).classIndex);
    }

    /**
     * A null result means the two types have no common verification type; merging with NullType
     * keeps this class, and merging with an array falls back to the root class.
     */
    public VerificationType merge(VerificationType type)
    {
        if (type instanceof ClassType)
        {
            // Common class between two classes
            return new ClassType(RefResolver.commonSuperclass(classIndex,
                ((ClassType) type).classIndex));
        }

        if (type instanceof ArrayType)
        {
            return new ClassType(RefResolver.rootClassRef);
        }

        if (type instanceof NullType)
        {
            return this;
        }

        return null;
    }

    public int hashCode()
    {
        return classIndex;
    }

    /**
     * The index is printed in hex after a fixed prefix, so index 291 ends in "123".
     */
    public String toString()
    {
        return decode("")+
            Integer.toHexString(classIndex)+"";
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
                case 0: mask = 41; break;
                case 1: mask = 72; break;
                case 2: mask = 116; break;
                case 3: mask = 103; break;
                default: mask = 118;
            }
            charr[i] = (char)(charr[i]^mask);
            i++;
        }
        return new String(charr);
    }
}
