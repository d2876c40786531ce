/*
 * Installs hand-written license files through LicenseFacade.initialize and checks the rejection
 * reason each case yields, and that a rejected license grants nothing. It also tests
 * LicenseSingleton.isFromEarlierTerm directly. The texts use the running brand and product and a
 * fingerprint from the cloud handler, which SystemFingerprintTest shows depends on the node UUID
 * alone, so another UUID yields another machine's fingerprint. The facade's state is read back
 * through static calls after each initialize.
 */
package z9.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import z9.brand.zkc5_cloud.ZKC5LicenseHandler_Cloud;
import z9.config.LicenseConfig;
import z9.license.LicenseFileState.Reason;
import z9.om.dev.DevPlatform;
import z9.presentation.SoftwareVersion;

class LicenseFacadeTest {

	static final String NODE = "3f1c2a9e-0000-4000-8000-000000000001";
	static final LicenseHandler HANDLER = new ZKC5LicenseHandler_Cloud();

	@TempDir
	Path folder;

	static String fingerprint(String nodeUuid) throws Exception {
		return new SystemFingerprintWriter().writeToHexString(SystemFingerprinter.read(null, nodeUuid, HANDLER));
	}

	static String license(String brand, String fingerprint, String rest) {
		// Lines are key=value pairs, and rest is appended as given, so the caller must end each of
		// its lines with a newline.
		return "brand=" + brand + "\nproduct=" + SoftwareVersion.PRODUCT + "\nbundles=CORE,INTEGRATION\nsystemFingerprint=" + fingerprint + "\n" + rest;
	}

	/** Installs the text as the main license file and returns the reason its MAIN entry is rejected. */
	Reason rejectedFor(String text) throws Exception {
		Files.writeString(folder.resolve("product.license"), text);
		LicenseConfig config = new LicenseConfig();
		config.setLicenseFolder(folder.toString());
		config.setLicenseFilename("product.license");
		// Keeps initialize from loading the license as a resource, so the file just written is the
		// one judged.
		config.setDoNotLoadAsResource(true);
		// Initialize throws on a rejected main license, yet it still records the file's state for
		// the assertions below.
		assertThrows(LicenseException.class, () -> LicenseFacade.initialize(config, NODE, HANDLER));
		List<LicenseFileState> states = LicenseFacade.getLicenseFileStates();
		assertEquals(1, states.size());
		assertEquals(LicenseFileState.State.REJECTED, states.get(0).getState());
		return states.get(0).getReason();
	}

	@Test
	void unsignedLicenseIsRejected() throws Exception {
		assertEquals(Reason.BAD_SIGNATURE, rejectedFor(license(SoftwareVersion.BRAND, fingerprint(NODE), "")));
	}

	@Test
	void signedLicenseIsRejectedForWantOfAKeyAndGrantsNothing() throws Exception {
		// This signature does not verify either, so the reason matches the unsigned case.
		// Afterwards the listed INTEGRATION bundle and the CORE platform both stay unavailable.
		assertEquals(Reason.BAD_SIGNATURE, rejectedFor(license(SoftwareVersion.BRAND, fingerprint(NODE), "signature=c2lnbmF0dXJl\n")));
		assertFalse(LicenseFacade.check(Quantifiable.INTEGRATION));
		assertThrows(LicenseException.class, () -> LicenseFacade.verifyDevPlatformForDriver(DevPlatform.CORE));
	}

	@Test
	void licenseForAnotherMachineIsRejected() throws Exception {
		String other = fingerprint("3f1c2a9e-0000-4000-8000-000000000002");
		// This case and the next two carry the same signature as above, yet they report the
		// mismatch rather than BAD_SIGNATURE. So these checks settle the reason ahead of the
		// signature.
		assertEquals(Reason.WRONG_MACHINE, rejectedFor(license(SoftwareVersion.BRAND, other, "signature=c2lnbmF0dXJl\n")));
	}

	@Test
	void expiredLicenseIsRejected() throws Exception {
		// The trial end lies in the past relative to the clock, which gives EXPIRED.
		assertEquals(Reason.EXPIRED, rejectedFor(license(SoftwareVersion.BRAND, fingerprint(NODE),
				"trialExpirationDate=2020-01-01T00:00:00Z\ntrialExpirationDateIsRenewalDate=true\nsignature=c2lnbmF0dXJl\n")));
	}

	@Test
	void licenseOfAnotherBrandIsRejected() throws Exception {
		assertEquals(Reason.BRAND_MISMATCH, rejectedFor(license("Other" + SoftwareVersion.BRAND, fingerprint(NODE), "signature=c2lnbmF0dXJl\n")));
	}

	@Test
	void fileThatIsNotALicenseIsRejected() throws Exception {
		assertEquals(Reason.INVALID, rejectedFor("This is not a license.\n"));
	}

	static License endingOnDay(long day, boolean renewal) {
		License license = new License();
		// Days count from the epoch; day is a long, so day 100 gives 8,640,000,000 ms without int
		// overflow.
		license.trialExpirationDate = new Date(day * 86_400_000L);
		license.trialExpirationDateIsRenewalDate = renewal;
		return license;
	}

	@Test
	void onlyARenewalEndingBeforeTheMainRenewalIsFromAnEarlierTerm() {
		// Only the first call is true: the other license must be a renewal that ends strictly
		// before a main license that is itself a renewal. Equal days, a non-renewal other, or a
		// non-renewal main all give false.
		License main = endingOnDay(100, true);
		assertTrue(LicenseSingleton.isFromEarlierTerm(main, endingOnDay(90, true)));
		assertFalse(LicenseSingleton.isFromEarlierTerm(main, endingOnDay(100, true)));
		assertFalse(LicenseSingleton.isFromEarlierTerm(main, endingOnDay(90, false)));
		assertFalse(LicenseSingleton.isFromEarlierTerm(endingOnDay(100, false), endingOnDay(90, true)));
	}
}
