/*
 * Pairs a name with a byte array in public mutable fields; the constructor stores the array
 * reference as given, without copying it.
 */
package fr.velvefen.captransf.bytecode;

public class NamedBytes {
    //
    // Instance Fields -------------------------------------------------------
    //

    public                       String name;
    public                      byte[] data;
    //
    // Constructor -----------------------------------------------------------
    //
    public NamedBytes(String name, byte[] data) {

        this.name = name;
        this.data = data;
    }
}
