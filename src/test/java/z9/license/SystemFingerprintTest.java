/*
 * Checks that fingerprints survive writing to hex and reading back, and that the cloud handler
 * fingerprints by node UUID alone, with no MAC addresses or disk serial.
 */
package z9.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import z9.brand.zkc5_cloud.ZKC5LicenseHandler_Cloud;
import z9.util.Bytes;

class SystemFingerprintTest {

	static final String NODE = "3f1c2a9e-0000-4000-8000-000000000001";

	static String roundTrip(SystemFingerprint fingerprint) throws Exception {
		SystemFingerprintWriter writer = new SystemFingerprintWriter();
		String hex = writer.writeToHexString(fingerprint);
		// Compares hex rather than objects: the fingerprint read back must write out to the same
		// string.
		assertEquals(hex, writer.writeToHexString(new SystemFingerprintReader().readFromByteArray(Bytes.fromHexString(hex))));
		return hex;
	}

	@Test
	void machineFingerprintRoundTrips() throws Exception {
		// Reads the real machine, so only the round trip is checked, not the values.
		roundTrip(SystemFingerprinter.read(null, NODE, new DefaultLicenseHandler()));
	}

	@Test
	void cloudFingerprintIsTheNodeUuidAlone() throws Exception {
		SystemFingerprint fingerprint = new SystemFingerprintReader().readFromByteArray(
				Bytes.fromHexString(roundTrip(SystemFingerprinter.read(null, NODE, new ZKC5LicenseHandler_Cloud()))));
		assertTrue(fingerprint.macAddresses.isEmpty());
		assertNull(fingerprint.hdSerialNum);
		assertEquals(NODE, fingerprint.systemUuid);
	}
}
