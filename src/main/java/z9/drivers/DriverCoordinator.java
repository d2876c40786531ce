package z9.drivers;

import z9.drivers.redis.DistributedCache;

/**
 * What the drivers of this node share with the other nodes of the cluster.
 */
public class DriverCoordinator {

	private final DistributedCache distributedCache;

	public DriverCoordinator(DistributedCache distributedCache) {
		this.distributedCache = distributedCache;
	}

	public DistributedCache getDistributedCache() {
		return distributedCache;
	}
}
