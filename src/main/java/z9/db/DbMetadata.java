package z9.db;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * The one row that marks the database as set up: written once the schema is in place (see
 * DbMgr.ensureDbMetadata), so a database without it holds at most an incomplete import.
 */
@Entity
public class DbMetadata {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
}
