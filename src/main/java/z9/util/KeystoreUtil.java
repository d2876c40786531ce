package z9.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;

import z9.config.KeystoreConfig;

/**
 * Makes and reads the keystores that hold this system's own keys.
 */
public final class KeystoreUtil {

	public enum KeyAlgorithmType {
		EC
	}

	private static final String ALIAS = "mykey";
	private static final String PASSWORD_VARIABLE = "Z9_KEYSTORE_PASSWORD";

	private KeystoreUtil() {
	}

	/**
	 * Unless the keystore file exists, makes it with a new key pair and a self-signed certificate for
	 * subject under the alias mykey; store and key password are the configured keystore password.
	 * The JDK's keytool makes them (the password reaches it through its environment, not its
	 * command line).
	 */
	public static void generateKeystoreIfMissing(KeystoreConfig config, String subject, KeyAlgorithmType type)
			throws IOException, InterruptedException {
		File file = new File(config.getKeystore());
		if (file.exists()) {
			return;
		}
		File folder = file.getAbsoluteFile().getParentFile();
		if (folder != null) {
			folder.mkdirs();
		}
		String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		ProcessBuilder pb = new ProcessBuilder(List.of(keytool, "-genkeypair", "-alias", ALIAS,
				"-keyalg", type.name(), "-groupname", "secp256r1", "-dname", subject, "-validity", "36500",
				"-keystore", file.getPath(), "-storetype", typeFor(file.getPath()),
				"-storepass:env", PASSWORD_VARIABLE, "-keypass:env", PASSWORD_VARIABLE));
		pb.environment().put(PASSWORD_VARIABLE, config.getKeystorePassword());
		Process process = pb.redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new IOException("keytool could not make " + file + ": " + output.trim());
		}
	}

	public static KeyStore loadKeyStore(String path, String password, String type)
			throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance(type);
		try (InputStream in = new FileInputStream(path)) {
			ks.load(in, password.toCharArray());
		}
		return ks;
	}

	/** PKCS12 for .p12/.pfx, JKS otherwise, as the keystore's reader picks it. */
	private static String typeFor(String path) {
		return path.endsWith(".pfx") || path.endsWith(".p12") ? "PKCS12" : "JKS";
	}
}
