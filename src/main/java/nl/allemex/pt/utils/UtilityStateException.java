/*
 * Unchecked exception with only a message and no cause; throws need no declaration.
 */
package nl.allemex.pt.utils;

public class UtilityStateException extends RuntimeException {
    public UtilityStateException(final String message) {
        super(message);
    }
}
