/*
 * Exercises the Redis-backed API session store against the Redis at redisHost and redisPort. The
 * tests cover extension on use, the cap at the hard expiry, data updates, and a stored session
 * whose class version differs. Each test gets a new store with a 600000 ms expiration interval and
 * a freshly generated token. After each test the token is removed and the cache is closed.
 */
package z9.webapp

import org.apache.logging.log4j.LogManager
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import redis.clients.jedis.Jedis
import z9.drivers.redis.DistributedCache
import z9.drivers.redis.RedisSerializer
import z9.drivers.redis.redisHost
import z9.drivers.redis.redisPort

/** A session of the test data type expiring at [expires] (hard at [hardExpires]). */
internal fun session(token: Long, expires: Long, hardExpires: Long = -1, data: String = "d") =
    Z9ApiSession("test", null, "user", null, null, null, null, token, 1, "tok…$token", 0, expires, hardExpires, data)

class Z9ApiSessionBackingStoreImpl_DistributedCacheTest {
    private val cache = DistributedCache(redisHost, redisPort)
    private val store = Z9ApiSessionBackingStoreImpl_DistributedCache<String>(cache, LogManager.getLogger("test"))
        .apply { apiSessionExpirationInterval = 600_000 }
    private val token = store.generateToken()

    @AfterEach
    fun cleanUp() {
        store.remove(token)
        cache.close()
    }

    @Test
    fun getAndUpdateExtendsTheSession() {
        val now = System.currentTimeMillis()
        store.put(token, session(token, now + 1_000))
        // Passing now as the time of use sets lastUseMillis to now and expires to now + 600000.
        // The next check reads the session back to show that this was written to the store.
        val updated = store.getAndUpdate(token, now, false, false)!!
        assertEquals(now, updated.lastUseMillis)
        assertEquals(now + 600_000, updated.expires)
        assertEquals(now + 600_000, store.get(token)!!.expires)
        // Changing only the data leaves lastUseMillis at the value set by getAndUpdate.
        store.updateData(token, "new")
        assertEquals("new", store.get(token)!!.data)
        assertEquals(now, store.get(token)!!.lastUseMillis)
    }

    @Test
    fun getAndUpdateStopsAtTheHardExpiry() {
        val now = System.currentTimeMillis()
        store.put(token, session(token, now + 1_000, now + 2_000))
        // Extension would give now + 600000, but the hard expiry now + 2000 is earlier, so expires
        // is capped there.
        assertEquals(now + 2_000, store.getAndUpdate(token, now, false, false)!!.expires)
    }

    @Test
    fun updateDataOnAGoneTokenStoresNothing() {
        store.updateData(token, "new")
        assertNull(store.get(token))
    }

    @Test
    fun aSessionOfAnIncompatibleClassVersionIsNotFound() {
        // Expiry -1 with no hard expiry, since only deserialization is under test.
        val bytes = RedisSerializer.serialize(session(token, -1))
        // The class descriptor's serialVersionUID follows the class name in the stream.
        val name = Z9ApiSession::class.java.name.toByteArray()
        val uid = (0..bytes.size - name.size).first { bytes.copyOfRange(it, it + name.size).contentEquals(name) } + name.size
        // Changing one byte of the serialVersionUID makes Java deserialization reject the class
        // descriptor. The store must then report the key as absent instead of failing, and the key
        // is written directly under the store's "wa:apiSession:" prefix with a 60 second lifetime.
        bytes[uid]++
        Jedis(redisHost, redisPort).use { it.setex("wa:apiSession:$token".toByteArray(), 60, bytes) }
        assertNull(store.get(token))
    }
}
