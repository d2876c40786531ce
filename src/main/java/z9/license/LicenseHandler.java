package z9.license;

import z9.om.AccountLicense;

/**
 * A brand's licensing policy: what the system fingerprint is made of, and the license of an
 * account that has none of its own.
 */
public interface LicenseHandler {

	/** The shell command line that prints the given value, or null to leave the value out. */
	String getFullCmd(SystemFingerprintExecutable systemFingerprintExecutable);

	boolean noMacAddresses();

	boolean noHdSerialNum();

	boolean useNodeUuidAsSystemUuid();

	/** Whether the node UUID stands for the system UUID when no command gives one. */
	boolean useNodeUuidAsSystemUuid_IfOtherwiseUnavailable();

	boolean useDefaultGlobalAccountLicense();

	AccountLicense defaultGlobalAdminAccountLicense();
}
