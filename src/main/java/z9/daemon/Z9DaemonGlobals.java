/*
 * Final references, built once by the Z9Daemon constructor, to the configuration, the driver
 * coordinator over the distributed cache and the SessionFactory. DbFacade opens its sessions
 * through getSessionFactory.
 */
package z9.daemon;

import org.hibernate.SessionFactory;

import z9.config.Z9DaemonConfig;
import z9.drivers.DriverCoordinator;

/**
 * What the daemon hands to each driver it runs.
 */
public class Z9DaemonGlobals {

	/**
	 * The daemon's own mutable Z9DaemonConfig, so a change made through it is seen by every
	 * driver.
	 */
	private final Z9DaemonConfig daemonConfig;
	private final DriverCoordinator driverCoordinator;
	private final SessionFactory sessionFactory;

	public Z9DaemonGlobals(Z9DaemonConfig daemonConfig, DriverCoordinator driverCoordinator, SessionFactory sessionFactory) {
		this.daemonConfig = daemonConfig;
		this.driverCoordinator = driverCoordinator;
		this.sessionFactory = sessionFactory;
	}

	public Z9DaemonConfig getDaemonConfig() {
		return daemonConfig;
	}

	public DriverCoordinator getDriverCoordinator() {
		return driverCoordinator;
	}

	public SessionFactory getSessionFactory() {
		return sessionFactory;
	}
}
