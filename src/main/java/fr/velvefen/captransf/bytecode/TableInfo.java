package fr.velvefen.captransf.bytecode;

public class TableInfo {
    /*
     * Start index of this TableInfo structure.
     */
    public int startIndex;

    /*
     * End index of this TableInfo structure.
     */
    public int endIndex;

    public int indices[];
    public int entries[];
}
