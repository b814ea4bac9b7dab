package fr.velvefen.captransf.bytecode;

public class TableSwitch {
	public int first;

	public int second;

	public int third;

	public int[] values;
}
