package z9.license;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.brand.BrandedHooksSingleton;
import z9.config.LicenseConfig;
import z9.license.exceptions.MissingLicenseException;
import z9.license.exceptions.UnlicensedBrandException;
import z9.obfuscation.Obfuscate;
import z9.util.NullSafe;

/**
 * This holds process-wide license state. Public access goes through static synchronized methods.
 * MERGE_INSTANCE relies on its caller holding the class lock, as INITIALIZE does.
 */
@Obfuscate
final class LicenseSingleton {
	
	private LicenseSingleton() {}
	
	private static final Logger logger = LogManager.getLogger("z9.license");

	/*
	 * Contains either the setting or the reason for rejection.
	 */
	private static License LICENSE;
	/**
	 * After INITIALIZE returns, LICENSE is set. After it throws, EXCEPTION is set. INSTANCE
	 * rethrows EXCEPTION until INITIALIZE runs again.
	 */
	private static LicenseException EXCEPTION;

	/*
	 * Per-file verification outcomes for the most recent INITIALIZE() call.
	 * Ordered main-first then supplementary. Guarded by the same lock as
	 * LICENSE/EXCEPTION (only replaced inside synchronized methods).
	 * Immutable snapshot.
	 */
	private static List<LicenseFileState> FILE_STATES = Collections.emptyList();

	public static synchronized void INITIALIZE(@CheckForNull LicenseConfig licenseConfig, @CheckForNull String nodeUuid, @NonNull LicenseHandler licenseHandler) throws LicenseException {
		// Both are cleared first, so a failed re-initialization never leaves an earlier license in
		// place.
		LICENSE = null;
		EXCEPTION = null;

		// Capture per-file outcomes for this initialization.
		List<LicenseFileState> fileStates = new ArrayList<LicenseFileState>();
		// The list is published before it is filled, so entries added below show through this view
		// even when INITIALIZE throws. Readers take the same lock and see it only after INITIALIZE
		// has finished.
		FILE_STATES = Collections.unmodifiableList(fileStates);

		String mainFilename = null;
		String mainSha256 = null;

		try {
			LicenseVerifier licenseVerifier = new LicenseVerifier();
			LicenseReader licenseReader = new LicenseReader();
			License license;

			if (licenseConfig != null &&
					NullSafe.equals(licenseConfig.getDoNotLoadAsResource(), Boolean.TRUE)) {
				File f = new File(licenseConfig.getLicenseFolder(), licenseConfig.getLicenseFilename());
				if (!f.exists()) {
					throw new MissingLicenseException("Does not exist: " + f);
				} else {
					logger.info("Reading license from file: " + f);
					mainFilename = f.getName();
					// The file is hashed before it is parsed, so a file that then fails to read or
					// verify is still reported as a REJECTED MAIN entry.
					mainSha256 = hashFile(f);
					license = licenseReader.readFromFile(f);
				}
			} else {
				// When the resource is absent, no MAIN entry is recorded, but the read is still
				// attempted and its failure is reported through EXCEPTION.
				mainSha256 = hashDefaultResource(); // null if absent
				if (mainSha256 != null) {
					// Use the configured file name if any, otherwise the resource name.
					mainFilename = (licenseConfig != null && !NullSafe.isNullOrBlank(licenseConfig.getLicenseFilename()))
							? licenseConfig.getLicenseFilename()
							: "product.license";
				}
				license = licenseReader.readFromDefaultResource();						
			}
			try {
				// Verification runs first on the default network interface. On a LicenseException
				// it retries once with the alternate interface if one is configured, and a second
				// failure propagates.
				licenseVerifier.verify(license, null, nodeUuid, licenseHandler);
			} catch (LicenseException e) {
				if (licenseConfig == null || licenseConfig.getAlternateNetworkInterface() == null) {
					throw e;
				} else {
					logger.warn(e + ": attempting to verify with alternate network interface");
					licenseVerifier.verify(license, licenseConfig.getAlternateNetworkInterface(), nodeUuid, licenseHandler);
				}
			}

			if (license.trialExpirationDate != null) {
				// This guards the Boolean before unboxing, so a null flag counts as a trial date.
				boolean isRenewalDate = license.trialExpirationDateIsRenewalDate != null && license.trialExpirationDateIsRenewalDate;
				String dateType = isRenewalDate ? "Renewal date" : "Trial expiration date";
				logger.warn(dateType + ": " + license.trialExpirationDate);
			}
			logger.info("License verified");
			// LICENSE must be set before the supplementary scan, because MERGE_INSTANCE throws
			// "Not initialized" without it.
			LICENSE = license;
			if (mainSha256 != null) {
				fileStates.add(LicenseFileState.active(LicenseFileState.Role.MAIN, mainFilename, mainSha256));
			}

		} catch (LicenseException e) {
			logger.error(e);
			if (mainSha256 != null) {
				fileStates.add(LicenseFileState.rejected(LicenseFileState.Role.MAIN, mainFilename, mainSha256, LicenseFileState.reasonFor(e)));
			}
			dumpSystemFingerprint(licenseConfig, nodeUuid, licenseHandler);
			EXCEPTION = e;
			throw EXCEPTION;
		} catch (Exception e) {
			logger.error(e, e);
			if (mainSha256 != null) {
				fileStates.add(LicenseFileState.rejected(LicenseFileState.Role.MAIN, mainFilename, mainSha256, LicenseFileState.reasonFor(e)));
			}
			dumpSystemFingerprint(licenseConfig, nodeUuid, licenseHandler);
			// Other exceptions are wrapped so that EXCEPTION always holds a LicenseException.
			EXCEPTION = new LicenseException("" + e, e);
			throw EXCEPTION;
		}
		// Supplementaries are scanned only after the main license has verified, because both catch
		// blocks rethrow. A failing supplementary never makes INITIALIZE throw.
		if (licenseConfig != null && !NullSafe.isNullOrBlank(licenseConfig.getLicenseFolder())) {
			// supplementary licenses: additional *.license files in the license folder are verified
			// and merged into the main license
			File licenseFolderFile = new File(licenseConfig.getLicenseFolder());
			if (licenseFolderFile.exists()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Scanning for supplementary licenses in folder: " + licenseConfig.getLicenseFolder());
				}
				String filterSuffix = ".license";
				// listFiles returns null when the path is not a directory or cannot be read.
				File[] files = licenseFolderFile.listFiles();
				if (files != null) {
					// duplicate detection: if file contents match, there is no need to check the license again
					Set<String> fileHashes = new HashSet<String>();
					// The order from listFiles is unspecified, so which of two identical files is
					// kept, and the order of supplementary entries, can vary.
					for (File f : files) {
						// The suffix match is case-sensitive. A file named like the configured
						// main file is excluded even when the main license came from the embedded
						// resource.
						if (!f.isDirectory() && f.isFile() && f.getName().endsWith(filterSuffix)) {
							// don't double count the main license file if it happens to reside in this folder
							if (f.getName().equals(licenseConfig.getLicenseFilename())) {
								continue;
							}

							// skip if duplicate content -- catch content where file names don't conflict but file contents are identical					
							String logPrefix = "[Supplementary - " + f.getName() + "] ";

							// Hash the raw file contents once: serves both the duplicate-detection set and
							// the per-file outcome entry.
							String fileHash;
							try {
								fileHash = hashFile(f);
								if (logger.isTraceEnabled()) {
									logger.trace(logPrefix + "file hash: " + fileHash);						
								}
								if (fileHashes.contains(fileHash)) {
									logger.warn(logPrefix + "Duplicate file contents, skipping");
									// a byte-for-byte duplicate is not represented as a separate per-file entry
									continue;
								} else if (logger.isTraceEnabled()) {
									logger.trace(logPrefix + "Unique file contents, processing");
								}
								// The hash is recorded before verification, so a copy of a
								// rejected file is skipped without an entry of its own.
								fileHashes.add(fileHash);
							} catch (Exception e) {
								// files whose hash cannot be obtained are skipped
								logger.error(logPrefix + "Error obtaining file hash: " + e, e);
								// A file whose hash fails gets no entry in FILE_STATES at all.
								continue;
							}

							if (logger.isDebugEnabled()) {
								logger.debug(logPrefix + "Checking");
							}

							try {
								LicenseVerifier licenseVerifier = new LicenseVerifier();
								LicenseReader licenseReader = new LicenseReader();
								License license = licenseReader.readFromFile(f);
								try {
									licenseVerifier.verify(license, null, nodeUuid, licenseHandler);
								} catch (LicenseException e) {
									if (licenseConfig == null || licenseConfig.getAlternateNetworkInterface() == null) {
										throw e;
									} else {
										logger.warn(e + ": attempting to verify with alternate network interface");
										licenseVerifier.verify(license, licenseConfig.getAlternateNetworkInterface(), nodeUuid, licenseHandler);
									}
								}
								if (license.trialExpirationDate != null) {
									boolean isRenewalDate = license.trialExpirationDateIsRenewalDate != null && license.trialExpirationDateIsRenewalDate;
									String dateType = isRenewalDate ? "Renewal date" : "Trial expiration date";
									logger.warn(logPrefix + dateType + ": " + license.trialExpirationDate);
								}
								if (logger.isDebugEnabled()) {
									logger.debug(logPrefix + "License verified");
								}
								// merge into the previously validated main license
								if (MERGE_INSTANCE(license)) {
									fileStates.add(LicenseFileState.active(LicenseFileState.Role.SUPPLEMENTARY, f.getName(), fileHash));
								} else {
									// not an error, just a handled case -- supplementary from an earlier term
									fileStates.add(LicenseFileState.superseded(f.getName(), fileHash));
								}
							} catch (LicenseException e) {
								// Brand or product mismatches thrown by MERGE_INSTANCE land here
								// and are recorded as BRAND_MISMATCH.
								logger.warn(logPrefix + e);
								fileStates.add(LicenseFileState.rejected(LicenseFileState.Role.SUPPLEMENTARY, f.getName(), fileHash, LicenseFileState.reasonFor(e)));
							} catch (Exception e) {
								logger.warn(logPrefix + e, e);
								fileStates.add(LicenseFileState.rejected(LicenseFileState.Role.SUPPLEMENTARY, f.getName(), fileHash, LicenseFileState.reasonFor(e)));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Obtains an immutable snapshot of the per-file verification outcomes from the
	 * most recent {@link #INITIALIZE} call. The main file entry, if any, is first;
	 * supplementary entries follow. Read under the same lock as
	 * {@link #INITIALIZE}.
	 */
	@NonNull
	public static synchronized List<LicenseFileState> getFileStates() {
		// This returns the same unmodifiable list object until INITIALIZE or rejectMainLicense
		// replaces it.
		return FILE_STATES;
	}

	/**
	 * Demotes any currently-{@link LicenseFileState.State#ACTIVE} MAIN entry to
	 * {@link LicenseFileState.State#REJECTED} with the given cause. Replaces the
	 * snapshot with a new one; it does not mutate the previously returned list
	 * object.
	 */
	public static synchronized void rejectMainLicense(@NonNull Exception e) {
		// The snapshot is copied and then replaced, so lists handed out earlier keep showing their
		// old states.
		List<LicenseFileState> fileStates = new ArrayList<LicenseFileState>(FILE_STATES);
		for (int i = 0; i < fileStates.size(); i++) {
			LicenseFileState fileState = fileStates.get(i);
			// Only an ACTIVE MAIN entry changes. An entry that is already REJECTED keeps its
			// original reason.
			if (fileState.getRole() == LicenseFileState.Role.MAIN && fileState.getState() == LicenseFileState.State.ACTIVE) {
				fileStates.set(i, fileState.asRejected(LicenseFileState.reasonFor(e)));
			}
		}
		FILE_STATES = Collections.unmodifiableList(fileStates);
	}

	/**
	 * Obtains the SHA-256 of a file's raw contents as 64-char lowercase hex.
	 */
	@NonNull
	private static String hashFile(@NonNull File file) throws IOException, NoSuchAlgorithmException {
		return sha256Hex(Files.readAllBytes(file.toPath()));
	}

	/**
	 * Obtains the SHA-256 of the embedded {@code /product.license} resource
	 * contents, or {@code null} if the resource is absent.
	 */
	@CheckForNull
	private static String hashDefaultResource() throws IOException, NoSuchAlgorithmException {
		try (InputStream is = LicenseSingleton.class.getResourceAsStream("/product.license")) {
			// Try-with-resources skips close on a null resource, so an absent resource returns
			// null without an error.
			return is == null ? null : sha256Hex(is.readAllBytes());
		}
	}

	@NonNull
	private static String sha256Hex(@NonNull byte[] bytes) throws NoSuchAlgorithmException {
		MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
		byte[] digest = sha256.digest(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// %02x formats a negative byte as its unsigned value, so each of the 32 digest bytes
			// gives exactly two hex digits (64 in all).
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Merges a supplementary (e.g., add-on bundled separately) license instance into the base
	 * license, so that we can extract all modules from a single license instance object.
	 * Returns {@code false} if the supplementary license is from an earlier term and was skipped.
	 */ 
	static boolean MERGE_INSTANCE(@NonNull License instanceToMerge) throws LicenseException, Exception {
		// This changes the shared LICENSE in place and must run under the class lock after a
		// successful initialization.
		if (EXCEPTION != null) {
			throw EXCEPTION;
		}
		if (LICENSE == null) {
			throw new LicenseException("Not initialized");
		}
		License license = LICENSE;
		//
		// B R A N D I N G
		//
		if (!NullSafe.isNullOrBlank(license.brand) && !NullSafe.equals(license.brand, instanceToMerge.brand)) {
			logger.warn("license.brand=" + license.brand + " instanceToMerge.brand=" + instanceToMerge.brand);
			throw new UnlicensedBrandException("Brand mismatch");
		}
		if (license.product != null && license.product != instanceToMerge.product) {
			logger.warn("license.product=" + license.product + " instanceToMerge.product=" + instanceToMerge.product);
			throw new UnlicensedBrandException("Brand mismatch");
		}

		LicenseVerifier licenseVerifier = new LicenseVerifier();
		// The supplementary's own expiry is checked before the term comparison, so an expired file
		// is rejected, not superseded.
		licenseVerifier.verifyTrialExpirationDate(instanceToMerge);

		// A supplementary license whose renewal date lies before the main license's
		// renewal date belongs to a term the renewal replaced; its bundles are not
		// merged. Supplementaries without a renewal date are always merged.
		if (isFromEarlierTerm(license, instanceToMerge)) {
			logger.warn("Skipping supplementary license that ends " +
					instanceToMerge.trialExpirationDate + ", before the main license's renewal date " +
					license.trialExpirationDate + ": it is from a term the renewal replaced."
					+ " Bundles: " + Arrays.toString(instanceToMerge.bundles));
			return false;
		}

		// B U N D L E S
		List<Bundle> newBundles = new ArrayList<Bundle>();
		for (Bundle j : license.bundles) {
			newBundles.add(j);
		}

		// a bundle already present is skipped, unless it is "only additive",
		// in which case it is added again so that instances stack up
		for (Bundle i : instanceToMerge.bundles) {
			boolean found = false;
			// Presence is tested by reference (==) against the main license's bundles as they
			// stood before this merge.
			for (Bundle j : license.bundles) {
				if (i == j) {
					found = true;
					break;
				}
			}
			if (!found || i.isOnlyAdditive()) {
				newBundles.add(i);
				if (i.isOnlyAdditive()) {
					logger.info("Merged (additive) license bundle: " + i);
				} else {
					logger.info("Merged license bundle: " + i);
				}
			} else {
				logger.info("Skipping duplicate license bundle: " + i);
			}
		}
		// The array is replaced only when something was added, and the existing bundles keep their
		// order ahead of the new ones.
		if (newBundles.size() > license.bundles.length) {
			license.bundles = newBundles.toArray(new Bundle[newBundles.size()]);
		}

		//
		// A D D I T I O N A L   C O M P A C T   L I C E N S E S
		//
		List<String> newAdditionalSerializedCompactLicenses = new ArrayList<String>();
		// A null array counts as empty. Strings are matched by value, and only against the main
		// license's original entries.
		if (license.additionalSerializedCompactLicenses != null) {
			for (String j : license.additionalSerializedCompactLicenses) {
				newAdditionalSerializedCompactLicenses.add(j);
			}
		}
		if (instanceToMerge.additionalSerializedCompactLicenses != null) {
			for (String i : instanceToMerge.additionalSerializedCompactLicenses) {
				boolean found = false;
				if (license.additionalSerializedCompactLicenses != null) {
					for (String j : license.additionalSerializedCompactLicenses) {
						if (NullSafe.equals(i, j)) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					newAdditionalSerializedCompactLicenses.add(i);
					logger.info("Merged license bundle: " + i);
				}
				
			}
		}
		if (newAdditionalSerializedCompactLicenses.size() > (license.additionalSerializedCompactLicenses == null ? 0 : license.additionalSerializedCompactLicenses.length)) {
			license.additionalSerializedCompactLicenses = newAdditionalSerializedCompactLicenses.toArray(new String[newAdditionalSerializedCompactLicenses.size()]);
		}

		return true;
	}

	/**
	 * Whether the supplementary license belongs to an earlier renewal term than the
	 * main license.
	 *
	 * <p>Returns {@code true} (skip) only if both licenses carry a renewal date
	 * ({@code trialExpirationDate} with {@code trialExpirationDateIsRenewalDate}
	 * set) and the supplementary's date is strictly before the main license's;
	 * otherwise {@code false} (merge).
	 */
	static boolean isFromEarlierTerm(@NonNull License mainLicense, @NonNull License supplementaryLicense) {
		// For example, with a main renewal on day 100, a supplementary renewing on day 90 is
		// skipped. One renewing on day 100 is merged, because the test is strictly before.
		if (!Boolean.TRUE.equals(mainLicense.trialExpirationDateIsRenewalDate) || mainLicense.trialExpirationDate == null) {
			// no renewal anchor on the main license to compare against
			return false;
		}
		if (Boolean.TRUE.equals(supplementaryLicense.trialExpirationDateIsRenewalDate) && supplementaryLicense.trialExpirationDate != null) {
			return supplementaryLicense.trialExpirationDate.before(mainLicense.trialExpirationDate);
		}
		// no renewal anchor on the supplementary
		return false;
	}

	/**
	 * Returns the initialized license; if not yet initialized, initializes with
	 * defaults first.
	 */
	public static synchronized License INSTANCE() throws LicenseException {
		if (EXCEPTION != null) {
			throw EXCEPTION;
		}
		if (LICENSE != null) {
			return LICENSE;
		}
		// Lazy initialization passes no config and no node UUID. It therefore reads only the
		// embedded resource and never scans for supplementaries.
		logger.info("INSTANCE(): Not initialized, initializing with defaults for tests");
		LicenseHandler licenseHandler = BrandedHooksSingleton.INSTANCE.getLicenseHandler();
		INITIALIZE(null, null, licenseHandler);
		if (LICENSE != null) {
			return LICENSE;
		}
		throw new LicenseException("Not initialized");
	}

	private static void dumpSystemFingerprint(@CheckForNull LicenseConfig licenseConfig, @CheckForNull String nodeUuid, @NonNull LicenseHandler licenseHandler) {
		// try default network interface
		dumpSystemFingerprint((String)null, nodeUuid, licenseHandler);

		if (licenseConfig != null && licenseConfig.getAlternateNetworkInterface() != null) {
			// try alternate network interface
			dumpSystemFingerprint(licenseConfig.getAlternateNetworkInterface(), nodeUuid, licenseHandler);
		}
	}

	/**
	 * Exceptions here are only logged, so dumping the fingerprint never replaces the license
	 * failure being reported.
	 */
	private static void dumpSystemFingerprint(@CheckForNull String alternateNetworkInterface, @CheckForNull String nodeUuid, @NonNull LicenseHandler licenseHandler) {
		try {
			SystemFingerprint readFingerprint = SystemFingerprinter.read(alternateNetworkInterface, nodeUuid, licenseHandler);
			logger.warn("Read fingerprint: " + (alternateNetworkInterface != null ? "alternate: ":"") + new SystemFingerprintWriter().writeToHexString(readFingerprint));
		} catch (Exception e) {
			logger.warn(e);
		}
	}

}
