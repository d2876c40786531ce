/*
 * A LicenseException subtype that carries only a message, so callers can catch this case on its
 * own.
 */
package z9.license.exceptions;

import z9.license.LicenseException;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class UnlicensedNodeIdException extends LicenseException {

	private static final long serialVersionUID = 1L;

	public UnlicensedNodeIdException(String message) {
		super(message);
	}
}
