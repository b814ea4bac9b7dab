package fr.velvefen.captransf.bytecode;

/**
 * A ByteBuf is a memory buffer containing bytes. It does not have a current index
 * pointer. It essentially is an expandable array of bytes.
 */
public class ByteBuf {

    byte[] data;
    int size;
    String name;

    /** Wraps an existing byte[]. */
    public ByteBuf(byte[] data, String name) {
        this.data = data;
        this.size = data.length;
        this.name = name;
    }

    public ByteBuf(String name) {
        this.data = new byte[0];
        this.size = 0;
        this.name = name;
    }

    /**
     * Returns the byte at index 'idx'. Throws an InvalidTypeException if 'idx'
     * is not within range.
     */
    public int getUnsignedByte(int idx) {
        if (idx >= size)
            checkIndex(idx);
        return data[idx] & 0xFF;
    }

    /**
     * Returns the signed byte at index 'idx'. Throws an InvalidTypeException if
     * 'idx' is not within range.
     */
    public int getByte(int idx) {
        if (idx >= size)
            checkIndex(idx);
        return data[idx];
    }

    /**
     * Returns the byte at index 'idx' as an unsigned 2-byte short. Throws an
     * InvalidTypeException if 'idx'+1 is not within range.
     */
    public int getUnsignedShort(int idx) {
        if (idx + 1 >= size)
            checkIndex(idx);
        return (data[idx] & 0xFF) << 8 | data[idx + 1] & 0xFF;
    }

    /**
     * Returns the byte at index 'idx' as a signed 2-byte short. Throws an
     * InvalidTypeException if 'idx'+1 is not within range.
     */
    public int getShort(int idx) {
        if (idx + 1 >= size)
            checkIndex(idx);
        return data[idx] << 8 | data[idx + 1] & 0xFF;
    }

    /**
     * Returns the byte at index 'idx' as a 4-byte integer. Throws an
     * InvalidTypeException if 'idx'+3 is not within range.
     */
    public int getInt(int idx) {
        if (idx + 3 >= size)
            checkIndex(idx);
        return data[idx] << 24 | (data[idx + 1] & 0xFF) << 16
                | (data[idx + 2] & 0xFF) << 8 | data[idx + 3] & 0xFF;
    }

    /**
     * Returns the nibble at index 'idx'. Throws an InvalidTypeException if 'idx'
     * is not within range.
     */
    public int getNibble(int idx) {
        if ((idx & 1) == 0)
            return getUnsignedByte(idx >> 1) >> 4;
        else
            return getUnsignedByte(idx >> 1) & 0xF;
    }

    /** The name of the ByteBuf. */
    public String toString() {
        return name;
    }

    void checkIndex(int idx) {
        throw new InvalidTypeException(new StringBuffer().append(decodeString("")).append(toString()).append(decodeString("")).append(idx).toString());
    }

    /** Returns the size of this ByteBuf. */
    public int getSize() {
        return size;
    }

    /**
     * Overwrites the byte at index 'idx' with 'value'. Throws an
     * InvalidTypeException if 'idx' is not within range.
     */
    public void setUnsignedByte(int idx, int value) {
        if (idx >= size)
            checkIndex(idx);
        data[idx] = (byte) value;
    }

    /**
     * Overwrites the byte at index 'idx' with 'value'. Throws an
     * InvalidTypeException if 'idx' + 1 is not within range.
     */
    public void setShort(int idx, int value) {
        if (idx + 1 >= size)
            checkIndex(idx);
        data[idx] = (byte) (value >> 8);
        data[idx + 1] = (byte) value;
    }

    /** Puts 1 byte at the end of this ByteBuf. */
    public void putByte(int value) {
        ensureCapacity(1);
        data[size] = (byte) value;
        size += 1;
    }

    /** Puts 2 bytes at the end of this ByteBuf. */
    public void putShort(int value) {
        ensureCapacity(2);
        data[size] = (byte) (value >> 8);
        data[size + 1] = (byte) value;
        size += 2;
    }

    /** Puts 4 bytes at the end of this ByteBuf. */
    public void putInt(int value) {
        ensureCapacity(4);
        data[size] = (byte) (value >> 24);
        data[size + 1] = (byte) (value >> 16);
        data[size + 2] = (byte) (value >> 8);
        data[size + 3] = (byte) value;
        size += 4;
    }

    /** Appends bytes[] at the end of this ByteBuf. */
    public void putBytes(byte bytes[]) {
        putBytes(bytes, 0, bytes.length);
    }

    /** Appends length bytes from bytes[offset] onwards at the end of this ByteBuf. */
    public void putBytes(byte bytes[], int offset, int length) {
        ensureCapacity(length);
        System.arraycopy(bytes, offset, data, size, length);
        size += length;
    }

    /** Appends a ByteBuf at the end of this ByteBuf. */
    public void putBytes(ByteBuf byteBuf) {
        putBytes(byteBuf.data, 0, byteBuf.size);
    }

    /**
     * Appends length bytes from an offset onwards (given by byteCursor) at the end
     * of this ByteBuf.
     */
    public void putBytes(ByteCursor byteCursor, int length) {
        ensureCapacity(length);
        System.arraycopy(byteCursor.buffer.data, byteCursor.offset, data, size,
                length);
        size += length;
    }

    void ensureCapacity(int additionalCapacity) {
        int requestedCapacity = size + additionalCapacity;
        if (requestedCapacity <= data.length)
            return;
        int newCapacity = data.length;
        if (newCapacity == 0)
            newCapacity = 16;
        while (requestedCapacity > newCapacity)
            newCapacity *= 2;

        byte newData[] = new byte[newCapacity];
        System.arraycopy(data, 0, newData, 0, data.length);
        data = newData;
    }

    private static String decodeString(String p_enc_string) {
        char[] buffer = p_enc_string.toCharArray();
        int size = buffer.length;
        int pos = 0;
        while (pos < size) {
            int key;
            switch (pos % 5) {
            case 0:
                key = 0x35;
                break;
            case 1:
                key = 0xb;
                break;
            case 2:
                key = 0x56;
                break;
            case 3:
                key = 0x64;
                break;
            default:
                key = 0x73;
                break;
            }
            buffer[pos] = (char) (buffer[pos] ^ key);
            pos++;
        }
        return new String(buffer);
    }
}
