package fr.velvefen.captransf.cap;

/**
 * This class is the base for all specific CAP exceptions.
 */
public class CapException extends Exception {

	/**
	 * Creates a <code>CapException</code> with no detail message.
	 */
	public CapException() {}

	/**
	 * Creates a <code>CapException</code> with a detail message.
	 * 
	 * @param	str	the detail message.
	 */
	public CapException(String str) {
		super(str);
	}

}
