package fr.velvefen.captransf.bytecode;

public class LookupSwitch {
    /*
     * Start index of this LookupSwitch structure.
     */
    public int startIndex;

    /*
     * End index of this LookupSwitch structure.
     */
    public int endIndex;

    public int indices[];
    public int entries[];
}
