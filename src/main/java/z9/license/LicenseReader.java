/*
 * Parses a license file into a License after reading the whole stream and decoding it strictly as
 * UTF-8. Each non-blank line is split at its first '=' and handled by its key, and bad enum names
 * or instants become LicenseException. The signature must be the last non-blank line, and the text
 * before it becomes signedBytes. readFromFile and readFromDefaultResource only open a stream for
 * read and close it.
 */
package z9.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import z9.license.exceptions.MissingLicenseException;
import z9.obfuscation.Obfuscate;
import z9.presentation.SoftwareVersion;

/**
 * Reads a license file: UTF-8 text, one {@code key=value} per line (blank lines are skipped).
 * Keys: brand, product, bundles (comma-separated Bundle names), additionalSerializedCompactLicenses
 * (one line each), trialExpirationDate (an ISO-8601 instant such as 2026-01-31T00:00:00Z),
 * trialExpirationDateIsRenewalDate, nodeUuid, systemFingerprint, and last signature (base64),
 * which signs every byte of the file before its line. brand, product and systemFingerprint are
 * required.
 */
@Obfuscate
public class LicenseReader {

	public License read(InputStream in) throws IOException, LicenseException {
		// A file that is not UTF-8 throws CharacterCodingException, so it is never half read.
		String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(in.readAllBytes())).toString();
		License license = new License();
		List<String> additional = new ArrayList<String>();
		// lineStart is each line's char offset in text; +1 counts the '\n' that split removed,
		// e.g. "brand=A" then "signature=X" puts the signature at 8, so signedBytes is
		// "brand=A\n".
		int lineStart = 0;
		try {
			for (String line : text.split("\n", -1)) {
				int start = lineStart;
				lineStart += line.length() + 1;
				// Checked first, so blank lines may follow the signature.
				if (line.isBlank()) {
					continue;
				}
				if (license.signature != null) {
					throw new LicenseException("Not a license: a line follows the signature");
				}
				int eq = line.indexOf('=');
				// eq < 1 rejects both a missing '=' (-1) and an empty key (0).
				if (eq < 1) {
					throw new LicenseException("Not a license: a line without key=value");
				}
				// Only the value is trimmed, which also drops a CRLF file's '\r'; "brand = A"
				// fails as unknown key "brand ".
				String value = line.substring(eq + 1).trim();
				switch (line.substring(0, eq)) {
				case "brand":
					license.brand = value;
					break;
				case "product":
					license.product = SoftwareVersion.Product.valueOf(value);
					break;
				case "bundles":
					// An unknown or empty name, as in "CORE,,INTEGRATION", makes valueOf throw
					// IllegalArgumentException, caught below.
					license.bundles = value.isEmpty() ? new Bundle[0]
							: Arrays.stream(value.split(",")).map(s -> Bundle.valueOf(s.trim())).toArray(Bundle[]::new);
					break;
				// This key accumulates across lines; any other repeated key keeps its last value.
				case "additionalSerializedCompactLicenses":
					additional.add(value);
					break;
				case "trialExpirationDate":
					license.trialExpirationDate = Date.from(Instant.parse(value));
					break;
				case "trialExpirationDateIsRenewalDate":
					// Any text other than "true", in any case, gives false.
					license.trialExpirationDateIsRenewalDate = Boolean.valueOf(value);
					break;
				case "nodeUuid":
					license.nodeUuid = value;
					break;
				case "systemFingerprint":
					license.systemFingerprint = value;
					break;
				case "signature":
					license.signature = value;
					license.signedBytes = text.substring(0, start).getBytes(StandardCharsets.UTF_8);
					break;
				default:
					throw new LicenseException("Not a license: unknown key " + line.substring(0, eq));
				}
			}
		} catch (IllegalArgumentException | DateTimeParseException e) {
			throw new LicenseException("Not a license: " + e.getMessage(), e);
		}
		// Checked after the loop, so keys may come in any order.
		if (license.brand == null || license.product == null || license.systemFingerprint == null) {
			throw new LicenseException("Not a license: brand, product and systemFingerprint are required");
		}
		if (!additional.isEmpty()) {
			license.additionalSerializedCompactLicenses = additional.toArray(new String[additional.size()]);
		}
		return license;
	}

	public License readFromFile(File file) throws IOException, LicenseException {
		try (InputStream in = new FileInputStream(file)) {
			return read(in);
		}
	}

	public License readFromDefaultResource() throws IOException, LicenseException {
		try (InputStream in = LicenseReader.class.getResourceAsStream("/product.license")) {
			// getResourceAsStream gives null for an absent resource, and try-with-resources skips
			// closing a null.
			if (in == null) {
				throw new MissingLicenseException("No /product.license resource");
			}
			return read(in);
		}
	}
}
