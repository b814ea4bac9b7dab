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

    public boolean isAssignableFrom(VerificationType type)
    {
        return type instanceof PrimitiveType &&
            ((PrimitiveType) type).kind == kind;
    }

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

    public int getWidth()
    {
        return (kind==5)?2:1;
    }

    public VerificationType normalize()
    {
        switch (kind)
        {
            case PRIMITIVE_KIND_2:
            case PRIMITIVE_KIND_3:
                return FLOAT;
            default:
                return this;
        }
    }

    public String toString()
    {
        switch (kind)
        {
            case PRIMITIVE_KIND_1:
                return decode("");
            case PRIMITIVE_KIND_2:
                return decode("");
            case PRIMITIVE_KIND_3:
                return decode("");
            case PRIMITIVE_KIND_4:
                return decode("");
            case PRIMITIVE_KIND_5:
                return decode("");
            case PRIMITIVE_KIND_6:
                return decode("");
            default:
                return decode("")+kind+decode("");
        }
    }

    public static final int PRIMITIVE_KIND_1 = 1;

    public static final int PRIMITIVE_KIND_2 = 2;

    public static final int PRIMITIVE_KIND_3 = 3;

    public static final int PRIMITIVE_KIND_4 = 4;

    public static final int PRIMITIVE_KIND_5 = 5;

    public static final int PRIMITIVE_KIND_6 = 6;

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
