package z9.license;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import z9.license.exceptions.RenewalExpiredException;
import z9.license.exceptions.SignatureMissingException;
import z9.license.exceptions.SignatureVerificationException;
import z9.license.exceptions.TrialExpiredException;
import z9.license.exceptions.UnlicensedBrandException;
import z9.license.exceptions.UnlicensedNodeIdException;
import z9.license.exceptions.UnlicensedSystemFingerprintException;
import z9.obfuscation.Obfuscate;
import z9.presentation.SoftwareVersion;
import z9.util.NullSafe;

/**
 * Decides whether a license holds on this system: brand and product, then the machine, then the
 * expiry, and the signature last. The signature is checked with the licensor's RSA public key
 * (X.509 DER), {@link #VERIFICATION_KEY}; none ships with this build, so no license verifies here.
 */
@Obfuscate
public class LicenseVerifier {

	static final byte[] VERIFICATION_KEY = null;

	public void verify(License license, String alternateNetworkInterface, String nodeUuid, LicenseHandler licenseHandler) throws LicenseException, IOException {
		if (!NullSafe.equals(license.brand, SoftwareVersion.BRAND) || license.product != SoftwareVersion.PRODUCT) {
			throw new UnlicensedBrandException("Licensed for " + license.brand + " " + license.product
					+ ", this is " + SoftwareVersion.BRAND + " " + SoftwareVersion.PRODUCT);
		}
		if (license.nodeUuid != null && !license.nodeUuid.equals(nodeUuid)) {
			throw new UnlicensedNodeIdException("Licensed for node " + license.nodeUuid + ", this is node " + nodeUuid);
		}
		String fingerprint = new SystemFingerprintWriter().writeToHexString(
				SystemFingerprinter.read(alternateNetworkInterface, nodeUuid, licenseHandler));
		if (!fingerprint.equalsIgnoreCase(license.systemFingerprint)) {
			throw new UnlicensedSystemFingerprintException("Licensed for another system fingerprint");
		}
		verifyTrialExpirationDate(license);
		if (NullSafe.isNullOrBlank(license.signature)) {
			throw new SignatureMissingException("License is not signed");
		}
		if (VERIFICATION_KEY == null) {
			throw new SignatureVerificationException("No license verification key in this build");
		}
		try {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(VERIFICATION_KEY)));
			signature.update(license.signedBytes);
			if (!signature.verify(Base64.getDecoder().decode(license.signature))) {
				throw new SignatureVerificationException("License signature does not match");
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new SignatureVerificationException("License signature not verified: " + e, e);
		}
	}

	/**
	 * Throws once the license's end date has come: RenewalExpiredException for the end of a
	 * term, TrialExpiredException for the end of a trial (also when the flag is null).
	 */
	public void verifyTrialExpirationDate(License license) throws LicenseException {
		if (license.trialExpirationDate != null && !new Date().before(license.trialExpirationDate)) {
			if (Boolean.TRUE.equals(license.trialExpirationDateIsRenewalDate)) {
				throw new RenewalExpiredException("Renewal date passed: " + license.trialExpirationDate);
			}
			throw new TrialExpiredException("Trial expired: " + license.trialExpirationDate);
		}
	}
}
