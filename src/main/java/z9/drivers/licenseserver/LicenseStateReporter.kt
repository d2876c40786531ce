package z9.drivers.licenseserver

import java.io.File
import java.io.FileInputStream
import java.security.PublicKey
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

import org.apache.logging.log4j.Logger
import org.json.JSONArray
import org.json.JSONObject

import z9.config.LicenseServerDriverConfig
import z9.license.LicenseFacade
import z9.license.LicenseFileState
import z9.presentation.SoftwareVersion
import z9.util.UnobfuscatedLoggerFactory

/**
 * Reports which license files the system accepted and which it rejected, once
 * shortly after start-up. On send failure it backs off: retries at 5, 15, then
 * 60 minutes apart, for at most 48 attempts; after that it gives up until the
 * next service restart.
 *
 * The state it reports is not cached: each attempt builds the report fresh from
 * [LicenseFacade.getLicenseFileStates], so a retry always carries the current
 * accepted/rejected set.
 */
private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    LicenseStateReporter::class.java, "z9.drivers.licenseserver", "LicenseStateReporter")

/**
 * @param executor used for both the initial delay and the retry backoff.
 */
class LicenseStateReporter(
        private val client: LicenseServerClient,
        private val identitySigner: LicenseServerIdentitySigner,
        private val nodeUuid: String,
        private val executor: ScheduledExecutorService) {

    private val attempts = AtomicInteger()

    private fun start() {
        // The first attempt is delayed by FIRST_DELAY_SECONDS. Later attempts come only from
        // attempt().
        executor.schedule({ attempt() }, FIRST_DELAY_SECONDS, TimeUnit.SECONDS)
    }

    /** Builds the current report and sends it, throwing if it is not delivered. */
    internal fun deliverNow() {
        // Read on every attempt, so a retry reports the current state rather than the state at
        // start-up.
        val fileStates = LicenseFacade.getLicenseFileStates()
        val payload = buildReportJson(
                fileStates, nodeUuid, identitySigner.getPublicKeyPem(), LicenseServerReportBuilder.newRequestId())
        // A send failure throws here, so the success log below runs only after delivery.
        client.submitLicenseState(payload)
        
        val rejected = fileStates.filter { it.state == LicenseFileState.State.REJECTED }
        logger.info("$NAME: license state delivered (${fileStates.size} file(s)" +
                (if (rejected.isEmpty())
                        "" else ", rejected: ${rejected.joinToString { "${it.filename} ${it.reason}" }}") +
                ")")
    }

    /** Runs one delivery attempt, scheduling the next on failure per the backoff. */
    private fun attempt() {
        // Incremented before delivery, so n is the number of the attempt now running. The counter
        // is never reset.
        val n = attempts.incrementAndGet()
        try {
            deliverNow()
        } catch (e: Exception) {
            // n+1 is the attempt being scheduled. After attempt 48 fails, 49 exceeds MAX_ATTEMPTS
            // and the chain stops. The 47 gaps total 5+15+45×60 = 2720 minutes.
            val nextDelay = retryDelayMinutes(n + 1)
            if (nextDelay == null) {
                logger.warn("$NAME: license state not delivered after $n attempts; giving up " +
                        "until the next restart: $e")
                return
            }
            logger.warn("$NAME: license state not delivered (attempt $n), retrying in " +
                    "$nextDelay minutes: $e")
            
            // A new attempt is scheduled only on failure, so only one attempt is ever pending and
            // a success ends the chain.
            executor.schedule({ attempt() }, nextDelay, TimeUnit.MINUTES)
        }
    }

    companion object {
        const val SCHEMA_VERSION = 1
        const val REQUEST_TYPE = "licenseState"

        /** Delay before the first report attempt. */
        private const val FIRST_DELAY_SECONDS = 30L
        /** Gaps between successive retry attempts. */
        private val RETRY_DELAYS_MINUTES = longArrayOf(5, 15, 60)
        private const val MAX_ATTEMPTS = 48

        private const val NAME = "License State Reporter"
        private const val NIL_NODE_UUID = "00000000-0000-0000-0000-000000000000"

        /**
         * Starts a reporter only when the system has a non-blank, non-nil node
         * uuid and so is identified in the report; otherwise the state is not sent.
         *
         * @return the started reporter, or null when no report will be sent.
         */
        @JvmStatic
        fun startIfIdentified(
                client: LicenseServerClient,
                identitySigner: LicenseServerIdentitySigner,
                nodeUuid: String?,
                executor: ScheduledExecutorService): LicenseStateReporter? {
            // The all-zero uuid counts as unidentified, the same as null or blank.
            if (nodeUuid.isNullOrBlank() || nodeUuid == NIL_NODE_UUID) {
                logger.info("$NAME: this system has no node uuid of its own; license state not reported")
                return null
            }
            val reporter = LicenseStateReporter(client, identitySigner, nodeUuid, executor)
            reporter.start()
            return reporter
        }

        /**
         * The license server certificate's public key, read from the configured
         * certificate path if one is set, else from the bundled classpath certificate.
         */
        @JvmStatic
        fun loadServerPublicKey(config: LicenseServerDriverConfig): PublicKey {
            val certPath = config.serverCertPath
            return if (!certPath.isNullOrBlank())
                    // use closes the file stream even if reading the key throws.
                    FileInputStream(File(certPath)).use { LicenseServerCrypto.readCertificatePublicKey(it) }
                else LicenseStateReporter::class.java
                        .getResourceAsStream("/z9/drivers/licenseserver/cert.crt")?.use {
                    LicenseServerCrypto.readCertificatePublicKey(it) }
                        ?: throw IllegalStateException("missing classpath resource /z9/drivers/licenseserver/cert.crt")
        }

        /**
         * Builds the JSON payload for a licenseState report: this system's
         * identity and one entry per loaded file's accepted/rejected state.
         */
        @JvmStatic
        fun buildReportJson(
                fileStates: List<LicenseFileState>,
                nodeUuid: String?,
                identityPublicKeyPem: String?,
                requestId: Long): JSONObject {
            // A new formatter is built per call, and its zone is set to UTC so the literal 'Z'
            // suffix is accurate. The timestamp has whole-second precision.
            val instance = JSONObject()
                    .put("schemaVersion", SCHEMA_VERSION)
                    .put("timestamp", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                            .apply { timeZone = TimeZone.getTimeZone("UTC") }
                            .format(Date()))
            // The key is omitted rather than sent when there is no uuid.
            if (nodeUuid != null) instance.put("nodeUuid", nodeUuid)
            instance.put("brand", SoftwareVersion.BRAND)
                    .put("product", SoftwareVersion.PRODUCT)
                    .put("version", SoftwareVersion.VERSION)
            if (identityPublicKeyPem != null) instance.put("identityPublicKey", identityPublicKeyPem)

            val licenses = JSONArray()
            for (fileState in fileStates) {
                val entry = JSONObject()
                        .put("role", fileState.role.name)
                        .put("sha256", fileState.sha256)
                        .put("state", fileState.state.name)
                // Only entries with a reason carry a "reason" key.
                fileState.reason?.let { entry.put("reason", it.name) }
                licenses.put(entry)
            }
            instance.put("licenses", licenses)

            // The envelope wraps the instance with the request id and type.
            return JSONObject()
                    .put("requestId", requestId)
                    .put("requestType", REQUEST_TYPE)
                    .put("instance", instance)
        }

        /**
         * The delay, in minutes, before delivery attempt [nextAttempt], or null
         * after [MAX_ATTEMPTS] — once the retries are exhausted, give up until
         * the next restart. Beyond the explicit 5/15/60, attempts hourly.
         */
        @JvmStatic
        fun retryDelayMinutes(nextAttempt: Int): Long? {
            if (nextAttempt > MAX_ATTEMPTS) return null
            // Attempt 1 is the initial one, so attempt 2 takes the first gap: 2→5, 3→15, 4→60,
            // 5..48→60 minutes, 49→null. Indices outside the array fall back to the last gap.
            return if (nextAttempt - 2 in RETRY_DELAYS_MINUTES.indices)
                RETRY_DELAYS_MINUTES[nextAttempt - 2] else RETRY_DELAYS_MINUTES.last()
        }
    }
}
