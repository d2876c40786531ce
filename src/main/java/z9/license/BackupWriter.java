package z9.license;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import z9.obfuscation.Obfuscate;

/**
 * Encrypts a database backup with AES-GCM under the SHA-256 of the fingerprint's bytes. The
 * output is a random 12-byte IV followed by the ciphertext and its tag.
 */
@Obfuscate
public class BackupWriter {

	private final SystemFingerprint fingerprint;

	public BackupWriter(SystemFingerprint fingerprint) {
		this.fingerprint = fingerprint;
	}

	public OutputStream createCipherOutputStream(OutputStream out) throws GeneralSecurityException, IOException {
		byte[] iv = new byte[12];
		new SecureRandom().nextBytes(iv);
		out.write(iv);
		return new CipherOutputStream(out, cipher(fingerprint, Cipher.ENCRYPT_MODE, iv));
	}

	static Cipher cipher(SystemFingerprint fingerprint, int mode, byte[] iv) throws GeneralSecurityException {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(new SystemFingerprintWriter().writeToByteArray(fingerprint));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
