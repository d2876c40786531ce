package z9.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;

import z9.obfuscation.Obfuscate;

/**
 * Decrypts what BackupWriter wrote. The whole backup is decrypted here, so a backup written under
 * another fingerprint (or altered) throws AEADBadTagException, a BadPaddingException, from this
 * method rather than partway through reading.
 */
@Obfuscate
public class BackupReader {

	private final SystemFingerprint fingerprint;

	public BackupReader(SystemFingerprint fingerprint) {
		this.fingerprint = fingerprint;
	}

	public InputStream createCipherInputStream(InputStream in) throws GeneralSecurityException, IOException {
		byte[] bytes = in.readAllBytes();
		if (bytes.length < 12) {
			throw new IOException("Not an encrypted backup");
		}
		Cipher cipher = BackupWriter.cipher(fingerprint, Cipher.DECRYPT_MODE, Arrays.copyOf(bytes, 12));
		return new ByteArrayInputStream(cipher.doFinal(bytes, 12, bytes.length - 12));
	}
}
