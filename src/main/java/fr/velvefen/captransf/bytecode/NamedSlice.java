package fr.velvefen.captransf.bytecode;

/**
 * Associates a ByteBuf and an index in it with a name.
 */
public class NamedSlice {
    /*
     * The source ByteBuf.
     */
    public ByteBuf source;

    /*
     * The index in the source ByteBuf.
     */
    public int index;

    /*
     * The name of the source.
     */
    public String name;

    /**
     * Builds a new NamedSlice.
     * 
     * @param src the ByteBuf source.
     * @param idx the index in the source ByteBuf.
     * @param n   the name of the source.
     */
    public NamedSlice(ByteBuf src, int idx, String n) {
        source = src;
        index = idx;
        name = n;
    }
}
