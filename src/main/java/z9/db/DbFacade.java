package z9.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.daemon.Z9DaemonGlobals;
import z9.om.Account;
import z9.om.Partition;
import z9.om.dev.Dev;

/**
 * Database access for a driver: sessions on the daemon's SessionFactory, and helpers on objects
 * about to be saved.
 */
public class DbFacade {

	private final Logger logger;
	private final Z9DaemonGlobals globals;

	public DbFacade(Logger logger, Z9DaemonGlobals globals) {
		this.logger = logger;
		this.globals = globals;
	}

	/** The caller closes the session with closeSession. */
	public Session openSession() {
		return globals.getSessionFactory().openSession();
	}

	/** Closes the session if it is open; a null session is ignored. */
	public void closeSession(Session session) {
		if (session != null && session.isOpen()) {
			try {
				session.close();
			} catch (RuntimeException e) {
				logger.warn("Failed to close session: " + e, e);
			}
		}
	}

	/** The names of the tables in the connection's database. */
	public static Set<String> getTableNames(Connection connection) throws SQLException {
		Set<String> tableNames = new HashSet<>();
		try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), null, "%", new String[]{"TABLE"})) {
			while (rs.next()) {
				tableNames.add(rs.getString("TABLE_NAME"));
			}
		}
		return tableNames;
	}

	public static void setAccountOnAll(Collection<? extends Dev> devs, Account account) {
		for (Dev dev : devs) {
			dev.setAccount(account);
		}
	}

	public static void setPartitionOnAll(Collection<? extends Dev> devs, Partition partition) {
		for (Dev dev : devs) {
			dev.setPartition(partition);
		}
	}

	/**
	 * Sets the properties a device takes from its physical parent: a device without a platform is
	 * on its parent's.
	 */
	public static void setAutoPropertiesOnAll(Collection<? extends Dev> devs) {
		for (Dev dev : devs) {
			if (dev.getDevPlatform() == null && dev.getPhysicalParent() != null) {
				dev.setDevPlatform(dev.getPhysicalParent().getDevPlatform());
			}
		}
	}
}
