/*
 * Unchecked exception for this program, optionally carrying a message.
 */
package nl.allemex.pt.exception;

public class PtException extends RuntimeException {

	public PtException() {
		super();
	}

	public PtException(String message) {
		super(message);
	}

}
