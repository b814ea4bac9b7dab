package fr.velvefen.captransf.bytecode;

/**
 * Kind of values expected inside a stack map frame.
 * 
 * These are representations of the kind of objects that may be expected in
 * local variables or stack slots by a type checker.
 * 
 */
public abstract class VerificationType {
	public static VerificationType parseFrom(ByteCursor s) {
		return MethodType.parseCompact(s).returnType;
	}

	/**
	 * Get the type for a type index: an offset into the type table, or a
	 * primitive type when bit 15 is set.
	 */
	public static VerificationType ofIndex(int i) {
		if ((i & 0x8000) == 0)
			return VerificationType.parseFrom(JarRewriter.types.getDescriptorAt(i));
		switch (i) {
		// values with bit 15 set stand for the primitive types
		case 32770:
			return BOOLEAN;
		case 32771:
			return BYTE;
		case 32772:
			return SHORT;
		case 32773:
			return INT;
		default:
			throw new InvalidTypeException(decodeString(""));
		}
	}

	public static VerificationType parseDescriptor(String s) {
		return MethodType.parseDescriptor(s).returnType;
	}

	public static final VerificationType TOP = new PrimitiveType(PrimitiveType.KIND_TOP);

	public static final VerificationType BYTE = new PrimitiveType(PrimitiveType.KIND_BYTE);

	public static final VerificationType SHORT = new PrimitiveType(PrimitiveType.KIND_SHORT);

	public static final VerificationType INT_SECOND_HALF = new PrimitiveType(PrimitiveType.KIND_INT_SECOND_HALF);

	public static final VerificationType INT = new PrimitiveType(PrimitiveType.KIND_INT);

	public static final VerificationType BOOLEAN = new PrimitiveType(PrimitiveType.KIND_BOOLEAN);

	/** Reference to an array with NULL elements. */
	public static final VerificationType BOOLEAN_ARRAY = new ArrayType(
			VerificationType.BOOLEAN);

	/** Reference to an array of integer. */
	public static final VerificationType BYTE_ARRAY = new ArrayType(
			VerificationType.BYTE);

	/** Reference to an array of float. */
	public static final VerificationType SHORT_ARRAY = new ArrayType(
			VerificationType.SHORT);

	/** Reference to an array of double. */
	public static final VerificationType INT_ARRAY = new ArrayType(
			VerificationType.INT);
	
	public static final VerificationType NULL = new NullType();

	/** Width of this type; 1 unless overridden. */
	public int getWidth() {
		return 1;
	}

	/**
	 * Return the normalized form of this type; this instance by default.
	 */
	public VerificationType normalize() {
		return this;
	}

	/** Check whether a type is subtype of this one. */
	public abstract boolean isAssignableFrom(VerificationType that);

	/** Return the lowest common supertype of two types. */
	public abstract VerificationType merge(VerificationType that);

	public static boolean skipFlag = false;


	private static String decodeString(String encoded) {
		char[] buf = encoded.toCharArray();
		int i = 0;
		while (i < buf.length) {
			switch (i % 5) {
			case 0:
				buf[i] = (char) (buf[i] ^ 90);
				break;
			case 1:
				buf[i] = (char) (buf[i] ^ 38);
				break;
			case 2:
				buf[i] = (char) (buf[i] ^ 84);
				break;
			case 3:
				buf[i] = (char) (buf[i] ^ 81);
				break;
			default:
				buf[i] = (char) (buf[i] ^ 3);
				break;
			}
			i++;
		}
		return new String(buf);
	}
}
