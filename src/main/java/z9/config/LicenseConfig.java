package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Where the license files are. Unless doNotLoadAsResource is true, the main license is the
 * /product.license resource (the config folder is on the class path); supplementary *.license
 * files are read from licenseFolder.
 */
public class LicenseConfig {

	private String licenseFolder;
	private String licenseFilename;
	private Boolean doNotLoadAsResource;
	private String alternateNetworkInterface;

	@XmlAttribute
	public String getLicenseFolder() {
		return licenseFolder;
	}

	public void setLicenseFolder(String licenseFolder) {
		this.licenseFolder = licenseFolder;
	}

	@XmlAttribute
	public String getLicenseFilename() {
		return licenseFilename;
	}

	public void setLicenseFilename(String licenseFilename) {
		this.licenseFilename = licenseFilename;
	}

	@XmlAttribute
	public Boolean getDoNotLoadAsResource() {
		return doNotLoadAsResource;
	}

	public void setDoNotLoadAsResource(Boolean doNotLoadAsResource) {
		this.doNotLoadAsResource = doNotLoadAsResource;
	}

	@XmlAttribute
	public String getAlternateNetworkInterface() {
		return alternateNetworkInterface;
	}

	public void setAlternateNetworkInterface(String alternateNetworkInterface) {
		this.alternateNetworkInterface = alternateNetworkInterface;
	}
}
