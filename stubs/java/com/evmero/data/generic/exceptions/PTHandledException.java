// Stand-in for the maker's exchange library and the exchange behind it (no original available).
package com.evmero.data.generic.exceptions;

/**
 * An answer of the exchange (or of a server) that refuses a request; its message is meant for the user.
 */
public class PTHandledException extends RuntimeException {

    public PTHandledException(String message) {
        super(message);
    }
}
