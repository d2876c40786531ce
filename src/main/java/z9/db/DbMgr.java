package z9.db;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.mapping.Table;

import z9.db.admindialect.AdminDialect;
import z9.om.Account;
import z9.om.Partition;
import z9.om.cred.Cred;
import z9.om.cred.CredTemplate;
import z9.om.credholder.CredHolder;
import z9.om.dev.Dev;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Sensor;

/**
 * The Hibernate mapping of the object model, and the SessionFactory on it.
 */
public final class DbMgr {

	private static final Class<?>[] ENTITIES = {
		Account.class, Partition.class, Dev.class, Controller.class, Sensor.class,
		Cred.class, CredTemplate.class, CredHolder.class, DbMetadata.class
	};

	private DbMgr() {
	}

	private static Metadata buildMetadata(StandardServiceRegistry registry) {
		MetadataSources sources = new MetadataSources(registry);
		for (Class<?> entity : ENTITIES) {
			sources.addAnnotatedClass(entity);
		}
		return sources.buildMetadata();
	}

	/** The names of the tables the mapping creates, for the given Hibernate dialect; needs no database. */
	public static Set<String> mappedTableNames(String hibernateDialectClassName) {
		StandardServiceRegistry registry = new StandardServiceRegistryBuilder()
				.applySetting("hibernate.dialect", hibernateDialectClassName)
				.applySetting("hibernate.temp.use_jdbc_metadata_defaults", "false").build();
		try {
			Set<String> tableNames = new HashSet<>();
			for (Table table : buildMetadata(registry).collectTableMappings()) {
				tableNames.add(table.getName());
			}
			return tableNames;
		} finally {
			StandardServiceRegistryBuilder.destroy(registry);
		}
	}

	/**
	 * A SessionFactory on the dialect's database. Missing tables and columns are added (hbm2ddl
	 * update), and Bean Validation constraints are checked on every insert and update.
	 */
	public static SessionFactory buildSessionFactory(AdminDialect dialect) {
		return buildMetadata(new StandardServiceRegistryBuilder().applySettings(Map.of(
				"hibernate.dialect", dialect.getHibernateDialectClassName(),
				"hibernate.connection.driver_class", dialect.getJdbcDriverClassName(),
				"hibernate.connection.url", dialect.getUrl(),
				"hibernate.connection.username", dialect.getUsername(),
				"hibernate.connection.password", dialect.getPassword(),
				"hibernate.hbm2ddl.auto", "update",
				"javax.persistence.validation.mode", "callback")).build()).buildSessionFactory();
	}

	/** Writes the DbMetadata row if there is none. */
	public static void ensureDbMetadata(SessionFactory sessionFactory) {
		try (Session session = sessionFactory.openSession()) {
			Transaction tx = session.beginTransaction();
			if (session.createQuery("select count(*) from DbMetadata", Long.class).uniqueResult() == 0) {
				session.save(new DbMetadata());
			}
			tx.commit();
		}
	}
}
