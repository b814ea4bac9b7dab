/*
 * Holds a table switch's default target, key bounds and jump targets.
 */
package fr.velvefen.captransf.bytecode;

public class TableSwitch {
	public int defaultTarget;

	public int low;

	public int high;

	public int[] targets;
}
