/*
 * Starts a whole daemon against a new, uniquely named PostgreSQL database and checks what a first
 * start leaves behind, then stops the daemon and drops the database.
 */
package z9.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import z9.db.LocalPostgres;
import z9.db.admindialect.PostgreSQLAdminDialect;

class Z9DaemonTest {

	/**
	 * A system property wins over an environment variable of the same name; the default is used
	 * only when neither is set.
	 */
	private static String setting(String name, String def) {
		String value = System.getProperty(name, System.getenv(name));
		return value != null ? value : def;
	}

	@Test
	void firstStartCreatesTheDatabaseAndTheLicenseServerDriverRefusesUnlicensed() throws Exception {
		// System.nanoTime in the name keeps runs from reusing an earlier database, so the
		// first-start path is what gets tested.
		PostgreSQLAdminDialect dialect = LocalPostgres.dialect(LocalPostgres.PORT, "z9test_daemon_" + System.nanoTime());
		Z9Daemon daemon = Z9Daemon.start(new String[] {
				"-db_url", dialect.getUrl(), "-db_username", dialect.getUsername(), "-db_password", dialect.getPassword(),
				"-redis_host", setting("REDIS_HOST", "localhost"), "-redis_port", setting("REDIS_PORT", "6379"),
				"-safr_directory", "lobby", "-safetrust_apiUrl", "https://safetrust.test"});
		try {
			assertTrue(dialect.databaseExists());
			// The DbMetadata row is written, so a second start finds the database ready.
			assertFalse(dialect.isIncompleteImport());
			// No license verifies here: the License Server Driver refused to run.
			assertTrue(daemon.drivers.isEmpty());
			// The -safr_directory and -safetrust_apiUrl options reach the driver configs even
			// though no driver runs.
			assertEquals("lobby", daemon.config.getSafrDriverConfig().getDirectory());
			assertEquals("https://safetrust.test", daemon.config.getSafetrustDriverConfig().getApiUrl());
		} finally {
			daemon.stop();
			dialect.dropDatabase();
		}
	}
}
