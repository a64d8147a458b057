/*
 * Unchecked application exception, with or without a message.
 */
package nl.allemex.pt.errors;

public class PtException extends RuntimeException
{
    public PtException() { }

    public PtException(String message) { super(message); }
}
