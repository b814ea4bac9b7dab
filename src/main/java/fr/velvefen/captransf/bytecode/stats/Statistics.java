package fr.velvefen.captransf.bytecode.stats;

/**
 * Counts of the rewritten code.
 */

public class Statistics {

	/** Number of swap_x instructions inserted. */
	public static int swapCount;

	public static void countSwap() {
		swapCount++;
	}
}
