/*
 * Loads the bundled daemon configuration with JAXB and lays Commons CLI options over it. The
 * static add methods register options on an Options object before parsing. After parsing,
 * applyCommandLine copies each value that was given into its section through the apply helper.
 * applyCommandLine looks options up only by name, so an option never registered reads as absent on
 * the parsed line.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.InputStream;
import java.util.Arrays;
import java.util.function.Consumer;

import jakarta.xml.bind.JAXBContext;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Reads the daemon's configuration and applies the general command-line options to it. Option names
 * are prefix_fieldName; an option that is not given leaves the value as it was.
 */
public class Z9DaemonConfigIO {

	/** The default configuration, shipped as a resource. */
	public static final String DEFAULT_CONFIG_RESOURCE = "/z9/config/Z9DaemonConfig.xml";

	/**
	 * Creates a new JAXBContext on each call; the cast fails if the document's root does not map
	 * to Z9DaemonConfig.
	 */
	public Z9DaemonConfig loadFromResource() throws Exception {
		try (InputStream is = Z9DaemonConfigIO.class.getResourceAsStream(DEFAULT_CONFIG_RESOURCE)) {
			// getResourceAsStream returns null rather than throwing when the resource is absent,
			// so the null is turned into an explicit failure here.
			if (is == null) {
				throw new IllegalStateException("missing classpath resource " + DEFAULT_CONFIG_RESOURCE);
			}
			return (Z9DaemonConfig) JAXBContext.newInstance(Z9DaemonConfig.class).createUnmarshaller().unmarshal(is);
		}
	}

	public static void addHelpOptions(@NonNull Options options) {
		// Registers -h and --help; hasHelpOption checks the short name, which matches either
		// spelling.
		options.addOption("h", "help", false, "Print this help");
	}

	public static boolean hasHelpOption(@NonNull CommandLine line) {
		return line.hasOption("h");
	}

	/**
	 * These options have no long form, so they are given as, for example, -node_nodeUuid value.
	 */
	public static void addNodeConfigOptions(@NonNull Options options) {
		options.addOption("node_nodeUuid", true, "This node's uuid");
		options.addOption("node_nodeId", true, "This node's id");
		options.addOption("node_productKey", true, "This node's product key");
	}

	public static void addLicenseOptions(@NonNull Options options) {
		options.addOption("license_licenseFolder", true, "Folder of the supplementary *.license files");
		options.addOption("license_licenseFilename", true, "File name of the main license");
		options.addOption("license_doNotLoadAsResource", true, "true: read the main license from the license folder instead of the /product.license resource");
		options.addOption("license_alternateNetworkInterface", true, "Network interface to fingerprint when the default one does not verify");
	}

	public static void addDatabaseOptions(@NonNull Options options) {
		options.addOption("db_url", true, "Database JDBC URL");
		options.addOption("db_username", true, "Database user");
		options.addOption("db_password", true, "Database password");
	}

	public static void addRedisOptions(@NonNull Options options) {
		options.addOption("redis_host", true, "Redis host");
		options.addOption("redis_port", true, "Redis port");
	}

	/**
	 * Applies the options added by the add...Options methods above. A section that the configuration
	 * lacks is created when one of its options is given.
	 */
	public void applyCommandLine(@NonNull CommandLine line, @NonNull Z9DaemonConfig config) {
		// The node, database and Redis sections are created even when none of their options is
		// given, so they are non-null after this method returns.
		if (config.getNodeConfig() == null) {
			config.setNodeConfig(new NodeConfig());
		}
		NodeConfig node = config.getNodeConfig();
		apply(line, "node_nodeUuid", node::setNodeUuid);
		apply(line, "node_nodeId", node::setNodeId);
		apply(line, "node_productKey", node::setProductKey);

		// The license section is created only when some license_ option was given on the command
		// line. For example, -db_url alone leaves a null license config null.
		if (config.getLicenseConfig() == null && Arrays.stream(line.getOptions()).anyMatch(o -> o.getOpt().startsWith("license_"))) {
			config.setLicenseConfig(new LicenseConfig());
		}
		LicenseConfig license = config.getLicenseConfig();
		if (license != null) {
			apply(line, "license_licenseFolder", license::setLicenseFolder);
			apply(line, "license_licenseFilename", license::setLicenseFilename);
			// Boolean.parseBoolean turns any value other than true (in any letter case) into
			// false, for example yes becomes false.
			apply(line, "license_doNotLoadAsResource", v -> license.setDoNotLoadAsResource(Boolean.parseBoolean(v)));
			apply(line, "license_alternateNetworkInterface", license::setAlternateNetworkInterface);
		}

		if (config.getDatabaseConfig() == null) {
			config.setDatabaseConfig(new DatabaseConfig());
		}
		DatabaseConfig db = config.getDatabaseConfig();
		apply(line, "db_url", db::setUrl);
		apply(line, "db_username", db::setUsername);
		apply(line, "db_password", db::setPassword);

		if (config.getRedisConfig() == null) {
			config.setRedisConfig(new RedisConfig());
		}
		RedisConfig redis = config.getRedisConfig();
		apply(line, "redis_host", redis::setHost);
		// Integer.parseInt throws NumberFormatException on a value such as 80a, and that exception
		// leaves this method.
		apply(line, "redis_port", v -> redis.setPort(Integer.parseInt(v)));
	}

	/**
	 * Only options present on the line reach the setter, so an absent option keeps the XML value.
	 * getOptionValue returns the first value given.
	 */
	private static void apply(CommandLine line, String name, Consumer<String> setter) {
		if (line.hasOption(name)) {
			setter.accept(line.getOptionValue(name));
		}
	}
}
