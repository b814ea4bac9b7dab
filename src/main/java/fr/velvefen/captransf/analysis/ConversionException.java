package fr.velvefen.captransf.analysis;

/**
 * An unchecked exception thrown when the conversion fails.
 */
public class ConversionException extends RuntimeException
{
    /**
     * Global mode; the jump simplification only runs while it is 0.
     */
    public static int mode;

    /**
     * Creates the exception without a message.
     */
    public ConversionException ()
    {
        super();
    }

    /**
     * Creates the exception with the given message.
     */
    public ConversionException (String message)
    {
        super(message);
    }
}
