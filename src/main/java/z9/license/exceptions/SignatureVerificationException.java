/*
 * A LicenseException subtype built from a message, or from a message plus an underlying cause that
 * is kept for the stack trace.
 */
package z9.license.exceptions;

import z9.license.LicenseException;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class SignatureVerificationException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public SignatureVerificationException(String message) {
		super(message);
	}

	public SignatureVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
