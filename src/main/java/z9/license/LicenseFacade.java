package z9.license;

import java.util.List;

import z9.config.LicenseConfig;
import z9.obfuscation.Obfuscate;
import z9.om.dev.DevPlatform;

/**
 * The public face of the license state. The system is licensed for a platform or quantifiable
 * when the license verified, one of its bundles grants it, its end date has not come and the
 * license server has not suspended the system.
 */
@Obfuscate
public final class LicenseFacade {

	private LicenseFacade() {}

	/** The license server's suspension message; null when not suspended. */
	private static volatile String remoteSuspension;

	public static void initialize(LicenseConfig licenseConfig, String nodeUuid, LicenseHandler licenseHandler) throws LicenseException {
		LicenseSingleton.INITIALIZE(licenseConfig, nodeUuid, licenseHandler);
	}

	public static List<LicenseFileState> getLicenseFileStates() {
		return LicenseSingleton.getFileStates();
	}

	/** Suspends the system with the given message, or lifts the suspension with null. */
	public static void setRemoteSuspension(String text) {
		remoteSuspension = text;
	}

	public static void verifyDevPlatformForDriver(DevPlatform devPlatform) throws LicenseException {
		for (Bundle bundle : license().bundles) {
			if (bundle.grants(devPlatform)) {
				return;
			}
		}
		throw new LicenseException("Not licensed for " + devPlatform);
	}

	public static boolean check(Quantifiable quantifiable) {
		try {
			for (Bundle bundle : license().bundles) {
				if (bundle.grants(quantifiable)) {
					return true;
				}
			}
		} catch (LicenseException e) {
			// unlicensed
		}
		return false;
	}

	/**
	 * The license, unless suspended or past its end date; a license that ended since it was
	 * verified is reported as a rejected main license from then on.
	 */
	private static License license() throws LicenseException {
		String suspension = remoteSuspension;
		if (suspension != null) {
			throw new LicenseException("Suspended by the license server: " + suspension);
		}
		License license = LicenseSingleton.INSTANCE();
		try {
			new LicenseVerifier().verifyTrialExpirationDate(license);
		} catch (LicenseException e) {
			LicenseSingleton.rejectMainLicense(e);
			throw e;
		}
		return license;
	}
}
