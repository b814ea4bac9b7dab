package fr.velvefen.captransf.writer;

import fr.velvefen.captransf.bytecode.ByteBuf;
import fr.velvefen.captransf.bytecode.RefResolver;
import fr.velvefen.captransf.analysis.ConversionException;

import java.util.TreeMap;

/**
 * a table where each entry is the binary encoding of a field/method type descriptor. Each distinct
 * descriptor is stored only once; the table content is appended to the output once all classes
 * have been written.
 */
class SignatureCache extends ByteBuf {
    private TreeMap cache = new TreeMap(new ByteArrayComparator());
    private static byte[] buffer;
    private static int length;
    final static char TAG_BYTE = 'B';
    final static char TAG_CHAR = 'C';
    final static char TAG_INT = 'I';
    final static char TAG_SHORT = 'S';
    final static char TAG_BOOLEAN = 'Z';
    final static char TAG_DOUBLE = 'D';
    final static char TAG_FLOAT = 'F';
    final static char TAG_LONG = 'J';
    final static char TAG_VOID = 'V';
    final static char TAG_OBJECT = 'L';
    final static char TAG_ARRAY = '[';

    SignatureCache() {
        super(decryptString(""));
    }

    /**
     * returns the offset of the cache entry representing the specified descriptor string, while
     * possibly adding a new entry in the cache
     *
     * @param desc a field or method type descriptor
     * @return offset of the corresponding entry in this table
     */
    int getIndex(String desc) {
        byte[] encoding = encodeDescriptor(desc);

        Integer index = (Integer) cache.get(encoding);
        if (index != null) {
            return index.intValue();
        }

        index = new Integer(getSize());
        putBytes(encoding);
        cache.put(encoding, index);
        return index.intValue();
    }

    /**
     * returns a fixed code for the byte, short, boolean and int types; any other descriptor is
     * looked up (or added) in the table.
     *
     * @param desc a type descriptor
     * @return the fixed code of a primitive type, or the offset of the entry in this table otherwise
     */
    int typeTag(String desc) {
        switch (desc.charAt(0)) {
            case TAG_BYTE:
                return 32771;
            case TAG_SHORT:
                return 32772;
            case TAG_BOOLEAN:
                return 32770;
            case TAG_INT:
                return 32773;
        }
        return getIndex(desc);
    }

    /**
     * encodes the specified type descriptor as a sequence of 4-bit type codes, packed two per byte
     * after a leading byte holding the number of codes
     */
    private byte[] encodeDescriptor(String desc) {
        int i = ClassFileWriter.counter;
        buffer = new byte[10];
        length = 0;
        int k = 0;
        int size;
        while (true) {
            if (k >= desc.length()) {
                size = 1 + (length + 1) / 2;
                break;
            }
            size = desc.charAt(k);
            if (i != 0) {
                break;
            }
            // each type becomes a 4-bit code; class references are followed by four more nibbles
            switch (size) {
                case '(':
                case ')':
                    k++;
                    continue;
                case 'B':
                    emit(3);
                    break;
                case 'L':
                    k = writeReference(6, desc, k);
                    continue;
                case 'Z':
                    emit(2);
                    break;
                case 'S':
                    emit(4);
                    break;
                case 'I':
                    emit(5);
                    break;
                case 'V':
                    emit(1);
                    break;
                case '[':
                    k++;
                    switch (desc.charAt(k)) {
                        case 'B':
                            emit(11);
                            break;
                        case 'I':
                            emit(13);
                            break;
                        case 'L':
                            k = writeReference(14, desc, k);
                            continue;
                        case 'S':
                            emit(12);
                            break;
                        case 'Z':
                            emit(10);
                            break;
                        default:
                            throw new ConversionException(
                                    decryptString("") + desc.charAt(k) + decryptString(""));
                    }
                    break;
                default:
                    throw new ConversionException(
                            decryptString("") + desc.charAt(k) + decryptString(""));
            }
            k++;
        }

        byte[] encoding = new byte[size];
        encoding[0] = (byte) length;
        // pack the codes two per byte, high nibble first
        for (k = 0; k < length; k += 2) {
            if (k + 1 < length) {
                encoding[1 + k / 2] = (byte) (buffer[k] << 4 | buffer[k + 1]);
            } else {
                encoding[1 + k / 2] = (byte) (buffer[k] << 4);
            }
        }
        buffer = null;
        return encoding;
    }

    /**
     * outputs the specified type with a class name represented by a reference. The class name
     * starts after the specified position in the given signature and ends at the next ';'.
     *
     * @param typeCode the type code
     * @param sgn signature
     * @param offset position of the 'L' preceding the class name
     * @return position of the char after ';'
     */
    private int writeReference(int typeCode, String sgn, int offset) {
        int nextSemicolon = sgn.indexOf(';', offset);
        int ref = RefResolver.resolveClassIndex(sgn.substring(offset + 1, nextSemicolon));

        emit(typeCode);
        emit(ref >> 12 & 0xF);
        emit(ref >> 8 & 0xF);
        emit(ref >> 4 & 0xF);
        emit(ref & 0xF);
        return nextSemicolon + 1;
    }

    /**
     * appends the specified value to the buffer, growing it if needed
     *
     * @param value a 4-bit code
     */
    private static void emit(final int value) {
        if (length >= buffer.length) {
            final byte[] newData = new byte[length * 2];
            System.arraycopy(buffer, 0, newData, 0, length);
            buffer = newData;
        }
        buffer[length++] = (byte) value;
    }

    private static String decryptString(String s) {
        char ac[] = s.toCharArray();
        int i = 0;
        while (i < ac.length) {
            int mod = i % 5;
            char key = (char) ((mod == 0) ? '\146' : mod == 1 ? '\023' : mod == 2 ? '\070' : mod == 3 ? '\155' : '\022');
            ac[i] = (char) (ac[i] ^ key);
            i++;
        }
        return new String(ac);
    }
}
