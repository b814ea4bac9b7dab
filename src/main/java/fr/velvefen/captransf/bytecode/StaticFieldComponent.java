/*
 * Wraps component bytes in a ByteCursor, passing the superclass a string that decodeString builds
 * by XORing each char with a key picked by its index modulo 5, so index 7 uses the case 2 key.
 */
package fr.velvefen.captransf.bytecode;

/**
 * StaticField component, read through the methods of ByteCursor only.
 */

public class StaticFieldComponent extends ByteCursor {

	StaticFieldComponent(byte[] data) {
		super(data, decodeString(""));
	}

	private static String decodeString(String encoded) {
		char[] buf = encoded.toCharArray();
		int i = 0;
		while (i < buf.length) {
			switch (i % 5) {
			case 0:
				buf[i] = (char) (buf[i] ^ 62);
				break;
			case 1:
				buf[i] = (char) (buf[i] ^ 125);
				break;
			case 2:
				buf[i] = (char) (buf[i] ^ 26);
				break;
			case 3:
				buf[i] = (char) (buf[i] ^ 7);
				break;
			default:
				buf[i] = (char) (buf[i] ^ 31);
				break;
			}
			i++;
		}
		return new String(buf);
	}

}
