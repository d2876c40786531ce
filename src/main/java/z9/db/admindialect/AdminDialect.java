/*
 * Holds the connection settings for one database type and runs administrative work over JDBC:
 * creating and dropping a database, plain and encrypted backup and restore, ad hoc SQL, and table
 * inspection. Subclasses supply dialect specifics by overriding hooks such as databaseExists,
 * getDatabase, getUrlWithoutDatabase, the one-argument backupDatabase and restoreDatabase, and
 * isValidBackup. Most base defaults either throw UnsupportedOperationException or return
 * permissive values. An encrypted backup writes a plain dump to a temp file through the subclass
 * hook, then streams it through a BackupWriter cipher. An encrypted restore decrypts to a temp
 * file, trying the base fingerprint and then each clone source fingerprint, and passes the first
 * file isValidBackup accepts to the plain restore. executeSQL and the executeQuery helpers load
 * the driver class and open a new connection on every call, and close it before returning.
 */
package z9.db.admindialect;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.crypto.BadPaddingException;

import org.apache.logging.log4j.Logger;

import z9.config.CloneConfig;
import z9.config.CloneSourceConfig;
import z9.db.DbFacade;
import z9.db.DbMgr;
import z9.license.BackupReader;
import z9.license.BackupWriter;
import z9.license.SystemFingerprint;
import z9.license.SystemFingerprintReader;
import z9.license.SystemFingerprintWriter;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.util.Bytes;
import z9.util.Streams;

@NoObfuscate(reason=NoObfuscateReason.EXTERNAL)
public abstract class AdminDialect {
	
	/**
	 * Logs every step of the encrypted paths, including each temp file path and the hex form of
	 * each fingerprint tried.
	 */
	private final Logger logger;
	private final DatabaseType type; 
	private final String hibernateDialectClassName;
	private final String jdbcDriverClassName;
	/**
	 * JDBC URL that names the database; create, drop and canConnect use getUrlWithoutDatabase
	 * instead.
	 */
	private final String url;	
	private final String username;
	private final String password;
	
	/**
	 * Table whose row count isIncompleteImport reads; it is matched against real table names
	 * without regard to case.
	 */
	private static final String DB_METADATA_TABLE = "DbMetadata";
	
	protected AdminDialect(Logger logger, DatabaseType type, String hibernateDialectClassName, String jdbcDriverClassName, String url, String username, String password) {
		this.logger = logger;
		this.type = type;
		this.hibernateDialectClassName = hibernateDialectClassName;
		this.jdbcDriverClassName = jdbcDriverClassName;
		this.url = url;
		this.username = username;
		this.password =  password;
	}

	public DatabaseType getDatabaseType() {
		return type;
	}
	
	public String getLabel() {
		return type.label;
	}
	
	public String getHibernateDialectClassName() {
		return hibernateDialectClassName;
	}
	
	public String getJdbcDriverClassName() {
		return jdbcDriverClassName;
	}

	public String getUrl() {
		return url;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Creating the driver class by reflection runs its static initialisation before DriverManager
	 * is asked for a connection. The caller owns the returned connection and must close it.
	 */
	public Connection openConnection() throws Exception {
		Class.forName(jdbcDriverClassName).getDeclaredConstructor().newInstance();
		return DriverManager.getConnection(url, username, password);
	}
	
	/**
	 * @return the schema name in which to store Liquibase version information when applying a changelog, or null for the default
	 */
	@CheckForNull
	public String getChangeLogSchemaName() {
		return null;
	}

	/**
	 * The base throws; dropDatabase and createDatabase append the returned name directly to their
	 * SQL.
	 */
	public String getDatabase() throws ParseException {
		throw new UnsupportedOperationException();
	}
	
	
	public boolean isInMemoryOnly() throws ParseException {
		return false;
	}
	
	/**
	 * When this throws UnsupportedOperationException, canConnect skips its explicit check and
	 * reports true.
	 */
	public String getUrlWithoutDatabase() throws ParseException {
		throw new UnsupportedOperationException();
	}
	
	
	public abstract boolean databaseExists() throws Exception;
	

	/**
	 * Connects through getUrlWithoutDatabase rather than url. With the base getDatabase and
	 * getUrlWithoutDatabase it throws UnsupportedOperationException before any SQL runs.
	 */
	public void dropDatabase() throws Exception {
		executeSQL(getUrlWithoutDatabase(), "drop database " + getDatabase());
	}
	
	
	public void createDatabase()  throws Exception  {
		executeSQL(getUrlWithoutDatabase(), "create database " + getDatabase());
	}

	
	/**
	 * backupDatabaseEncrypted calls this with a temp file path, so an override must write a
	 * complete dump to exactly the given filename.
	 */
	public void backupDatabase(String filename) throws Exception {
		throw new UnsupportedOperationException();
	}
	
	public void restoreDatabase(String filename) throws Exception {
		throw new UnsupportedOperationException();
	}


	/**
	 * The fingerprint is read only when encrypted is true.
	 */
	public void backupDatabase(String path, boolean encrypted, SystemFingerprint fingerprint) throws Exception {
		if (encrypted) {
			backupDatabaseEncrypted(path, fingerprint);
		} else {
			backupDatabase(path);
		}
	}
	
	/** Whether the database should be dropped and recreated before a restore */
	public boolean dropAndCreateDatabaseBeforeRestore() {
		return true;
	}
	
	/** Perform checks to see whether we should even attempt to drop/create the database */
	public void preRestoreDatabase(String path, boolean encrypted, SystemFingerprint baseFingerprint, @CheckForNull CloneConfig cloneConfig) throws Exception {
		// Make sure the backup file exists before the database is dropped
		File pathFile = new File(path);
		if (!pathFile.exists()) {
			throw new Exception("Does not exist: " + path);
		}
		
		// The encrypted branch decrypts first, so the subclass check in preRestoreDatabase(String)
		// always receives a plain file.
		if (encrypted) {
			preRestoreDatabaseEncrypted(path, baseFingerprint, cloneConfig);
		} else {
			preRestoreDatabase(path);
		}
	}
	
	
	/**
	 * Same dispatch as preRestoreDatabase. Clone source fingerprints are tried only on the
	 * encrypted branch and only when cloneConfig is non-null.
	 */
	public void restoreDatabase(String path, boolean encrypted, SystemFingerprint baseFingerprint, @CheckForNull CloneConfig cloneConfig) throws Exception {
		if (encrypted) {
			restoreDatabaseEncrypted(path, baseFingerprint, cloneConfig);			
		} else {
			restoreDatabase(path);
		}
	}
	

	/**
	 * Final, so subclasses supply only the plain backupDatabase(String). The plaintext dump lives
	 * in a temp file that the finally block deletes whether the dump or the encryption succeeded
	 * or threw.
	 */
	public final void backupDatabaseEncrypted(String path, SystemFingerprint fingerprint) throws Exception {
		File tempFile = File.createTempFile("backup", ".dbbackup");
		try {		
			logger.info("backupDatabaseEncrypted: backing up to: " + tempFile.getAbsolutePath());
			backupDatabase(tempFile.getAbsolutePath());
			
			logger.info("backupDatabaseEncrypted: encrypting to: " + path);
			BackupWriter backupWriter = new BackupWriter(fingerprint);
			try (FileOutputStream fos = new FileOutputStream(path)) {
				// The nested blocks close the input file first, then the cipher stream, then the
				// output file. Any trailing bytes the cipher stream writes on close therefore
				// reach the file before it is closed.
				try (OutputStream cos = backupWriter.createCipherOutputStream(fos)) {
					try (FileInputStream fis = new FileInputStream(tempFile)) {
						Streams.copy(fis, cos);
						cos.flush();
						fos.flush();
					}
				}
			}
		} finally {
			logger.info("backupDatabaseEncrypted: deleting: " + tempFile.getAbsolutePath());
			if (!tempFile.delete()) {
				logger.warn("Failed to delete: " + tempFile.getAbsolutePath());
			}
		}
	}
	
	
	
	/**
	 * Follows the same decryption and fallback as restoreDatabaseEncrypted but runs only the
	 * preRestoreDatabase(String) check on the decrypted copy. This lets a bad backup be rejected
	 * before anything is dropped.
	 */
	public final void preRestoreDatabaseEncrypted(String path, @NonNull SystemFingerprint baseFingerprint, @CheckForNull CloneConfig cloneConfig) throws Exception {
		logger.info("preRestoreDatabaseEncrypted: decrypting from: " + path);

		BackupReader backupReader = new BackupReader(baseFingerprint);
		
		SystemFingerprintWriter writer = new SystemFingerprintWriter();
		logger.info("Attempting to decrypt with Fingerprint from: " + writer.writeToHexString(baseFingerprint));

		// Null here means the base fingerprint either hit a padding error or produced a file that
		// isValidBackup rejected.
		File backup = getValidFile(backupReader, path);
		
		if (backup == null) {
			if (cloneConfig == null) {
				logger.info("Clone config is null; no additional attempts to decrypt backup will be made");
			}
			// Try the fingerprints of the clone sources in turn
			for (int i = 0; backup == null && cloneConfig != null && i < cloneConfig.getCloneSourceConfigs().size();) {
				CloneSourceConfig csConfig = cloneConfig.getCloneSourceConfigs().get(i++);
				String fingerprintStr = csConfig.getFingerprintHex();
				byte[] fingerprintBytes = Bytes.fromHexString(fingerprintStr);
				SystemFingerprint fingerprint = new SystemFingerprintReader().readFromByteArray(fingerprintBytes);
				backupReader = new BackupReader(fingerprint);
				logger.info("Attempting to decrypt with Fingerprint from: " + fingerprintStr);
				backup = getValidFile(backupReader, path);
			}
		}
		
		// Reached with null when every fingerprint failed, or when cloneConfig was null and the
		// base attempt failed.
		if (backup == null) {
			throw new Exception("Unable to decrypt backup");
		}
		
		// The decrypted plaintext is deleted in finally, even when the check throws.
		try {
			logger.info("Valid backup file obtained. performing unencrypted preRestoreDatabase check.");
			preRestoreDatabase(backup.getAbsolutePath());
		} finally {
			logger.info("preRestoreDatabaseEncrypted: deleting: " + backup.getAbsolutePath());
			if (!backup.delete()) {
				logger.warn("Failed to delete: " + backup.getAbsolutePath());
			}
		}
	}
	
	/** Subclasses to override this method to provide a more specific check. In general, the check should not assume anything about the contents of the DB. e.g. that DbMetadata table exists/has particular automated contents */
	public void preRestoreDatabase(String path) throws Exception {
		// Repeats the existence check so that direct callers of this overload get the same error.
		// The base isValidBackup accepts any file, so by default only existence is tested.
		File pathFile = new File(path);
		if (!pathFile.exists()) {
			throw new Exception("Does not exist: " + path);
		}

		if (!isValidBackup(pathFile)) {
			throw new Exception("Not valid backup: " + path);
		}
	}
	
	
	
	/**
	 * Final. Uses the same fingerprint fallback as preRestoreDatabaseEncrypted, then passes the
	 * decrypted temp file to restoreDatabase(String). That file is deleted afterwards whether the
	 * restore succeeded or threw.
	 */
	public final void restoreDatabaseEncrypted(String path, @NonNull SystemFingerprint baseFingerprint, @CheckForNull CloneConfig cloneConfig) throws Exception {
		logger.info("restoreDatabaseEncrypted: decrypting from: " + path);

		BackupReader backupReader = new BackupReader(baseFingerprint);
		
		SystemFingerprintWriter writer = new SystemFingerprintWriter();
		logger.info("Attempting to decrypt with Fingerprint from:" + writer.writeToHexString(baseFingerprint));
		File backup = getValidFile(backupReader, path);

		if (backup == null) {
			if (cloneConfig == null) {
				logger.info("Clone config is null; no additional attempts to decrypt backup will be made");
			}
			// Try the fingerprints of the clone sources in turn
			for (int i = 0; backup == null && cloneConfig != null && i < cloneConfig.getCloneSourceConfigs().size();) {
				CloneSourceConfig csConfig = cloneConfig.getCloneSourceConfigs().get(i++);
				String fingerprintStr = csConfig.getFingerprintHex();
				byte[] fingerprintBytes = Bytes.fromHexString(fingerprintStr);
				SystemFingerprint fingerprint = new SystemFingerprintReader().readFromByteArray(fingerprintBytes);
				backupReader = new BackupReader(fingerprint);
				logger.info("Attempting to decrypt with Fingerprint from:" + fingerprintStr);
				backup = getValidFile(backupReader, path);
			}
		}

		if (backup == null) {
			throw new Exception("Backup cannot be decrypted.");
		}
		try {
			logger.info("Valid backup file obtained. Restoring.");
			restoreDatabase(backup.getAbsolutePath());
		} finally {
			logger.info("restoreDatabaseEncrypted: deleting: " + backup.getAbsolutePath());
			if (!backup.delete()) {
				logger.warn("Failed to delete: " + backup.getAbsolutePath());
			}
		}
	}

	/**
	 * Returns the decrypted temp file only when isValidBackup accepts it, and the caller must
	 * delete it. Returns null after a padding error or an invalid result, so the caller can try
	 * another fingerprint. Other exceptions propagate. A temp file that is not returned is deleted.
	 */
	protected final File getValidFile(BackupReader backupReader, String path) throws Exception {
		FileInputStream fis = null;
		InputStream cis =null; 
		File tempFile = null;
		// Set to true just before the return. The finally block, which runs after the return value
		// is fixed, uses it to leave the returned file in place.
		boolean valid = false;
		try {
			fis = new FileInputStream(path);
			cis = backupReader.createCipherInputStream(fis);
			tempFile = File.createTempFile("backup", ".dbbackup");
			logger.info("restoreDatabaseEncrypted: decrypting to: " + tempFile.getAbsolutePath());
			try (FileOutputStream fos = new FileOutputStream(tempFile)) {
				Streams.copy(cis, fos);	
				fos.flush(); 
			}
			
			// isValidBackup is the only content check here. With the base implementation, any
			// decryption that finishes without a padding error is accepted, so the fingerprint
			// fallback moves on only after padding errors unless a subclass overrides the check.
			if (isValidBackup(tempFile)) {
				logger.info("restoreDatabaseEncrypted: valid backup: " + tempFile.getAbsolutePath());
				valid = true;
				return tempFile;
			}
			logger.warn("restoreDatabaseEncrypted: not valid backup: " + tempFile.getAbsolutePath());
		} catch (BadPaddingException e) {
			logger.warn("Unable to decrypt backup " + path + ": " + e);
		} finally {
			if (!valid && tempFile != null && !tempFile.delete()) {
				logger.warn("Failed to delete: " + tempFile.getAbsolutePath());
			}
			if (fis !=null) {
			   fis.close();
			}
			if (cis!=null ) {
				cis.close();
			}
		}

		return null;
	}
	
	
	/**
	 * Runs against the url argument, which may differ from the configured one; createDatabase
	 * passes the server URL. All statements run in order on one Statement. The first failure is
	 * logged with its SQL and rethrown, so later statements never run. With no sqls, the
	 * connection is only opened and closed.
	 */
	public void executeSQL(String url, String...sqls) throws Exception {
		Class.forName(jdbcDriverClassName).getDeclaredConstructor().newInstance();
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(url, username, password);	
		
			Statement s = connection.createStatement();
			try {
				for (String sql : sqls) {
					if (logger.isDebugEnabled()) {
						logger.debug("Executing sql: " + sql);
					}
					try {
						// The boolean is true when the statement produced a result set and false
						// for an update count or nothing. It is only logged.
						boolean result = s.execute(sql);
						if (logger.isDebugEnabled()) {
							logger.debug("Result: " + result);
						}
					} catch (Exception e) {
						logger.error("Error executing sql: " + sql);
						throw e;
					}
				}
			} finally {			
				// A close failure is logged, not thrown, so it cannot replace an exception raised
				// in the loop.
				try { s.close(); } catch (Exception e) { logger.warn(e,e);}
			}
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
	}
	
	/**
	 * Returns column 1 of the first row and ignores any further rows. With no rows it throws or
	 * returns resultIfNoRows, depending on throwIfNoRows. The "No rows" exception also passes
	 * through the catch below and is logged as a query error before it is rethrown.
	 */
	protected String executeQuery_StringResult(String url, String sql, boolean throwIfNoRows, String resultIfNoRows) throws Exception {
		Class.forName(jdbcDriverClassName).getDeclaredConstructor().newInstance();
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(url, username, password);
			Statement s = connection.createStatement();
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Executing query: " + sql);
				}
				ResultSet rs = null;
				try {
					rs = s.executeQuery(sql);
					if (rs.next()) {
						String result = rs.getString(1);
						if (logger.isDebugEnabled()) {
							logger.debug(String.format("Result: %s", result));
						}
						return result;
					}
					if (throwIfNoRows) {
						throw new Exception("No rows");
					}
					return resultIfNoRows;
				} catch (Exception e) {
					logger.error("Error executing query: " + sql);
					throw e;
				} finally {
					try { rs.close(); } catch (Exception e) { logger.warn(e,e);}
				}
			} finally {
				try { s.close(); } catch (Exception e) { logger.warn(e,e);}
			}
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		
	}
	

	/**
	 * Same flow as executeQuery_StringResult, but reads column 1 with getInt, so a SQL NULL comes
	 * back as 0. Null is returned only through resultIfNoRows when throwIfNoRows is false.
	 */
	protected Integer executeQuery_IntResult(String url, String sql, boolean throwIfNoRows, Integer resultIfNoRows) throws Exception {
		Class.forName(jdbcDriverClassName).getDeclaredConstructor().newInstance();
		Connection connection = null;
		try {
			connection = DriverManager.getConnection(url, username, password);
			Statement s = connection.createStatement();
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Executing query: " + sql);
				}
				ResultSet rs = null;
				try {
					rs = s.executeQuery(sql);
					if (rs.next()) {
						int result = rs.getInt(1);
						if (logger.isDebugEnabled()) {
							logger.debug(String.format("Result: %s", result));
						}
						return result;
					}
					if (throwIfNoRows) {
						throw new Exception("No rows");
					}
					return resultIfNoRows;
				} catch (Exception e) {
					logger.error("Error executing query: " + sql);
					throw e;
				} finally {
					try { rs.close(); } catch (Exception e) { logger.warn(e,e);}
				}
			} finally {
				try { s.close(); } catch (Exception e) { logger.warn(e,e);}
			}
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
	}	
	
	/**
	 * Collects column 1 of every row in result set order. No rows gives an empty list, never null.
	 * try-with-resources closes the result set, statement and connection in reverse order of
	 * opening.
	 */
	protected List<String> executeQuery_StringListResult(String url, String sql) throws Exception {
		Class.forName(jdbcDriverClassName).getDeclaredConstructor().newInstance();		
		try (Connection connection = DriverManager.getConnection(url, username, password)) {
			try (Statement s = connection.createStatement()) {				
				if (logger.isDebugEnabled()) {
					logger.debug("Executing query: " + sql);
				}
				try (ResultSet rs = s.executeQuery(sql)) {
					List<String> result = new ArrayList<>();
					while (rs.next()) {
						result.add(rs.getString(1));
					}							
					return result;
				} catch (Exception e) {
					logger.error("Error executing query: " + sql);
					throw e;
				} 
			}
		}
	}
	
	
	/**
	 * The base does no work and reports zero tables.
	 */
	public int analyzeTablesWithoutStatistics() throws Exception {
		return 0;
	}

	/**
	 * NONE means this dialect issues no such setting; millis is ignored in the base.
	 */
	@NonNull
	public SqlSetting getTransactionLockTimeout(int millis) {
		return SqlSetting.NONE;
	}
	
	@NonNull
	public SqlSetting getSessionLockTimeout(int millis) {
		return SqlSetting.NONE;
	}
	
	@NonNull
	public SqlSetting getLowDeadlockPriority() {
		return SqlSetting.NONE;
	}
	
	/**
	 * The base returns its input unchanged.
	 */
	protected String censor(String s) {
		return s;
	}
	

	/** by default all files considered valid backups */
	protected boolean isValidBackup(File file) {
		return true;
	}
	

	/**
	 * Connects with the configured url, so it lists the tables of the named database as DbFacade
	 * reports them. Each name is logged at debug level.
	 */
	public Set<String> getTableNames() throws Exception {
		Connection connection = DriverManager.getConnection(url, username, password);	
		try {
			Set<String> tableNames = DbFacade.getTableNames(connection);
			logger.debug("tableNames: " + tableNames.size());
			for (String tableName : tableNames) {
				logger.debug(" " + tableName);
			}
			return tableNames;
		} finally {
			connection.close();
		}
	}
	

	/**
	 * Upper case, because isIncompleteImport compares upper-cased table names against this set.
	 */
	private static final Set<String> LIQUIBASE_TABLES = Set.of("DATABASECHANGELOG", "DATABASECHANGELOGLOCK");

	// Tables in these schemas are ignored so that they don't count as non-system tables.
	private static final Set<String> SYSTEM_SCHEMAS = Set.of("SYS", "INFORMATION_SCHEMA");

	/**
	 * Lists every base table visible through the connection metadata, across all catalogs and
	 * schemas, except those in SYS or INFORMATION_SCHEMA. The schema test ignores case, and tables
	 * with a null schema are kept. Identical names from different schemas collapse into one entry.
	 */
	private Set<String> getNonSystemTableNames() throws SQLException {
		try (
			Connection connection = DriverManager.getConnection(url, username, password);
			ResultSet rs = connection.getMetaData().getTables(/*catalog*/ null, /*schema*/ null, "%", new String[]{"TABLE"});
		) {
			Set<String> tableNames = new HashSet<>();
			while (rs.next()) {
				final String schema = rs.getString("TABLE_SCHEM");

				if (schema != null && SYSTEM_SCHEMAS.contains(schema.toUpperCase(Locale.ROOT)))
					continue;

				tableNames.add(rs.getString("TABLE_NAME"));
			}

			return tableNames;
		}
	}

	/**
	 * Whether an incomplete import that needs to be wiped is present.
	 */
	public boolean isIncompleteImport() throws Exception {
		// Decides in this order. No user tables means the import is incomplete. A non-empty
		// DbMetadata table means it is complete. Any table the import would not create means the
		// database is left alone. Otherwise, with only import and Liquibase tables and no metadata
		// row, the import is incomplete.
		final Set<String> tableNames = getNonSystemTableNames();

		if (tableNames.isEmpty()) {
			logger.info("isIncompleteImport: system tables only");
			return true;
		}

		// The name is kept as the metadata returned it, so the COUNT(*) query below uses the real
		// spelling. If several names differ only by case, the last one in set iteration order
		// wins. COUNT(*) always yields one row, so its throwIfNoRows flag never fires.
		String dbMetadataTableName = null;
		for (String tableName : tableNames) {
			if (tableName.equalsIgnoreCase(DB_METADATA_TABLE)) {
				dbMetadataTableName = tableName;
			}
		}

		// A row in the DB metadata table means the import is complete
		if (dbMetadataTableName != null && executeQuery_IntResult(url, "SELECT COUNT(*) FROM " + dbMetadataTableName, /*throwIfNoRows*/ true, null) > 0)
			return false;

		// Tables the import creates, plus the Liquibase tables.
		final Set<String> importTableNames = new HashSet<>();
		// The expected set is the names DbMgr.mappedTableNames returns for this dialect class,
		// plus the two Liquibase tables. Example: real tables {Door, DATABASECHANGELOG}, with Door
		// mapped, give no foreign names, so with no metadata row the result is true. Adding an
		// unmapped table Foo makes the result false.
		for (String tableName : DbMgr.mappedTableNames(hibernateDialectClassName))
			importTableNames.add(tableName.toUpperCase(Locale.ROOT)); // upper case for a case-insensitive comparison

		importTableNames.addAll(LIQUIBASE_TABLES);

		// Table names that aren't tables created by the import, compared case-insensitively
		final List<String> foreignTableNames = new ArrayList<>();
		for (String tableName : tableNames) {
			if (!importTableNames.contains(tableName.toUpperCase(Locale.ROOT)))
				foreignTableNames.add(tableName);
		}

		// A database that holds any table outside the expected set is never reported as an
		// incomplete import. It is logged at fatal level so the refusal stands out.
		if (!foreignTableNames.isEmpty()) {
			logger.fatal(String.format("isIncompleteImport: %d tables and no %s row, but %d are not tables the import creates, not treating it as an incomplete import: %s",
										tableNames.size(), DB_METADATA_TABLE, foreignTableNames.size(), foreignTableNames));
			return false;
		}

		logger.info(String.format("isIncompleteImport: %d tables the import creates, no %s row",
					tableNames.size(), DB_METADATA_TABLE));
		return true;
	}
	
	/**
	 * Quiet form: a failure returns false without logging its cause.
	 */
	public boolean canConnect() throws ReflectiveOperationException {
		return canConnect(false);
	}
	
	/**
	 * A failure to load or create the driver class is thrown as ReflectiveOperationException
	 * before the try, not turned into false. Any SQLException or other Exception inside the try
	 * gives false, and is logged only when verbose. The connection goes to the server URL rather
	 * than url, so the check exercises the server and not the named database.
	 */
	public boolean canConnect(boolean verbose) throws ReflectiveOperationException {
		if (verbose && logger.isDebugEnabled()) {
			logger.debug("Loading driver: " + jdbcDriverClassName);
		}
		Class.forName(jdbcDriverClassName).getDeclaredConstructor().newInstance();
		
		String instanceUrl = null;
		try {
			try {
				instanceUrl = getUrlWithoutDatabase();
			} catch (UnsupportedOperationException e) {
				logger.info("Unable to check explicitly, assuming connection to database is possible for " + getDatabaseType());
				return true;
			}

			if (verbose && logger.isDebugEnabled()) {
				logger.debug("Testing database connection URL: " + instanceUrl);
			}
			
			Connection connection = DriverManager.getConnection(instanceUrl, username, password);
			try {
				testConnection(connection);
			} finally {
				connection.close();
			}
		} catch (SQLException e) {
			if (verbose) {
				if (instanceUrl != null) {
					logger.warn("Database connection URL: " + instanceUrl);
				}
				logger.warn("Can't connect to database with dialect, " + getHibernateDialectClassName() + ": " + e);
			}
			return false;
		} catch (Exception e) {
			if (verbose) {
				if (instanceUrl != null) {
					logger.warn("Database connection URL: " + instanceUrl);
				}
				logger.warn("Can't connect to database with dialect, " + getHibernateDialectClassName() + ": " + e, e);
			}
			return false;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Connection test succeeded");
		}
		return true;
	}

	/**
	 * Package-private hook that runs on the open connection. The base does nothing, so opening the
	 * connection is enough to succeed; a SQLException thrown from an override makes canConnect
	 * return false.
	 */
	void testConnection(Connection connection) throws SQLException {
		// do nothing
	}
}
