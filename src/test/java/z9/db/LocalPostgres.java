package z9.db;

import org.apache.logging.log4j.LogManager;
import org.hibernate.SessionFactory;

import z9.db.admindialect.PostgreSQLAdminDialect;

/** The tests' PostgreSQL: PGHOST, PGPORT, PGUSER, PGPASSWORD (system properties or environment). */
public final class LocalPostgres {

	private static String setting(String name, String def) {
		String value = System.getProperty(name, System.getenv(name));
		return value != null ? value : def;
	}

	public static final String PORT = setting("PGPORT", "5432");

	public static PostgreSQLAdminDialect dialect(String port, String database) {
		return new PostgreSQLAdminDialect(LogManager.getLogger("test"), "jdbc:postgresql://" + setting("PGHOST", "localhost") + ":" + port + "/" + database,
				setting("PGUSER", "postgres"), setting("PGPASSWORD", "postgres"));
	}

	/** A new, empty database of that name (an old one is dropped). */
	public static PostgreSQLAdminDialect freshDatabase(String database) throws Exception {
		PostgreSQLAdminDialect dialect = dialect(PORT, database);
		if (dialect.databaseExists()) {
			dialect.dropDatabase();
		}
		dialect.createDatabase();
		return dialect;
	}

	/** A new database of that name with the mapped tables. */
	public static SessionFactory freshSessionFactory(String database) throws Exception {
		return DbMgr.buildSessionFactory(freshDatabase(database));
	}
}
