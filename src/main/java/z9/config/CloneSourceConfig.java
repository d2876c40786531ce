package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;

public class CloneSourceConfig {

	// The clone source's system fingerprint, as SystemFingerprintWriter.writeToHexString gives it.
	private String fingerprintHex;

	@XmlAttribute
	public String getFingerprintHex() {
		return fingerprintHex;
	}

	public void setFingerprintHex(String fingerprintHex) {
		this.fingerprintHex = fingerprintHex;
	}
}
