package nl.allemex.pt.exceptions;

public class LicenseException extends Exception {

	public LicenseException(String message) {
		super(message);
	}
}
