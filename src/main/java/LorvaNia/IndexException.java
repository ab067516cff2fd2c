package LorvaNia;

/**
 * Thrown when an index lies outside the items it selects from.
 */
public class IndexException extends Exception
{
    public IndexException(String message)
    {
        super(message);
    }
}
