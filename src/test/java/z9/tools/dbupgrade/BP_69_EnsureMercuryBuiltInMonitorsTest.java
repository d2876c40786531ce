/*
 * Fills a fresh database with four panels on three platforms and mixed accounts and partitions,
 * runs the upgrade task, and compares a sorted description of every sensor with the expected list.
 * It then runs the task again and compares again. The expected list shows tamper, power and
 * battery sensors at addresses 1000, 1001 and 1002 on the Mercury and HID Aero panels, none on the
 * ZKC5 panel, and German names for the panel whose language is "de". Existing sensors are kept,
 * and the second run adds nothing.
 */
package z9.tools.dbupgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;

import z9.db.LocalPostgres;
import z9.om.Account;
import z9.om.Partition;
import z9.om.dev.Dev;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevType;
import z9.om.dev.DevUse;
import z9.om.dev.types.Controller;
import z9.om.dev.types.ControllerConfig;
import z9.om.dev.types.Sensor;

class BP_69_EnsureMercuryBuiltInMonitorsTest {

	/**
	 * Saves a device and returns it. A child takes its parent's account and partition, so the
	 * sensors set up here match their panel and show no "!".
	 */
	private static <D extends Dev> D dev(Session s, D dev, String name, DevType type, DevPlatform platform, Dev parent, Integer address, DevUse use) {
		dev.setName(name);
		dev.setDevType(type);
		dev.setDevPlatform(platform);
		dev.setPhysicalParent(parent);
		dev.setAddress(address);
		dev.setDevUse(use);
		if (parent != null) {
			dev.setAccount(parent.getAccount());
			dev.setPartition(parent.getPartition());
		}
		s.save(dev);
		return dev;
	}

	/**
	 * A top-level IO controller with its own account and partition and no parent, address or use.
	 */
	private static Controller panel(Session s, String name, DevPlatform platform, Account account, Partition partition) {
		Controller panel = new Controller();
		panel.setAccount(account);
		panel.setPartition(partition);
		return dev(s, panel, name, DevType.IO_CONTROLLER, platform, null, null, null);
	}

	/** Each sensor as "panel: name @address", with "!" when it is not on its panel's account, partition and platform. */
	private static List<String> sensors(SessionFactory sf) {
		try (Session s = sf.openSession()) {
			return s.createQuery("from Sensor", Sensor.class).list().stream().map(d -> {
				Dev p = d.getPhysicalParent();
				// Accounts and partitions are compared by id, so a sensor counts as matching only
				// when it points at the same rows as its panel.
				boolean same = d.getAccount().getId().equals(p.getAccount().getId()) && d.getPartition().getId().equals(p.getPartition().getId())
						&& d.getDevPlatform() == p.getDevPlatform();
				return p.getName() + ": " + d.getName() + " @" + d.getAddress() + (same ? "" : "!");
			}).sorted().collect(Collectors.toList());
		}
	}

	/**
	 * Each run uses its own session and committed transaction, so the second run sees what the
	 * first one saved.
	 */
	private static void runTask(SessionFactory sf) {
		try (Session s = sf.openSession()) {
			s.beginTransaction();
			BP_69_EnsureMercuryBuiltInMonitors.INSTANCE.execute(s);
			s.getTransaction().commit();
		}
	}

	@Test
	void createsTheMissingMonitorsOnce() throws Exception {
		try (SessionFactory sf = LocalPostgres.freshSessionFactory("z9test_bp69")) {
			try (Session s = sf.openSession()) {
				s.beginTransaction();
				Account a1 = new Account(), a2 = new Account();
				Partition p1 = new Partition(), p2 = new Partition();
				List.of(a1, a2, p1, p2).forEach(s::save);
				Controller m1 = panel(s, "M1", DevPlatform.MERCURY, a1, p1);
				m1.setControllerConfig(new ControllerConfig());
				// This gives M1 the German names Batterie and Stromversorgung, while its existing
				// "M1 Tamper" at 1000 keeps its name and is not duplicated.
				m1.getControllerConfig().setLanguage("de");
				dev(s, new Sensor(), "M1 Tamper", DevType.SENSOR, DevPlatform.MERCURY, m1, 1000, DevUse.SENSOR_TAMPER);
				Controller m2 = panel(s, "M2", DevPlatform.MERCURY, a2, p2);
				// Although this sensor's use is SENSOR_POWER, the expected list still has a new
				// "M2 Power @1001", so a power sensor at another address does not count as the
				// built-in one.
				dev(s, new Sensor(), "M2 Input 3", DevType.SENSOR, DevPlatform.MERCURY, m2, 3, DevUse.SENSOR_POWER);
				// Account a2 with partition p1 checks that created sensors take each panel's own
				// pair; no entry in the expected list carries "!".
				panel(s, "AERO", DevPlatform.HID_AERO, a2, p1);
				panel(s, "ZKC5", DevPlatform.Z9_ZKC5, a1, p1);
				s.getTransaction().commit();
			}

			runTask(sf);
			List<String> expected = List.of(
					"AERO: AERO Battery @1002", "AERO: AERO Power @1001", "AERO: AERO Tamper @1000",
					"M1: M1 Batterie @1002", "M1: M1 Stromversorgung @1001", "M1: M1 Tamper @1000",
					"M2: M2 Battery @1002", "M2: M2 Input 3 @3", "M2: M2 Power @1001", "M2: M2 Tamper @1000");
			assertEquals(expected, sensors(sf));

			// The second run must leave exactly the same list, so the task is idempotent.
			runTask(sf);
			assertEquals(expected, sensors(sf));
		}
	}
}
