/*
 * A LicenseException subtype that carries only a message, so callers can catch this particular
 * case on its own.
 */
package z9.license.exceptions;

import z9.license.LicenseException;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class UnlicensedSystemFingerprintException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public UnlicensedSystemFingerprintException(String message) {
		super(message);
	}
}
