/*
 * Entry point of the daemon process. start loads the bundled configuration, registers the general
 * and driver-specific options, parses the arguments, and applies general options before driver
 * ones. The constructor then brings up, in this order, the branded hooks, the license, the
 * database, the cache and the drivers. main registers stop as a shutdown hook and parks the main
 * thread, so the process runs until the JVM exits. stop tells every driver to stop, joins them,
 * and then closes the cache and the SessionFactory. Any throwable from start-up is logged as fatal
 * and ends the process with status 1.
 */
package z9.daemon;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

import z9.brand.BrandedHooksSingleton;
import z9.config.DatabaseConfig;
import z9.config.LicenseServerDriverConfigCommandLineOptions;
import z9.config.SafetrustDriverConfigCommandLineOptions;
import z9.config.SafrDriverConfigCommandLineOptions;
import z9.config.Z9DaemonConfig;
import z9.config.Z9DaemonConfigIO;
import z9.db.DbMgr;
import z9.db.admindialect.PostgreSQLAdminDialect;
import z9.drivers.DriverBase;
import z9.drivers.DriverCoordinator;
import z9.drivers.licenseserver.LicenseServerDriver;
import z9.drivers.redis.DistributedCache;
import z9.license.LicenseException;
import z9.license.LicenseFacade;
import z9.license.LicenseFileState;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.platform.DevPlatformMgr;
import z9.platform.DriverSpecificCommandLineOptions;
import z9.tools.dbupgrade.BP_69_EnsureMercuryBuiltInMonitors;
import z9.util.Logging;

/**
 * The server daemon: prepares the database, then runs the drivers until the process is stopped
 * (Ctrl-C).
 */
@NoObfuscate(reason = NoObfuscateReason.ENTRYPOINT)
public class Z9Daemon {

	private static final Logger logger = LogManager.getLogger(Z9Daemon.class);
	private static final String APP_NAME = "z9daemon";
	/**
	 * Per-driver limit for the join in stop, in milliseconds, so n started drivers may hold stop
	 * for up to n times 10 seconds.
	 */
	private static final int JOIN_MILLIS = 10000;

	final Z9DaemonConfig config;
	private final SessionFactory sessionFactory;
	private final DistributedCache cache;
	// The drivers that started; one that refused to run is not among them.
	final List<DriverBase> drivers = new ArrayList<>();

	public static void main(String[] args) {
		try {
			Logging.redirectJulLogging();
			Logging.banner(logger, Z9Daemon.class.getSimpleName());
			Z9Daemon daemon = start(args);
			if (daemon != null) {
				Runtime.getRuntime().addShutdownHook(new Thread(daemon::stop, "shutdown"));
				// A thread joining itself returns only when interrupted, so this keeps main from
				// returning.
				Thread.currentThread().join();
			}
		} catch (Throwable t) {
			// Also reached when the join is interrupted. System.exit runs the shutdown hooks, so
			// stop runs as well if it was already registered.
			logger.fatal(t, t);
			System.exit(1);
		}
	}

	/** Starts the daemon as the options say; null when only the help was asked for. */
	static Z9Daemon start(String[] args) throws Exception {
		Z9DaemonConfigIO configIO = new Z9DaemonConfigIO();
		Z9DaemonConfig config = configIO.loadFromResource();
		// The same list both adds the driver options and applies them, so the two passes cover the
		// same classes.
		List<DriverSpecificCommandLineOptions> driverOptions = List.of(new LicenseServerDriverConfigCommandLineOptions(),
				new SafetrustDriverConfigCommandLineOptions(), new SafrDriverConfigCommandLineOptions());
		Options options = new Options();
		Z9DaemonConfigIO.addHelpOptions(options);
		Z9DaemonConfigIO.addLicenseOptions(options);
		Z9DaemonConfigIO.addNodeConfigOptions(options);
		Z9DaemonConfigIO.addDatabaseOptions(options);
		Z9DaemonConfigIO.addRedisOptions(options);
		for (DriverSpecificCommandLineOptions o : driverOptions) {
			o.addOptions(options);
		}
		// An unknown option or a missing option value throws a ParseException, which main logs as
		// fatal.
		CommandLine line = new GnuParser().parse(options, args);
		// Help is checked before any value is applied, so -h together with a bad value such as
		// -redis_port abc only prints help.
		if (Z9DaemonConfigIO.hasHelpOption(line)) {
			new HelpFormatter().printHelp(APP_NAME, options);
			return null;
		}
		// The general options go first, so the driver option classes see a config that already
		// holds those values.
		configIO.applyCommandLine(line, config);
		for (DriverSpecificCommandLineOptions o : driverOptions) {
			o.applyCommandLine(line, config);
		}
		return new Z9Daemon(config);
	}

	private Z9Daemon(Z9DaemonConfig config) throws Exception {
		this.config = config;
		// The hooks must exist before the license step asks them for a license handler; a hooks
		// class that cannot be created stops start-up.
		BrandedHooksSingleton.INSTANCE.initInstance();
		try {
			// getNodeConfig is non-null because applyCommandLine created it, but the UUID and the
			// license config may still be null. A LicenseException only logs, and start-up goes on
			// without a license.
			LicenseFacade.initialize(config.getLicenseConfig(), config.getNodeConfig().getNodeUuid(), BrandedHooksSingleton.INSTANCE.getLicenseHandler());
			logger.info("License verified");
		} catch (LicenseException e) {
			logger.error("No valid license, running unlicensed: " + e);
		}
		// Logged whether or not verification succeeded.
		for (LicenseFileState fileState : LicenseFacade.getLicenseFileStates()) {
			logger.info("License file: " + fileState);
		}

		DatabaseConfig db = config.getDatabaseConfig();
		// The dialect parses the URL only when used, so a URL that is not PostgreSQL fails in
		// databaseExists with a ParseException.
		PostgreSQLAdminDialect dialect = new PostgreSQLAdminDialect(logger, db.getUrl(), db.getUsername(), db.getPassword());
		if (!dialect.databaseExists()) {
			logger.info("Creating database " + dialect.getDatabase());
			dialect.createDatabase();
		} else if (dialect.isIncompleteImport()) {
			logger.warn("Recreating database " + dialect.getDatabase() + ", it holds an incomplete import");
			dialect.dropDatabase();
			dialect.createDatabase();
		} else {
			logger.info("Database " + dialect.getDatabase() + " ready");
		}
		// The SessionFactory applies hbm2ddl update, so the tables exist before ensureDbMetadata
		// writes its marker row.
		sessionFactory = DbMgr.buildSessionFactory(dialect);
		DbMgr.ensureDbMetadata(sessionFactory);
		logger.info("Running upgrade task BP_69_EnsureMercuryBuiltInMonitors");
		// The upgrade task runs in its own transaction on every start; if it throws, the commit is
		// skipped and the exception ends start-up.
		try (Session session = sessionFactory.openSession()) {
			Transaction tx = session.beginTransaction();
			BP_69_EnsureMercuryBuiltInMonitors.INSTANCE.execute(session);
			tx.commit();
		}

		// The host and port are passed as configured and are null when neither the XML nor an
		// option set them.
		cache = new DistributedCache(config.getRedisConfig().getHost(), config.getRedisConfig().getPort());
		// Every driver gets this one object, so all of them share the same config, coordinator and
		// SessionFactory.
		Z9DaemonGlobals globals = new Z9DaemonGlobals(config, new DriverCoordinator(cache), sessionFactory);
		// Set before any driver runs.
		DevPlatformMgr.setEnabledDevPlatforms(config.getEnabledDevPlatforms());
		ThreadGroup threadGroup = new ThreadGroup("drivers");
		// Only LicenseServerDriver is started. A LicenseException skips it without failing
		// start-up, while any other exception ends start-up.
		for (DriverBase driver : List.of(new LicenseServerDriver())) {
			try {
				driver.run(globals, threadGroup);
				// Added only after run returns normally, so stop deals only with drivers that
				// started.
				drivers.add(driver);
			} catch (LicenseException e) {
				logger.error(driver.getClass().getSimpleName() + " not started, not licensed: " + e.getMessage());
			}
		}
		logger.info("Started with " + drivers.size() + " driver(s) running");
	}

	/** Stops and joins the drivers, then closes the cache and the database. */
	void stop() {
		logger.info("Stopping");
		// Every driver is told to stop before any is joined, so they wind down together rather
		// than one after another.
		for (DriverBase driver : drivers) {
			driver.stop();
		}
		try {
			for (DriverBase driver : drivers) {
				driver.join(JOIN_MILLIS);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag; the remaining drivers are not joined, but the cache and
			// the database are still closed.
			Thread.currentThread().interrupt();
		}
		// Closed after the joins so that drivers still finishing can use them; a driver past its
		// join limit may still be running.
		cache.close();
		sessionFactory.close();
		logger.info("Stopped");
	}
}
