package z9.drivers;

import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.license.LicenseException;

/**
 * A driver the daemon starts on its own thread group and stops on shutdown.
 */
public abstract class DriverBase {

	protected final Logger logger;
	// Set by the driver when it is run.
	protected Z9DaemonGlobals daemonGlobals;
	protected DbFacade dbFacade;

	protected DriverBase(Logger logger) {
		this.logger = logger;
	}

	/** Throws LicenseException when this system is not licensed for the driver. */
	public abstract void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws LicenseException;

	public abstract void stop();

	/** Valid only after stop(). */
	public abstract void join(int millis) throws InterruptedException;
}
