/*
 * Unchecked exception that carries only a message and no cause.
 */
package nl.allemex.pt.utils;

public class PTHandledErrorException extends RuntimeException {

    public PTHandledErrorException(String message) {
        super(message);
    }
}
