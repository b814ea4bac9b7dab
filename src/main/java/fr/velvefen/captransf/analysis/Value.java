/*
 * Union/find nodes that Analyzer creates while propagating slots: slots found to carry the same
 * variable are joined into one tree, and the root holds the shared type. Each constructor takes
 * the next id from counter and appends the node to the static all vector, so reset must have run
 * before the first node of an analysis is built. find returns the root, union links two roots, and
 * getSlot and toString read the node or its root.
 */
package fr.velvefen.captransf.analysis;

import fr.velvefen.captransf.bytecode.VerificationType;

import java.util.Vector;

/**
 * A value is a node of a union/find structure grouping the local slots that
 * hold the same variable.
 */

class Value
{
    /**
     * Ids count up from 0 after each reset.
     */
    int id = Value.counter++;
    VerificationType type;
    private Value parent = null;
    /**
     * Analyzer sets this to the slot width, and the type constructor sets it to the type's width;
     * toString tells kind 1 apart from the rest.
     */
    int kind;
    int size;
    boolean isCopy;
    Vector sources;
    int index;
    int rank;

    static int counter;
    static Vector all;

    static void reset ()
    {
        counter = 0;
        all = new Vector (10);
    }


    Value (int kind)
    {
        super ();
        type = null;
        this.kind = kind;
        size = 0;
        sources = new Vector (4);
        index = 0;
        rank = -1;
        // reset must have created all before any node is built.
        all.add (this);
    }


    Value (VerificationType type)
    {
        super ();
        this.type = type;
        kind = type.getWidth ();
        size = 0;
        sources = new Vector (4);
        index = 0;
        rank = -1;
        all.add (this);
    }


    /**
     * Walks parent links to the root and then points this node straight at it, so later calls from
     * the same node are short; intermediate nodes keep their links.
     */
    Value find ()
    {
        if (parent == null) return this;
        Value parent = this.parent;
        while (parent.parent != null)
        {
            parent = parent.parent;
        }
        if (parent != this.parent) this.parent = parent;
        return parent;
    }


    void union (Value v)
    {
        // Already there
        if (this == v) return;

        // Only roots are linked, and values already in one set are left unchanged.
        Value v1 = find (), v2 = v.find ();
        if (v1 == v2) return;

        // A root that already has a rank stays the root
        if (v1.rank >= 0)
        {
            v2.parent = v1;
        }
        else
        {
            // With rank -1, as both constructors set it, v1 goes under v2.
            v1.parent = v2;
        }
    }


    /**
     * Copies report their index offset by 1000 and other nodes the index itself; e.g. index 3
     * gives 1003 or 3.
     */
    int getSlot ()
    {
        if (isCopy)
        {
            return 1000 + index;
        }
        else
        {
            return index;
        }
    }


    public String toString ()
    {
        // The root is described, so every node in a set prints the same id.
        Value v = find ();
        if (v.kind == 1)
        {
            return new StringBuffer ().append ("").append (v.id).toString ();
        }
        else
        {
            return new StringBuffer ().append ("").append (v.id).toString ();
        }
    }
}
