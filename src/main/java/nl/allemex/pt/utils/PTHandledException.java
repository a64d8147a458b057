/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package nl.allemex.pt.utils;

public class PTHandledException extends RuntimeException {

    public PTHandledException(String message) {
        super(message);
    }
}
