package fr.velvefen.captransf.analysis;

/**
 * An unchecked exception.
 */
public class InlinerException extends RuntimeException
{
    /**
     * Global mode; the jump simplification only runs while it is 0.
     */
    public static int mode;

    /**
     * Creates the exception without a message.
     */
    public InlinerException ()
    {
        super();
    }

    /**
     * Creates the exception with the given message.
     */
    public InlinerException (String message)
    {
        super(message);
    }
}
