package z9.license;

import java.nio.charset.StandardCharsets;

import z9.obfuscation.Obfuscate;
import z9.util.Bytes;

/**
 * Writes a fingerprint as UTF-8 text of three lines: the MAC addresses joined by commas, the disk
 * serial number, the system UUID (an absent value is an empty line).
 */
@Obfuscate
public class SystemFingerprintWriter {

	public byte[] writeToByteArray(SystemFingerprint fingerprint) {
		return (String.join(",", fingerprint.macAddresses) + "\n"
				+ (fingerprint.hdSerialNum == null ? "" : fingerprint.hdSerialNum) + "\n"
				+ (fingerprint.systemUuid == null ? "" : fingerprint.systemUuid)).getBytes(StandardCharsets.UTF_8);
	}

	public String writeToHexString(SystemFingerprint fingerprint) {
		return Bytes.toHexString(writeToByteArray(fingerprint));
	}
}
