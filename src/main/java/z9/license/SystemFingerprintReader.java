/*
 * Parses the three-line UTF-8 text that SystemFingerprintWriter produces back into a
 * SystemFingerprint, and turns each empty line into an absent value.
 */
package z9.license;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import z9.obfuscation.Obfuscate;

/** Reads what SystemFingerprintWriter writes. */
@Obfuscate
public class SystemFingerprintReader {

	public SystemFingerprint readFromByteArray(byte[] bytes) throws IOException {
		// The limit of -1 keeps trailing empty strings, so "a\n\n" still splits into the three
		// lines "a", "" and "".
		String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n", -1);
		if (lines.length != 3) {
			throw new IOException("Not a system fingerprint");
		}
		return new SystemFingerprint(lines[0].isEmpty() ? List.of() : List.of(lines[0].split(",")),
				lines[1].isEmpty() ? null : lines[1], lines[2].isEmpty() ? null : lines[2]);
	}
}
