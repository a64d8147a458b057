/*
 * Unchecked exception with only a message; callers need not declare it.
 */
package nl.allemex.pt.utils;

public class UtilityRuntimeException extends RuntimeException {
    public UtilityRuntimeException(final String message) {
        super(message);
    }
}
