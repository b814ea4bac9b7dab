package fr.velvefen.captransf.bytecode;

/**
 * ByteCursor implements a cursor to read bytes in a ByteBuf.
 */
public class ByteCursor {
    public ByteBuf buffer;
    public int offset;

    public static int counter;

    /**
     * Creates a new cursor starting at the beginning of the buffer.
     * 
     * @param byteBuf the buffer from which the cursor will read.
     */
    public ByteCursor(ByteBuf byteBuf) {
        this.buffer = byteBuf;
        this.offset = 0;
    }

    /**
     * Creates a new cursor starting at the beginning of the buffer.
     * @param newBuffer the bytes from which the cursor will read.
     * @param newName   name of the new created buffer.
     */
    public ByteCursor(byte newBuffer[], String newName) {
        this.buffer = new ByteBuf(newBuffer, newName);
        this.offset = 0;
    }

    /**
     * Creates a clone of 'byteCursor'.
     * 
     * @param byteCursor the other cursor.
     */
    public ByteCursor(ByteCursor byteCursor) {
        this.buffer = byteCursor.buffer;
        this.offset = byteCursor.offset;
    }

    /**
     * Creates a cursor on the same buffer as 'byteCursor'.
     * 
     * @param byteCursor the other cursor.
     * @param offset     the offset in the shared buffer.
     */
    public ByteCursor(ByteCursor byteCursor, int offset) {
        this.buffer = byteCursor.buffer;
        this.offset = offset;
        if (offset < 0 || offset > buffer.size) {
            buffer.checkIndex(offset);
        }
    }

    /** Reads bytes from this ByteCursor. */
    public int getUnsignedByte(int idx) {
        return buffer.getUnsignedByte(offset + idx);
    }

    public int getByte(int idx) {
        return buffer.getByte(offset + idx);
    }

    public int getUnsignedShort(int idx) {
        return buffer.getUnsignedShort(offset + idx);
    }

    public int getShort(int idx) {
        return buffer.getShort(offset + idx);
    }

    public int getInt(int idx) {
        return buffer.getInt(offset + idx);
    }

    public int getNibble(int idx) {
        return buffer.getNibble(offset * 2 + idx);
    }

    /** Moves this ByteCursor's offset by 'diff' bytes (diff can be negative). */
    public void advance(int diff) {
        offset += diff;
        if (offset < 0 || offset > buffer.size)
            buffer.checkIndex(offset);
    }

    /**
     * Returns a new ByteCursor located 'diff' bytes from this ByteCursor's
     * position.
     */
    ByteCursor slice(int diff) {
        return new ByteCursor(this, offset + diff);
    }

    /** The name of the ByteCursor and its current position. */
    public String toString() {
        return (new StringBuffer()).append(buffer.toString()).append("[").append(offset).append("]").toString();
    }

    /** Writes bytes in this ByteCursor. */
    public void setUnsignedByte(int idx, int value) {
        buffer.setUnsignedByte(offset + idx, value);
    }

    public void setShort(int idx, int value) {
        buffer.setShort(offset + idx, value);
    }
}
