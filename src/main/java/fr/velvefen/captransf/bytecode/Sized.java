package fr.velvefen.captransf.bytecode;

/**
 * Implemented by entries that have a size and a source cursor.
 */
public interface Sized
{
    /**
     * Accesses the cursor of this entry.
     */
    ByteCursor getSource();

    /**
     * Returns the size of this entry.
     */
    int getSize();
}
