/*
 * Checks against a real Redis that DistributedCache releases a lease only for its owner. The
 * top-level host and port values are also imported by other tests.
 */
package z9.drivers.redis

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Redis under test: REDIS_HOST / REDIS_PORT as system properties or environment, else localhost:6379. */
internal val redisHost = System.getProperty("REDIS_HOST") ?: System.getenv("REDIS_HOST") ?: "localhost"
internal val redisPort = (System.getProperty("REDIS_PORT") ?: System.getenv("REDIS_PORT") ?: "6379").toInt()

class DistributedCacheTest {
    @Test
    fun onlyTheOwnerReleasesALease() {
        val cache = DistributedCache(redisHost, redisPort)
        val key = "test:DistributedCacheTest:lease"
        // Clears any lease an earlier run left on this fixed key before the first tryLease.
        cache.remove(key)
        try {
            assertTrue(cache.tryLease(key, "a", 30))
            cache.releaseLease(key, "b")
            // Had b's release removed a's lease, b could take it now.
            assertFalse(cache.tryLease(key, "b", 30))
        } finally {
            cache.remove(key)
            cache.close()
        }
    }
}
