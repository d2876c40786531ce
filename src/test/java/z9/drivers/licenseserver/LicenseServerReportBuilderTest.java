/*
 * Creates a fresh local Postgres database and stores known numbers of controllers, sensors,
 * credential holders and credentials. It then checks that LicenseServerReportBuilder's usage
 * report carries those counts along with the request fields passed in. The database is dropped
 * afterwards.
 */
package z9.drivers.licenseserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import z9.db.LocalPostgres;
import z9.om.cred.Cred;
import z9.om.credholder.CredHolder;
import z9.om.dev.types.Controller;
import z9.om.dev.types.Sensor;

class LicenseServerReportBuilderTest {

	@Test
	void usageReportCountsTheBillableRows() throws Exception {
		String database = "z9test_usagereport";
		SessionFactory sf = LocalPostgres.freshSessionFactory(database);
		try (Session session = sf.openSession()) {
			session.beginTransaction();
			session.save(new Controller());
			session.save(new Sensor());
			session.save(new Sensor());
			CredHolder holder = new CredHolder();
			session.save(holder);
			for (int i = 0; i < 3; i++) {
				Cred cred = new Cred();
				// All three credentials share the one holder, so the report must count 3 creds but
				// only 1 credHolder.
				cred.setCredHolder(holder);
				session.save(cred);
			}
			session.getTransaction().commit();

			JSONObject report = LicenseServerReportBuilder.buildReportJson(session, "uuid-1", "7", null, null, 42L);
			assertEquals(42L, report.getLong("requestId"));
			assertEquals("usageReport", report.getString("requestType"));
			JSONObject instance = report.getJSONObject("instance");
			assertEquals("uuid-1", instance.getString("nodeUuid"));
			assertEquals("7", instance.getString("nodeId"));
			// Passing nulls leaves productKey out of the instance entirely.
			assertEquals(false, instance.has("productKey"));
			assertEquals(1, instance.getInt("controllers"));
			assertEquals(2, instance.getInt("sensors"));
			assertEquals(3, instance.getInt("creds"));
			assertEquals(1, instance.getInt("credHolders"));
		} finally {
			// The factory is closed before the drop, because Postgres will not drop a database
			// that still has open connections.
			sf.close();
			LocalPostgres.dialect(LocalPostgres.PORT, database).dropDatabase();
		}
	}
}
