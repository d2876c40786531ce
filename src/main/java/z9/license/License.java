package z9.license;

import java.util.Date;

import z9.obfuscation.Obfuscate;
import z9.presentation.SoftwareVersion;

/**
 * A license as LicenseReader reads it from a license file. LicenseVerifier decides whether it
 * holds on this system; supplementary licenses are merged into the main one.
 */
@Obfuscate
public class License {

	public String brand;
	public SoftwareVersion.Product product;
	public Bundle[] bundles = new Bundle[0];
	/** Null when the file names none. */
	public String[] additionalSerializedCompactLicenses;
	/** Null when the license does not end. */
	public Date trialExpirationDate;
	/** True when trialExpirationDate is the end of a paid term rather than of a trial. */
	public Boolean trialExpirationDateIsRenewalDate;
	/** Hex of the system fingerprint (SystemFingerprintWriter) of the machine licensed. */
	public String systemFingerprint;
	/** The node licensed; null when the license does not name one. */
	public String nodeUuid;
	/** Base64 signature over signedBytes; null when the file is not signed. */
	public String signature;
	/** The bytes of the file that precede the signature line. */
	public byte[] signedBytes;
}
