package z9.drivers;

import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.drivers.redis.DistributedCache;
import z9.util.Threads;

/**
 * Keeps a driver active on one node of the cluster at a time: the active node holds a lease under
 * one key of the distributed cache, renews it on its own thread, and releases it on stop. Another
 * node takes the lease once it is released or has timed out.
 */
public class DriverSingletonManager {

	private static final Logger logger = LogManager.getLogger(DriverSingletonManager.class);

	private final String name;
	private final DistributedCache cache;
	private final String key;
	private final int timeoutSeconds;
	private final int renewSeconds;
	// Tells this manager's lease from another node's.
	private final String owner = UUID.randomUUID().toString();
	private volatile boolean active;
	private ScheduledExecutorService executor;

	public DriverSingletonManager(String name, DistributedCache cache, String key, int timeoutSeconds, int renewSeconds) {
		this.name = name;
		this.cache = cache;
		this.key = key;
		this.timeoutSeconds = timeoutSeconds;
		this.renewSeconds = renewSeconds;
	}

	/** Tries for the lease at once, then every renewSeconds. */
	public synchronized void start() {
		renew();
		executor = Threads.newScheduledExecutorService(r -> {
			Thread t = new Thread(r, "<" + name + "> lease");
			t.setDaemon(true);
			return t;
		}, 1);
		executor.scheduleWithFixedDelay(this::renew, renewSeconds, renewSeconds, TimeUnit.SECONDS);
	}

	public boolean isActive() {
		return active;
	}

	private void renew() {
		boolean held;
		try {
			held = cache.tryLease(key, owner, timeoutSeconds);
		} catch (Exception e) {
			// Without the cache this node can't tell whether it still holds the lease.
			logger.warn(name + ": lease " + key + " not renewed: " + e);
			held = false;
		}
		if (held != active) {
			logger.info(name + (held ? ": active on this node" : ": standing by, another node holds " + key));
		}
		active = held;
	}

	public synchronized void stop() throws InterruptedException {
		if (executor != null) {
			executor.shutdownNow();
			// A renewal still running would take the lease again after the release.
			executor.awaitTermination(timeoutSeconds, TimeUnit.SECONDS);
		}
		active = false;
		cache.releaseLease(key, owner);
	}
}
