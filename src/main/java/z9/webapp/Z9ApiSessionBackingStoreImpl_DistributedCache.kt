@file:JvmName("Z9ApiSessionBackingStoreImpl_DistributedCacheKt")

package z9.webapp

import java.io.InvalidClassException
import java.security.SecureRandom
import org.apache.logging.log4j.Logger
import z9.drivers.redis.DistributedCache

/** Key prefix for API sessions in the distributed cache. */
internal const val KEY_PREFIX = "wa:apiSession:"

/**
 * Seconds until the earliest set expiry (expires / hardExpires) plus one minute, rounded up
 * and at least 1; [NEVER_EXPIRES_TTL_SECONDS] when neither is set.
 */
fun ttlSeconds(apiSession: Z9ApiSession<*>, now: Long): Int {
    // Example: expires is now+120000 and hardExpires is -1, so the result is 180000 ms, or 180 s.
    val remainingMillis = listOf(apiSession.expires, apiSession.hardExpires)
        .filter { it != -1L }
        .minOrNull()?.let { it - now + 60_000L } ?: return NEVER_EXPIRES_TTL_SECONDS
    // Rounds up. A past expiry still gives a TTL of 1.
    return ((remainingMillis + 999) / 1_000).coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
}

/** TTL (1 week) for sessions with neither expires nor hardExpires set. */
const val NEVER_EXPIRES_TTL_SECONDS = 604_800

class Z9ApiSessionBackingStoreImpl_DistributedCache<T_SESSION_DATA : Any>(
    private val distributedCache: DistributedCache,
    private val logger: Logger
) : Z9ApiSessionBackingStore<T_SESSION_DATA> {

    /**
     * Reads always give Int.MAX_VALUE and writes only log, so no session limit is enforced here.
     */
    override var maxApiSessions: Int
        get() = Int.MAX_VALUE
        set(maxApiSessions) {
            logger.warn("setMaxApiSessions not supported for DistributedCache - ignoring attempt to set to $maxApiSessions")
        }
    /**
     * Milliseconds, added to now in getAndUpdate, so it must be set before sessions are extended.
     */
    override var apiSessionExpirationInterval: Long = -1

    override val apiSessions: List<Z9ApiSession<T_SESSION_DATA>>
        get() {
            logger.warn("getApiSessions not supported for DistributedCache - returning empty list")
            // A new empty list is returned on each read.
            return mutableListOf()
        }

    override fun remove(token: Long) { distributedCache.remove(KEY_PREFIX + token) }

    override fun get(apiSessionToken: Long): Z9ApiSession<T_SESSION_DATA>? {
        return try {
            @Suppress("UNCHECKED_CAST")
            distributedCache.get(KEY_PREFIX + apiSessionToken) as Z9ApiSession<T_SESSION_DATA>?
        } catch (e: InvalidClassException) {
            // A session stored with an incompatible class version is treated as "not found", so the
            // client gets the standard session-not-found failure instead of a deserialization error.
            if (logger.isWarnEnabled) {
                logger.warn("get: InvalidClassException deserializing API session - treating as session not found: $e")
            }
            null
        }
    }

    override fun getAndUpdate(
        apiSessionToken: Long,
        now: Long,
        doNotUpdateSessionLastUse: Boolean,
        doNotUpdateExpires: Boolean
    ): Z9ApiSession<T_SESSION_DATA>? {
        // Null covers both a missing token and a session stored with an incompatible class.
        val apiSession = get(apiSessionToken) ?: return null
        var updated = false

        if (!doNotUpdateSessionLastUse) {
            apiSession.lastUseMillis = now
            updated = true
        }
        // Only a set expiry that has not passed is extended. With now 1000, interval 500 and
        // hardExpires 1200, expires becomes 1200.
        if (!doNotUpdateExpires && apiSession.expires != -1L && now <= apiSession.expires) {
            // the expiration gets set every time the token is accessed
            apiSession.expires = now + apiSessionExpirationInterval
            if (apiSession.hardExpires != -1L && apiSession.expires > apiSession.hardExpires) {
                // never extend past the hard expiry
                apiSession.expires = apiSession.hardExpires
            }
            updated = true
        }
        // Written back only after a change; put also recomputes the cache TTL.
        if (updated) { put(apiSessionToken, apiSession) }

        return apiSession
    }

    /**
     * Clearing the sign bit keeps tokens in 0..Long.MAX_VALUE.
     */
    override fun generateToken(): Long = secureRandom.nextLong() and Long.MAX_VALUE

    /**
     * Handles fall in 0..Int.MAX_VALUE-1.
     */
    override fun generateTokenHandle(): Long = secureRandom.nextInt(Int.MAX_VALUE).toLong()

    override fun put(token: Long, apiSession: Z9ApiSession<T_SESSION_DATA>) {
        distributedCache.set(KEY_PREFIX + token, apiSession, ttlSeconds(apiSession, System.currentTimeMillis()))
    }

    override fun updateData(token: Long, data: T_SESSION_DATA) {
        val oldApiSession = get(token)
        if (oldApiSession == null) { logger.warn("updateData: token does not exist in distributedCache"); return }
        // All fields, the last use too, are copied from the old session, and only data is replaced.
        val newApiSession = Z9ApiSession(
            oldApiSession.apiClientType, oldApiSession.clientId,
            oldApiSession.user,
            oldApiSession.evtCredRef, oldApiSession.evtCredHolderRef,
            oldApiSession.evtAccountRef, oldApiSession.evtPartitionRef,
            oldApiSession.token, oldApiSession.tokenHandle, oldApiSession.loggableToken,
            oldApiSession.authenticationTime, oldApiSession.expires, oldApiSession.hardExpires,
            data
        )
        newApiSession.lastUseMillis = oldApiSession.lastUseMillis
        put(token, newApiSession)
    }

    private val secureRandom = SecureRandom()
}
