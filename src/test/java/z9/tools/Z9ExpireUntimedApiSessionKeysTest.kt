/*
 * Plants API session keys in a real Redis, some through the distributed-cache session store and
 * some written raw with no TTL. It then runs Z9ExpireUntimedApiSessionKeys in COUNT, DRY_RUN and
 * APPLY modes against them. The test checks the counts each mode reports and the TTLs APPLY
 * leaves, and that a key outside the session pattern stays untouched.
 */
package z9.tools

import org.apache.logging.log4j.LogManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import redis.clients.jedis.Jedis
import z9.drivers.redis.DistributedCache
import z9.drivers.redis.RedisSerializer
import z9.drivers.redis.redisHost
import z9.drivers.redis.redisPort
import z9.tools.Z9ExpireUntimedApiSessionKeys.Mode
import z9.webapp.Z9ApiSessionBackingStoreImpl_DistributedCache
import z9.webapp.session

class Z9ExpireUntimedApiSessionKeysTest {
    /** Clears every wa:apiSession:* key of the Redis under test, so that the counts are exact. */
    @Test
    fun givesUntimedSessionKeysATtl() {
        val cache = DistributedCache(redisHost, redisPort)
        Jedis(redisHost, redisPort).use { jedis ->
            jedis.keys(Z9ExpireUntimedApiSessionKeys.KEY_PATTERN).forEach { jedis.del(it) }
            val now = System.currentTimeMillis()
            // Key 1 goes through the store and is the one counted as timed; keys 2 to 4 are set
            // raw with no TTL.
            Z9ApiSessionBackingStoreImpl_DistributedCache<String>(cache, LogManager.getLogger("test"))
                .put(1, session(1, now + 120_000))
            jedis.set("wa:apiSession:2".toByteArray(), RedisSerializer.serialize(session(2, now + 120_000)))
            jedis.set("wa:apiSession:3".toByteArray(), RedisSerializer.serialize(session(3, now - 60_000)))
            jedis.set("wa:apiSession:4", "not a session")
            jedis.set("test:Z9ExpireUntimedApiSessionKeysTest", "unrelated")
            try {
                // now and the fallback of 660 s are passed in, so the expected TTLs follow from
                // the session end times set above.
                val count = Z9ExpireUntimedApiSessionKeys.run(jedis, Mode.COUNT, now, 660)
                assertEquals(listOf(4L, 1L, 3L), listOf(count.scanned, count.timed, count.untimed))
                val dryRun = Z9ExpireUntimedApiSessionKeys.run(jedis, Mode.DRY_RUN, now, 660)
                // Key 2 ends in 120 s, key 3 ended 60 s ago, and key 4 is not a serialized
                // session. A dry run sets no TTL, as the -1 results confirm.
                assertEquals(listOf(1L, 1L, 1L, 0L), listOf(dryRun.liveSessions, dryRun.endedSessions, dryRun.unreadable, dryRun.expired))
                assertEquals(listOf(-1L, -1L, -1L), (2..4).map { jedis.ttl("wa:apiSession:$it") })
                assertEquals(3L, Z9ExpireUntimedApiSessionKeys.run(jedis, Mode.APPLY, now, 660).expired)
                // Key 2, ending 120 s after now, gets 180 s, which is 60 s past its end, with 179
                // allowed for the time elapsed.
                assertTrue(jedis.ttl("wa:apiSession:2") in 179L..180L)
                val endedMillis = jedis.pttl("wa:apiSession:3")
                // -2 means the ended session's key is already gone; otherwise at most a second may
                // remain.
                assertTrue(endedMillis == -2L || endedMillis in 0L..1_000L)
                // The unreadable key falls back to the 660 s passed to run.
                assertTrue(jedis.ttl("wa:apiSession:4") in 659L..660L)
                // The key outside the pattern keeps no expiry.
                assertEquals(-1L, jedis.ttl("test:Z9ExpireUntimedApiSessionKeysTest"))
            } finally {
                jedis.del("wa:apiSession:1", "wa:apiSession:2", "wa:apiSession:3", "wa:apiSession:4", "test:Z9ExpireUntimedApiSessionKeysTest")
                cache.close()
            }
        }
    }
}
