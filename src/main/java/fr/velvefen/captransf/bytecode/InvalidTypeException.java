package fr.velvefen.captransf.bytecode;

/**
 * Runtime exception thrown when a method type cannot be parsed.
 */
public class InvalidTypeException extends RuntimeException
{
    public InvalidTypeException()
    {
    }

    public InvalidTypeException(String message)
    {
        super(message);
    }
}
