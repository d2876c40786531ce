@file:JvmName("Z9ApiSessionBackingStoreImpl_DistributedCacheKt")

package z9.webapp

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
