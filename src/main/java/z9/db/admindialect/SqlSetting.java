package z9.db.admindialect;

/** A setting a dialect applies through SQL. NONE: the dialect has none to apply. */
public enum SqlSetting {
	NONE
}
