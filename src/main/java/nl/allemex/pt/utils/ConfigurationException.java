/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package nl.allemex.pt.utils;

public class ConfigurationException extends RuntimeException {
    public ConfigurationException(String message) {
        super(message);
    }
}
