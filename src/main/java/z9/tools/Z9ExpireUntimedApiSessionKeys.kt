package z9.tools

import org.apache.commons.cli.GnuParser
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options

import redis.clients.jedis.Jedis
import redis.clients.jedis.params.ScanParams

import z9.drivers.redis.RedisSerializer
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.webapp.Z9ApiSession
import z9.webapp.ttlSeconds

// Finds ApiSession keys in Redis that have no TTL and, in apply mode, gives each one an expiry
// taken from the stored session, or the fallback TTL when the value is not a readable session.
@NoObfuscate(reason = NoObfuscateReason.ENTRYPOINT)
object Z9ExpireUntimedApiSessionKeys {

    enum class Mode { COUNT, DRY_RUN, APPLY }

    private const val APP_NAME = "Z9ExpireUntimedApiSessionKeys"
    const val KEY_PATTERN = "wa:apiSession:*"
    private const val DEFAULT_FALLBACK_TTL_SECONDS = 660

    data class Counts(
        var scanned: Long = 0,
        var timed: Long = 0,
        var untimed: Long = 0,        // TTL == -1
        var unreadable: Long = 0,     // value not a readable Z9ApiSession
        var endedSessions: Long = 0,  // untimed with a readable session whose computed TTL is at most 1 s
        var liveSessions: Long = 0,   // untimed with a readable session whose computed TTL is above 1 s
        var expired: Long = 0,        // EXPIREs applied (apply mode)
    )

    @JvmStatic
    fun main(args: Array<String>) {
        val options = Options()
        options.addOption("redis_host", true, "Redis host (the cache's primary endpoint)")
        options.addOption("redis_port", true, "Redis port (default 6379)")
        options.addOption("mode", true, "count (default), dry-run, or apply")
        options.addOption(
            "fallbackTtlSeconds",
            true,
            "TTL for a key whose value is not a readable session (default $DEFAULT_FALLBACK_TTL_SECONDS)"
        )
        options.addOption("h", "help", false, "Help")
        val cmd = GnuParser().parse(options, args)
        /**
         * Without a host, prints help and exits without touching Redis.
         */
        if (cmd.hasOption("h") || !cmd.hasOption("redis_host")) {
            HelpFormatter().printHelp(APP_NAME, options)
            return
        }
        val mode = when (val m = cmd.getOptionValue("mode", "count")) {
            "count" -> Mode.COUNT
            "dry-run" -> Mode.DRY_RUN
            "apply" -> Mode.APPLY
            else -> throw IllegalArgumentException("Unknown mode: $m")
        }
        /**
         * A non-numeric value throws here, before any connection is opened.
         */
        val fallbackTtlSeconds = cmd.getOptionValue("fallbackTtlSeconds", DEFAULT_FALLBACK_TTL_SECONDS.toString()).toInt()

        Jedis(cmd.getOptionValue("redis_host"), cmd.getOptionValue("redis_port", "6379").toInt()).use { jedis ->
            println("$APP_NAME: mode=$mode pattern=$KEY_PATTERN")
            // One timestamp for the whole run, so every session's TTL is measured from the same
            // instant.
            val counts = run(jedis, mode, System.currentTimeMillis(), fallbackTtlSeconds)
            println("scanned=${counts.scanned} timed=${counts.timed} untimed=${counts.untimed}")
            if (mode != Mode.COUNT) {
                println("untimed: liveSessions=${counts.liveSessions} endedSessions=${counts.endedSessions} (1 s TTL) unreadable=${counts.unreadable} ($fallbackTtlSeconds s TTL)")
            }
            if (mode == Mode.APPLY) {
                println("expired=${counts.expired}")
            }
        }
    }

    // Scan, classify each key, and (in apply mode) EXPIRE it.
    fun run(jedis: Jedis, mode: Mode, now: Long, fallbackTtlSeconds: Int, scanCount: Int = 1000): Counts {
        val counts = Counts()
        val scanParams = ScanParams().match(KEY_PATTERN).count(scanCount)
        var cursor = ScanParams.SCAN_POINTER_START
        do {
            val scan = jedis.scan(cursor, scanParams)
            // SCAN is done when the cursor comes back to the start value. Pages may be empty, and
            // a key may be listed more than once, so counts can run high.
            cursor = scan.cursor
            for (key in scan.result) {
                counts.scanned++
                if (jedis.ttl(key) != -1L) {
                    // Also counts TTL -2, which Redis returns when a key was deleted after SCAN
                    // listed it.
                    counts.timed++
                    continue
                }
                counts.untimed++
                if (mode == Mode.COUNT) continue
                // The value is read as raw bytes because it holds serialized data, not UTF-8 text.
                val ttl = ttlFor(jedis.get(key.toByteArray(Charsets.UTF_8)), now, fallbackTtlSeconds, counts)
                // EXPIRE returns 0 when the key vanished after GET, so only expiries that took
                // effect are counted.
                if (mode == Mode.APPLY && jedis.expire(key, ttl.toLong()) == 1L) {
                    counts.expired++
                }
            }
        } while (cursor != ScanParams.SCAN_POINTER_START)
        return counts
    }

    // The session's own deadline, or the fallback when the value isn't a readable session.
    private fun ttlFor(value: ByteArray?, now: Long, fallbackTtlSeconds: Int, counts: Counts): Int {
        // A deserialization failure or a value of another type becomes null, so one bad key counts
        // as unreadable instead of stopping the scan.
        val session = try {
            value?.let { RedisSerializer.deserialize(it) } as? Z9ApiSession<*>
        } catch (e: Exception) {
            null
        }
        return if (session == null) {
            counts.unreadable++
            fallbackTtlSeconds
        } else {
            val ttl = ttlSeconds(session, now)
            if (ttl <= 1) counts.endedSessions++ else counts.liveSessions++
            ttl
        }
    }
}
