/*
 * Encrypts a small dump with a BackupWriter keyed by one SystemFingerprint. A BackupReader with
 * the same fingerprint must restore it byte for byte, and one whose fingerprint differs in a
 * single list entry must fail.
 */
package z9.license;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.crypto.BadPaddingException;

import org.junit.jupiter.api.Test;

class BackupCipherTest {

	@Test
	void backupOpensOnlyWithTheFingerprintItWasWrittenWith() throws Exception {
		SystemFingerprint mine = new SystemFingerprint(List.of("0242ac110002"), "S123", "uuid-1");
		SystemFingerprint other = new SystemFingerprint(List.of("0242ac110003"), "S123", "uuid-1");
		byte[] dump = "CREATE TABLE t (id int);\n".getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
		// Try-with-resources closes the stream, which completes the output before encrypted is
		// read.
		try (OutputStream out = new BackupWriter(mine).createCipherOutputStream(encrypted)) {
			out.write(dump);
		}
		assertArrayEquals(dump, new BackupReader(mine).createCipherInputStream(new ByteArrayInputStream(encrypted.toByteArray())).readAllBytes());
		// The lambda only creates the stream, so the wrong fingerprint is rejected as soon as the
		// reader is set up, before any byte is read.
		assertThrows(BadPaddingException.class,
				() -> new BackupReader(other).createCipherInputStream(new ByteArrayInputStream(encrypted.toByteArray())));
	}
}
