/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package nl.allemex.pt.utils;

public class ConfigReadException extends RuntimeException {
    public ConfigReadException(String message) {
        super(message);
    }
}
