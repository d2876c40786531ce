package z9.config;

/**
 * This system's own identity key (its keystore).
 */
public class IdentityConfig {

	private KeystoreConfig keystoreConfig;

	public KeystoreConfig getKeystoreConfig() {
		return keystoreConfig;
	}

	public void setKeystoreConfig(KeystoreConfig keystoreConfig) {
		this.keystoreConfig = keystoreConfig;
	}
}
