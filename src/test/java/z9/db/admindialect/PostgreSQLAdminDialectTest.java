/*
 * Tests the PostgreSQL admin dialect against the tests' local server: encrypted backup and
 * restore, connection checks, restoring another machine's backup through clone sources, refusing
 * broken backups, and spotting an incomplete import. The backup tests fill a table t with 1 and 2
 * and back it up encrypted for a fingerprint. They then drop and recreate the database, run
 * preRestoreDatabase before restoreDatabase, and check the rows came back.
 */
package z9.db.admindialect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;

import z9.config.CloneConfig;
import z9.config.CloneSourceConfig;
import z9.db.DbMgr;
import z9.db.LocalPostgres;
import z9.license.BackupWriter;
import z9.license.DefaultLicenseHandler;
import z9.license.SystemFingerprint;
import z9.license.SystemFingerprintReader;
import z9.license.SystemFingerprinter;
import z9.util.Bytes;

class PostgreSQLAdminDialectTest {

	/**
	 * Builds a fingerprint from two newlines followed by the uuid, the same bytes
	 * cloneSourceFingerprints writes as hex into CloneSourceConfig, so both sides match.
	 */
	private static SystemFingerprint fingerprint(String uuid) throws Exception {
		return new SystemFingerprintReader().readFromByteArray(("\n\n" + uuid).getBytes(StandardCharsets.UTF_8));
	}

	private static PostgreSQLAdminDialect databaseWithRows(String database) throws Exception {
		PostgreSQLAdminDialect d = LocalPostgres.freshDatabase(database);
		d.executeSQL(d.getUrl(), "create table t (v int)", "insert into t values (1), (2)");
		return d;
	}

	private static void assertRowsBack(PostgreSQLAdminDialect d) throws Exception {
		assertEquals(List.of("1", "2"), d.executeQuery_StringListResult(d.getUrl(), "select v from t order by v"));
	}

	@Test
	void encryptedBackupRestoresTheRows() throws Exception {
		PostgreSQLAdminDialect d = databaseWithRows("z9test_backup");
		assertTrue(d.databaseExists());
		// Fingerprints this machine as node-1; backup and restore use this same fingerprint, so
		// decryption is expected to succeed.
		SystemFingerprint machine = SystemFingerprinter.read(null, "node-1", new DefaultLicenseHandler());
		File backup = File.createTempFile("z9test", ".backup");
		d.backupDatabase(backup.getPath(), true, machine);

		d.dropDatabase();
		assertFalse(d.databaseExists());
		d.createDatabase();
		d.preRestoreDatabase(backup.getPath(), true, machine, null);
		d.restoreDatabase(backup.getPath(), true, machine, null);
		assertRowsBack(d);
	}

	@Test
	void canConnect() throws Exception {
		assertTrue(LocalPostgres.dialect(LocalPostgres.PORT, "any").canConnect());
		// Port 1 is expected to have no server, so canConnect reports false rather than throwing.
		assertFalse(LocalPostgres.dialect("1", "any").canConnect());
	}

	@Test
	void cloneSourceFingerprints() throws Exception {
		PostgreSQLAdminDialect d = databaseWithRows("z9test_clone");
		File backup = File.createTempFile("z9test", ".backup");
		d.backupDatabase(backup.getPath(), true, fingerprint("source"));
		d.dropDatabase();
		d.createDatabase();

		// A backup made for "source" cannot be decrypted with the "here" fingerprint alone.
		Exception e = assertThrows(Exception.class, () -> d.preRestoreDatabase(backup.getPath(), true, fingerprint("here"), null));
		assertEquals("Unable to decrypt backup", e.getMessage());

		CloneConfig cloneConfig = new CloneConfig();
		// The matching source is listed second, behind one that does not match, so the restore
		// succeeds only if more than the first entry is tried.
		for (String uuid : new String[] {"other", "source"}) {
			CloneSourceConfig source = new CloneSourceConfig();
			source.setFingerprintHex(Bytes.toHexString(("\n\n" + uuid).getBytes(StandardCharsets.UTF_8)));
			cloneConfig.getCloneSourceConfigs().add(source);
		}
		d.preRestoreDatabase(backup.getPath(), true, fingerprint("here"), cloneConfig);
		d.restoreDatabase(backup.getPath(), true, fingerprint("here"), cloneConfig);
		assertRowsBack(d);
	}

	private static Set<String> decryptedTempFiles() {
		// Names of files in the temp directory that look like decrypted backups, compared before
		// and after the failed restores.
		return Set.of(new File(System.getProperty("java.io.tmpdir")).list((dir, name) -> name.startsWith("backup") && name.endsWith(".dbbackup")));
	}

	@Test
	void backupThatCannotBeRestored() throws Exception {
		PostgreSQLAdminDialect d = LocalPostgres.dialect(LocalPostgres.PORT, "any");
		Exception e = assertThrows(Exception.class, () -> d.preRestoreDatabase("/nonexistent.backup", true, fingerprint("here"), null));
		assertEquals("Does not exist: /nonexistent.backup", e.getMessage());

		// Decrypts, but is no pg_dump archive: refused, and its decrypted copy is not left behind.
		File backup = File.createTempFile("z9test", ".backup");
		// Encrypts plain text for a valid fingerprint, so decryption works and only the pg_dump
		// step can fail.
		try (OutputStream out = new BackupWriter(fingerprint("here")).createCipherOutputStream(new FileOutputStream(backup))) {
			out.write("not a dump".getBytes(StandardCharsets.UTF_8));
		}
		Set<String> before = decryptedTempFiles();
		assertThrows(Exception.class, () -> d.preRestoreDatabase(backup.getPath(), true, fingerprint("here"), null));
		e = assertThrows(Exception.class, () -> d.restoreDatabase(backup.getPath(), true, fingerprint("here"), null));
		assertEquals("Backup cannot be decrypted.", e.getMessage());
		// The set of decrypted temp files is the same before and after, so both failed calls
		// removed their copy.
		assertEquals(before, decryptedTempFiles());
	}

	@Test
	void isIncompleteImport() throws Exception {
		PostgreSQLAdminDialect d = LocalPostgres.freshDatabase("z9test_import");
		// The session factory is built first so that ensureDbMetadata has mapped tables to write
		// into.
		try (SessionFactory sf = DbMgr.buildSessionFactory(d)) {
			// A database holding only databasechangelog counts as an incomplete import; any other
			// table, such as orders, makes it complete.
			d.executeSQL(d.getUrl(), "create table databasechangelog (id text)");
			assertTrue(d.isIncompleteImport());

			d.executeSQL(d.getUrl(), "create table orders (id int)");
			assertFalse(d.isIncompleteImport());

			d.executeSQL(d.getUrl(), "drop table orders");
			// With orders dropped, the DbMetadata row that ensureDbMetadata writes is what marks
			// the import complete.
			DbMgr.ensureDbMetadata(sf);
			assertFalse(d.isIncompleteImport());
		}
	}
}
