/*
 * Runs two DriverSingletonManager instances on one real Redis key and checks that only one is
 * active at a time, and that the other takes over soon after the holder stops. Redis is found
 * through REDIS_HOST and REDIS_PORT, else localhost:6379.
 */
package z9.drivers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import z9.drivers.redis.DistributedCache;

class DriverSingletonManagerTest {

	private static String setting(String name, String def) {
		// A system property wins over an environment variable of the same name, and the default
		// applies only when both are absent.
		String value = System.getProperty(name, System.getenv(name));
		return value != null ? value : def;
	}

	@Test
	void onlyOneManagerOfAKeyIsActiveAndTheOtherTakesOverAfterStop() throws Exception {
		DistributedCache cache = new DistributedCache(setting("REDIS_HOST", "localhost"), Integer.parseInt(setting("REDIS_PORT", "6379")));
		// A random suffix gives each run its own key, so a lease left by an earlier run cannot
		// keep A from winning.
		String key = "test:DriverSingletonManagerTest:" + UUID.randomUUID();
		DriverSingletonManager a = new DriverSingletonManager("A", cache, key, 30, 1);
		DriverSingletonManager b = new DriverSingletonManager("B", cache, key, 30, 1);
		try {
			// A starts first and is asserted active straight away, so start must settle the lease
			// before it returns.
			a.start();
			b.start();
			assertTrue(a.isActive());
			assertFalse(b.isActive());
			// Renewals keep the lease with its holder.
			Thread.sleep(2500);
			assertTrue(a.isActive());
			assertFalse(b.isActive());

			a.stop();
			assertFalse(a.isActive());
			// Well before the 30 s timeout: the lease was released, not left to expire.
			for (int i = 0; i < 30 && !b.isActive(); i++) {
				// At most 30 sleeps of 100 ms, so B has about 3 s to take over.
				Thread.sleep(100);
			}
			assertTrue(b.isActive());
		} finally {
			// A was already stopped above, so stop must tolerate a second call.
			a.stop();
			b.stop();
			cache.close();
		}
	}
}
