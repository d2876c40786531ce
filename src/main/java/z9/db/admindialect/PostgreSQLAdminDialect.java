package z9.db.admindialect;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * PostgreSQL, with URLs of the form {@code jdbc:postgresql://host:port/database?parameters}.
 * Backups are pg_dump custom-format archives, made and restored with the server's client tools
 * (pg_dump and pg_restore on the PATH).
 */
public class PostgreSQLAdminDialect extends AdminDialect {

	/** Groups: the URL up to the database, the database, the parameters. */
	private static final Pattern URL = Pattern.compile("(jdbc:postgresql://[^/?]*/)([^?]+)(\\?.*)?");

	/** The first bytes of a pg_dump custom-format archive. */
	private static final byte[] CUSTOM_FORMAT_MAGIC = "PGDMP".getBytes(StandardCharsets.US_ASCII);

	private final Logger logger;

	public PostgreSQLAdminDialect(Logger logger, String url, String username, String password) {
		super(logger, DatabaseType.POSTGRESQL, "org.hibernate.dialect.PostgreSQL10Dialect", "org.postgresql.Driver", url, username, password);
		this.logger = logger;
	}

	private Matcher parseUrl() throws ParseException {
		Matcher m = URL.matcher(getUrl());
		if (!m.matches()) {
			throw new ParseException("Not a PostgreSQL URL with a database: " + getUrl(), 0);
		}
		return m;
	}

	@Override
	public String getDatabase() throws ParseException {
		return parseUrl().group(2);
	}

	/**
	 * The URL of the server's maintenance database, postgres: PostgreSQL connects only to a
	 * database, and this one is there to create and drop the others from.
	 */
	@Override
	public String getUrlWithoutDatabase() throws ParseException {
		Matcher m = parseUrl();
		return m.group(1) + "postgres" + (m.group(3) != null ? m.group(3) : "");
	}

	@Override
	public boolean databaseExists() throws Exception {
		try (Connection connection = DriverManager.getConnection(getUrlWithoutDatabase(), getUsername(), getPassword());
				PreparedStatement ps = connection.prepareStatement("select 1 from pg_database where datname = ?")) {
			ps.setString(1, getDatabase());
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next();
			}
		}
	}

	@Override
	public void backupDatabase(String filename) throws Exception {
		run("pg_dump", "-Fc", "-f", filename);
	}

	/** Restores into the existing database, which is expected to be empty. */
	@Override
	public void restoreDatabase(String filename) throws Exception {
		run("pg_restore", filename);
	}

	/** Runs a client tool on this database, the password going through the environment. */
	private void run(String... command) throws Exception {
		Matcher m = parseUrl();
		String[] args = Arrays.copyOf(command, command.length + 2);
		args[command.length] = "--username=" + getUsername();
		// The JDBC URL without its parameters is a libpq connection URI once "jdbc:" is dropped.
		args[command.length + 1] = "--dbname=" + m.group(1).substring("jdbc:".length()) + m.group(2);
		logger.info("Running: " + String.join(" ", args));
		ProcessBuilder pb = new ProcessBuilder(args).redirectErrorStream(true);
		pb.environment().put("PGPASSWORD", getPassword());
		Process process = pb.start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		int exitCode = process.waitFor();
		if (exitCode != 0) {
			throw new Exception(command[0] + " failed with exit code " + exitCode + ": " + output);
		}
	}

	/** Whether the file is a pg_dump custom-format archive. */
	@Override
	protected boolean isValidBackup(File file) {
		try (InputStream in = new FileInputStream(file)) {
			return Arrays.equals(in.readNBytes(CUSTOM_FORMAT_MAGIC.length), CUSTOM_FORMAT_MAGIC);
		} catch (Exception e) {
			logger.warn("Unable to read " + file + ": " + e);
			return false;
		}
	}

	@Override
	void testConnection(Connection connection) throws SQLException {
		try (Statement s = connection.createStatement()) {
			s.execute("select 1");
		}
	}
}
