/*
 * Holds a keystore reference and its password, bound as the XML attributes keystore and
 * keystorePassword. JAXB builds it through the no-argument constructor and the setters, while code
 * can set both values at once through the two-argument constructor.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;

public class KeystoreConfig {

	private String keystore;
	private String keystorePassword;

	public KeystoreConfig() {
	}

	public KeystoreConfig(String keystore, String keystorePassword) {
		this.keystore = keystore;
		this.keystorePassword = keystorePassword;
	}

	@XmlAttribute
	public String getKeystore() {
		return keystore;
	}

	public void setKeystore(String keystore) {
		this.keystore = keystore;
	}

	@XmlAttribute
	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}
}
