package z9.license;

import z9.obfuscation.Obfuscate;

/**
 * Any reason this system is not licensed for what was asked. The subclasses in
 * z9.license.exceptions name the reasons LicenseFileState.reasonFor tells apart.
 */
@Obfuscate
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		super(message);
	}

	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
