/*
 * Static helpers over Sized values, each exposing a size and a ByteCursor: they compare contents
 * byte by byte, format them as colon-joined hex, parse colon-separated numbers into a 5 to 16 byte
 * array, and append a suffix byte to a name. Error messages come from a private XOR decoder.
 */
package fr.velvefen.captransf.bytecode;

public class HexBytes {
    //
    // Static Methods --------------------------------------------------------
    //
    public static boolean matches(Sized sized, byte[] bytes) {
        // Sizes are compared first so every index read stays within both sides.
        if (sized.getSize() == bytes.length) {
            ByteCursor source = sized.getSource();
            for (int i = 0; i < bytes.length; i++) {
                if (source.getByte(i) != bytes[i])  return false;
            }
        } else  return false;
        return true;
    }

    public static boolean equalAddresses(Sized sized1, Sized sized2) {
        int size1, i;
        if ((size1 = sized1.getSize()) == sized2.getSize()) {
            ByteCursor source1 = sized1.getSource();
            ByteCursor source2 = sized2.getSource();
            for (i = 0; i < size1; i++) {
                if (source1.getByte(i) != source2.getByte(i))  return false;
            }
        } else  return false;
        return true;
    }

    public static String toHexString(Sized sized) {
        int size, i;
        size = sized.getSize();

        ByteCursor source = sized.getSource();
        StringBuffer sb = new 
                StringBuffer(20);
        
        for (i = 0; i < size; i++) {
            if (i > 0)  sb.append(':');
            
            // No zero padding: unsigned values 10 and 255 give "a:ff"; size zero gives an empty
            // string.
            sb.append(Integer.toHexString(source.getUnsignedByte(i)));
        }
        return sb.toString();
    }

    // Parses colon-separated numbers; text that is not numeric is taken as raw bytes.
    public static byte[] parseHex(String hexStr) {
        byte[] bytes;
        try {
            byte[] buff = new byte[16];
            int pos = 0, offset = 0, next;
            while (pos < hexStr.length()) {
                // Each part runs to the next colon or the end; pos = next + 1 then steps past that
                // colon.
                next = hexStr.indexOf(':', pos);
                if (next == -1)  next = hexStr.length();
                
                // A 17th part throws InvalidTypeException, which the NumberFormatException catch
                // does not intercept.
                if (offset < buff.length) {
                    // byteValue keeps the low 8 bits, so "0x1FF" is stored as 0xFF and "256" as 0.
                    buff[offset++] = Integer.decode(hexStr.substring(pos, next)).byteValue();
                } else  throw new InvalidTypeException(decodeString("") + 
                        hexStr + decodeString(""));
                pos = next + 1;
            }
            bytes = new byte[offset];
            System.arraycopy(buff, 0, bytes, 0, offset);
        } catch (NumberFormatException e) {
            // Any part that fails to decode, including an empty one as in "1::2", makes the whole
            // string count as raw bytes in the platform charset.
            bytes = hexStr.getBytes();
        }
        // For example "1:2:3" yields 3 bytes and is rejected.
        if (bytes.length >= 5 &&
                bytes.length <= 16)  return bytes;
        
        throw new InvalidTypeException(decodeString("") + 
                hexStr + decodeString(""));
    }
    //
    // Bytecode Utilities ----------------------------------------------------
    //
    // A name of 16 bytes or more keeps its length and gets its last byte replaced by the suffix.
    public static byte[] toBytesWithSuffix(Sized nameBytes, int suffix) {
        int size = nameBytes.getSize();
        // Size 5 gives 6 bytes with the suffix at index 5; size 16 stays 16 bytes with index 15
        // overwritten.
        int length = size >= 16 ? size : size+1;
        byte[] suffixedName = new byte[length];
        ByteCursor source = nameBytes.getSource();
        for (int i = 0; i < size; i++) {
            suffixedName[i] = (byte)source.getByte(i);
        }
        suffixedName[length-1] = (byte)suffix;
        return suffixedName;
    }
    
    private static String decodeString(String coded) {
        char[] out = coded.toCharArray();
        for (int i = 0; i < out.length; i++)
            out[i] ^= "\u0013E2i\u0017".charAt(i%5);
        return new String(out);
    }


}
