package z9.db.admindialect;

public enum DatabaseType {
	POSTGRESQL("PostgreSQL");

	/** The name shown to people. */
	public final String label;

	DatabaseType(String label) {
		this.label = label;
	}
}
