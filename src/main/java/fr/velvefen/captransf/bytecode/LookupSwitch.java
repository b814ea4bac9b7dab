package fr.velvefen.captransf.bytecode;

public class LookupSwitch {
    /*
     * Default target of this lookupswitch, as an instruction index.
     */
    public int defaultTarget;

    /*
     * End index of this LookupSwitch structure.
     */
    public int endIndex;

    public int targets[];
    public int matches[];
}
