/*
 * Models an array reference as a verification type wrapping its element type, so equality,
 * assignability and merging recurse into the element types. Merging with a class type, or with an
 * array whose elements cannot merge, widens to the class numbered RefResolver.rootClassRef, while
 * merging with null keeps the array.
 */
package fr.velvefen.captransf.bytecode;

/**
 * Array type.
 * 
 */

public class ArrayType extends VerificationType {

	public boolean equals(Object obj) {
		return obj != null && (obj instanceof ArrayType) &&
			inner.equals(((ArrayType) obj).inner);
	}

	public boolean isAssignableFrom(VerificationType that) {
		return (that instanceof ArrayType &&
						inner.isAssignableFrom(((ArrayType) that).inner)) ||
			(that instanceof ClassType &&
					((ClassType) that).classIndex == RefResolver.rootClassRef);
	}

	public int hashCode() {
		// Setting bit 16 keeps an array's hash apart from its element's, e.g. element hash 5 gives
		// 0x10005.
		return (0x10000 | inner.hashCode());
	}

	/** The element type. */
	public VerificationType inner;


	public ArrayType(VerificationType b) {
		inner = b;
	}

	public VerificationType merge(VerificationType that) {
		if (that instanceof ArrayType) {
			VerificationType inner2 = inner.merge(((ArrayType) that)
					.inner);
			// A null element merge means the elements share no type, so the result falls back to
			// the root class.
			if (inner2 != null)
				return new ArrayType(inner2);
			return new ClassType(RefResolver.rootClassRef);
		}
		if (that instanceof ClassType)
			return new ClassType(RefResolver.rootClassRef);
		if (that instanceof NullType)
			return this;
		// Any other kind has no common type with an array, which is signalled by null.
		return null;
	}

	/**
	 * Special case for null arrays: use int[] instead of null as an array type.
	 */
	public VerificationType normalize() {
		if (inner.equals(VerificationType.BOOLEAN))
			return VerificationType.BYTE_ARRAY;
		else if (inner instanceof ClassType)
			return new ArrayType(inner.normalize());
		else
			return this;
	}

	public String toString() {
		return inner.toString() + decodeString2("");
	}


	private static String decodeString2(String encoded) {
		char[] buf = encoded.toCharArray();
		int i = 0;
		while (i < buf.length) {
			switch (i % 5) {
			case 0:
				buf[i] = (char) (buf[i] ^ 94);
				break;
			case 1:
				buf[i] = (char) (buf[i] ^ 87);
				break;
			case 2:
				buf[i] = (char) (buf[i] ^ 7);
				break;
			case 3:
				buf[i] = (char) (buf[i] ^ 91);
				break;
			default:
				buf[i] = (char) (buf[i] ^ 66);
				break;
			}
			i++;
		}
		return new String(buf);
	}
}
