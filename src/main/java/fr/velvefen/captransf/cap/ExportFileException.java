package fr.velvefen.captransf.cap;

/**
 * This class is the base for all specific export file exceptions.
 */
public class ExportFileException extends Exception {

	/**
	 * Creates a <code>ExportFileException</code> with no detail message.
	 */
	public ExportFileException() {}

	/**
	 * Creates a <code>ExportFileException</code> with a detail message.
	 * 
	 * @param	str	the detail message.
	 */
	public ExportFileException(String str) {
		super(str);
	}

}
