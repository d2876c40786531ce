/*
 * Root of the daemon's XML configuration in the z9security.com namespace. JAXB fills each section,
 * a nested bean, through its paired getter and setter; enabledDevPlatforms is filled through its
 * getter alone. After that, Z9DaemonConfigIO.applyCommandLine and the driver option classes change
 * this same instance, and only then does Z9Daemon read it.
 */
package z9.config;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import z9.om.dev.DevPlatform;

/**
 * The daemon's configuration, read from XML (see Z9DaemonConfigIO) and then changed by command-line
 * options. The license config and the license server driver config may be null.
 */
@XmlRootElement(name = "Z9DaemonConfig", namespace = "z9security.com")
@XmlType(name = "Z9DaemonConfig", namespace = "z9security.com")
public class Z9DaemonConfig {

	/**
	 * Z9Daemon reads the node UUID from this without a null check. applyCommandLine creates an
	 * empty section when the XML has none, so it is non-null once that step has run.
	 */
	private NodeConfig nodeConfig;
	private IdentityConfig identityConfig;
	private LicenseConfig licenseConfig;
	/**
	 * applyCommandLine also creates this section empty when it is missing; Z9Daemon builds the
	 * PostgreSQL dialect from its url, username and password.
	 */
	private DatabaseConfig databaseConfig;
	/**
	 * Created empty when missing, like the database section; Z9Daemon opens the DistributedCache
	 * on its host and port.
	 */
	private RedisConfig redisConfig;
	/**
	 * Starts as an empty list and has no setter, so JAXB adds each enabledDevPlatform element to
	 * this same list.
	 */
	private List<DevPlatform> enabledDevPlatforms = new ArrayList<>();
	private LicenseServerDriverConfig licenseServerDriverConfig;
	private SafetrustDriverConfig safetrustDriverConfig;
	private SafrDriverConfig safrDriverConfig;

	public NodeConfig getNodeConfig() {
		return nodeConfig;
	}

	public void setNodeConfig(NodeConfig nodeConfig) {
		this.nodeConfig = nodeConfig;
	}

	public IdentityConfig getIdentityConfig() {
		return identityConfig;
	}

	public void setIdentityConfig(IdentityConfig identityConfig) {
		this.identityConfig = identityConfig;
	}

	public LicenseConfig getLicenseConfig() {
		return licenseConfig;
	}

	public void setLicenseConfig(LicenseConfig licenseConfig) {
		this.licenseConfig = licenseConfig;
	}

	public DatabaseConfig getDatabaseConfig() {
		return databaseConfig;
	}

	public void setDatabaseConfig(DatabaseConfig databaseConfig) {
		this.databaseConfig = databaseConfig;
	}

	public RedisConfig getRedisConfig() {
		return redisConfig;
	}

	public void setRedisConfig(RedisConfig redisConfig) {
		this.redisConfig = redisConfig;
	}

	/** The platforms DevPlatformMgr lets drivers start on. */
	@XmlElement(name = "enabledDevPlatform")
	public List<DevPlatform> getEnabledDevPlatforms() {
		// Returns the field itself, so a change made by a caller changes the configuration.
		return enabledDevPlatforms;
	}

	public LicenseServerDriverConfig getLicenseServerDriverConfig() {
		return licenseServerDriverConfig;
	}

	public void setLicenseServerDriverConfig(LicenseServerDriverConfig licenseServerDriverConfig) {
		this.licenseServerDriverConfig = licenseServerDriverConfig;
	}

	public SafetrustDriverConfig getSafetrustDriverConfig() {
		return safetrustDriverConfig;
	}

	public void setSafetrustDriverConfig(SafetrustDriverConfig safetrustDriverConfig) {
		this.safetrustDriverConfig = safetrustDriverConfig;
	}

	public SafrDriverConfig getSafrDriverConfig() {
		return safrDriverConfig;
	}

	public void setSafrDriverConfig(SafrDriverConfig safrDriverConfig) {
		this.safrDriverConfig = safrDriverConfig;
	}
}
