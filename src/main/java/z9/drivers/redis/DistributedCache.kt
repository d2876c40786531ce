package z9.drivers.redis

import redis.clients.jedis.JedisPool

/**
 * Values shared between nodes, kept in Redis and serialized through [RedisSerializer]. A lease key
 * holds its owner's name as plain text.
 */
class DistributedCache(host: String, port: Int) {
    private val pool = JedisPool(host, port)

    /** Null when the key is absent; throws InvalidClassException when the stored class no longer matches. */
    fun get(key: String): Any? =
        pool.resource.use { jedis -> jedis.get(key.toByteArray())?.let { RedisSerializer.deserialize(it) } }

    fun set(key: String, value: Any, ttlSeconds: Int) {
        pool.resource.use { it.setex(key.toByteArray(), ttlSeconds.toLong(), RedisSerializer.serialize(value)) }
    }

    fun remove(key: String) {
        pool.resource.use { it.del(key) }
    }

    /** Takes the key if absent, or renews it if [owner] holds it; true when [owner] holds it afterwards. */
    fun tryLease(key: String, owner: String, ttlSeconds: Int): Boolean =
        pool.resource.use { it.eval(TRY_LEASE, listOf(key), listOf(owner, ttlSeconds.toString())) } == 1L

    /** Deletes the key only while [owner] holds it. */
    fun releaseLease(key: String, owner: String) {
        pool.resource.use { it.eval(RELEASE_LEASE, listOf(key), listOf(owner)) }
    }

    fun close() = pool.close()

    private companion object {
        // Each script runs atomically in Redis, so no other client can come between the GET and the write.
        const val TRY_LEASE = """local v = redis.call('GET', KEYS[1])
if v == false or v == ARGV[1] then redis.call('SET', KEYS[1], ARGV[1], 'EX', ARGV[2]) return 1 end
return 0"""
        const val RELEASE_LEASE = """if redis.call('GET', KEYS[1]) == ARGV[1] then return redis.call('DEL', KEYS[1]) end
return 0"""
    }
}
