package z9.drivers.licenseserver

import java.util.Date
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.apache.logging.log4j.Logger

import z9.config.LicenseServerDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.DriverSingletonManager
import z9.drivers.TrackingThreadFactory
import z9.license.LicenseFacade
import z9.obfuscation.Obfuscate
import z9.om.dev.DevPlatform
import z9.platform.DevPlatformMgr
import z9.presentation.SoftwareVersion
import z9.util.Threads
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    LicenseServerDriver::class.java, "z9.drivers.licenseserver", "LicenseServerDriver")

/**
 * Reports this system's usage and license state to a license server.
 *
 * Usage reporting is on unless disabled in [LicenseServerDriverConfig]; it runs on a fixed delay
 * (daily by default) on one node of the cluster at a time, held by a singleton lease. License-state
 * reporting is off unless enabled and reports at startup. The license status in each reply
 * (OK / WARNING / SUSPENDED) is logged, and a suspension is applied only when enforcement is
 * enabled. While the server stays unreachable, a warning and then a suspension follow after the
 * configured numbers of days.
 */
@Obfuscate
class LicenseServerDriver : DriverBase(logger) {
    // Initialized when thread started & activated
    private var config: LicenseServerDriverConfig? = null
    private var executorThreadFactory: TrackingThreadFactory? = null
    private var executor: ScheduledExecutorService? = null
    private var singletonManager: DriverSingletonManager? = null
    private val stopping = AtomicBoolean()
    private var client: LicenseServerClient? = null
    private var identitySigner: LicenseServerIdentitySigner? = null

    // Set when license-state reporting is on; null when it stays off.
    internal var licenseStateReporter: LicenseStateReporter? = null
        private set

    // True when the usage report task is scheduled (usage reporting is on); false when only
    // the license-state reporter runs, or when nothing is enabled.
    internal var reportsUsage = false
        private set

    // Cross-cycle state for unreachable-escalation tracking; kept in memory only.
    @Volatile private var lastLicenseStatus: String? = null
    @Volatile private var unreachableSince: Date? = null


    companion object {
        @JvmField
        val PLATFORM = DevPlatform.CORE
        const val NAME = "License Server Driver"

        // Single-active-instance lease across the cluster: only one node executes the reporting task
        // at a time.
        private const val SINGLETON_LEASE_KEY = "z9:driver:singleton:licenseserver"
        /**
         * The lease is renewed every 10 s against a 30 s timeout, so two renewals can fail before
         * another node can take the lease.
         */
        private const val SINGLETON_LEASE_TIMEOUT_SECONDS = 30
        private const val SINGLETON_LEASE_RENEW_INTERVAL_SECONDS = 10

        // Delay before the first report after start.
        private const val INITIAL_DELAY_MILLIS = 60_000L

        const val DEFAULT_SERVER_CERT_RESOURCE = "/z9/drivers/licenseserver/cert.crt"

        /**
         * 24 × 60 × 60 × 1000.
         */
        private const val MILLIS_PER_DAY = 86_400_000L

        /**
         * The configured `licenseServerUrl`, or the default endpoint when it is missing or blank.
         */
        @JvmStatic
        fun resolveLicenseServerUrl(config: LicenseServerDriverConfig): String =
            config.licenseServerUrl?.takeIf { it.isNotBlank() }
                ?: LicenseServerDriverConfig.DEFAULT_LICENSE_SERVER_URL
    }


    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM)
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM)
        this.daemonGlobals = daemonGlobals
        dbFacade = DbFacade(logger, daemonGlobals)
        logger.info("Starting $NAME")

        // A missing driver config falls back to the defaults: usage reporting on, license-state
        // reporting and enforcement off.
        config = daemonGlobals.daemonConfig.getLicenseServerDriverConfig() ?: LicenseServerDriverConfig()
        val cfg = config!!

        // Usage reporting is on unless explicitly false, so a null setting counts as on.
        // License-state reporting needs an explicit true.
        val reportUsage = cfg.reportUsage != false
        val reportLicenseState = cfg.reportLicenseState == true

        // Nothing is scheduled and no executor is created, so join() returns at once.
        if (!reportUsage && !reportLicenseState) {
            logger.info("$NAME: usage and license-state reporting both off; nothing to report")
            return
        }

        val licenseServerUrl = resolveLicenseServerUrl(cfg)

        // Returning here happens before the executor and lease exist. stop() and join() tolerate
        // both being null.
        val serverPublicKey = try {
            LicenseStateReporter.loadServerPublicKey(cfg)
        } catch (e: Exception) {
            logger.error("$NAME: unable to load the license server certificate; reporting disabled: $e", e)
            return
        }

        val keystoreConfig = daemonGlobals.daemonConfig.getIdentityConfig().getKeystoreConfig()
        identitySigner = LicenseServerIdentitySigner(keystoreConfig, SoftwareVersion.getCertificateSubject())
        client = LicenseServerClient(licenseServerUrl, serverPublicKey, identitySigner!!)

        executorThreadFactory = TrackingThreadFactory(threadGroup, "<$NAME>")
        // One thread, shared with the license-state reporter, so it and the report cycles never
        // run at the same time.
        executor = Threads.newScheduledExecutorService(executorThreadFactory, 1)

        // Startup report of the node's current license state.
        if (reportLicenseState) {
            licenseStateReporter = LicenseStateReporter.startIfIdentified(
                client!!, identitySigner!!, daemonGlobals.daemonConfig.getNodeConfig().nodeUuid, executor!!)
        }

        if (reportUsage) {
            reportsUsage = true
            singletonManager = DriverSingletonManager(NAME,
                daemonGlobals.driverCoordinator.distributedCache,
                SINGLETON_LEASE_KEY, SINGLETON_LEASE_TIMEOUT_SECONDS, SINGLETON_LEASE_RENEW_INTERVAL_SECONDS)
            singletonManager!!.start()
            // Scheduled reporting: the usage report, daily by default. `reportIntervalMinutes`
            // overrides the cadence.
            // Minutes become milliseconds as a Long. The default 1440 gives 86,400,000 ms, one
            // day. A result of 0 or less makes scheduleWithFixedDelay throw
            // IllegalArgumentException.
            val reportIntervalMillis = (cfg.reportIntervalMinutes ?: LicenseServerDriverConfig.DEFAULT_REPORT_INTERVAL_MINUTES) * 60_000L
            executor!!.scheduleWithFixedDelay(ReportTask(), INITIAL_DELAY_MILLIS, reportIntervalMillis, TimeUnit.MILLISECONDS)
        }

        val intervalText = if (reportUsage) "every ${cfg.reportIntervalMinutes ?: LicenseServerDriverConfig.DEFAULT_REPORT_INTERVAL_MINUTES} minutes" else "off"
        logger.info("$NAME started: url=$licenseServerUrl usage=$intervalText licenseState=${if (reportLicenseState) "at startup" else "off"}")
    }


    /**
     * A null lease manager counts as active. It is null only when usage reporting is off, and then
     * no ReportTask is scheduled.
     */
    private fun isSingletonActive(): Boolean = singletonManager?.isActive != false


    internal fun performReportCycle() {
        val cfg = config ?: return
        try {
            val requestId = LicenseServerReportBuilder.newRequestId()

            // Build the report in a session on the driver's daemon-scoped DB.
            val nodeConfig = daemonGlobals.daemonConfig.getNodeConfig()
            val session = dbFacade.openSession()
            val reportJson = try {
                LicenseServerReportBuilder.buildReportJson(session!!,
                    nodeConfig.nodeUuid, nodeConfig.nodeId, nodeConfig.productKey,
                    identitySigner?.getPublicKeyPem(), requestId)
            } finally {
                // The session is closed even when building throws.
                dbFacade.closeSession(session)
            }

            try {
                val reply = client!!.submitReport(reportJson)
                // This is cleared before the directive is applied. A later delivery failure then
                // starts a fresh clock instead of reusing an old outage.
                unreachableSince = null  // a delivered report resets the unreachable clock
                // A reply without a status is treated as OK, which clears any remote suspension.
                lastLicenseStatus = reply.licenseStatus ?: "OK"
                applyDirective(lastLicenseStatus, reply.message)
                val messageText = reply.message?.let { ", message=$it" } ?: ""
                logger.info("$NAME: report delivered, licenseStatus=$lastLicenseStatus$messageText")
            } catch (e: Exception) {
                // Keep the time of the first failure in a run of failures. Setting it on every
                // failure would restart the clock each cycle, and no threshold would ever be
                // reached.
                if (unreachableSince == null)
                    unreachableSince = Date()
                logger.warn("$NAME: report delivery failed (will retry at next interval): $e")
                applyUnreachableEscalation(cfg)
            }
        }
        catch (e: Exception) {
            // A failure while building the report lands here, not in the delivery catch. It leaves
            // the unreachable clock and the escalation untouched.
            logger.warn("$NAME: report task failed: $e", e)
        }
    }


    private fun isEnforcing(): Boolean = config?.enforceLicenseStatus == true


    private fun applyDirective(licenseStatus: String?, message: String?) {
        when (licenseStatus) {
            "SUSPENDED" -> {
                val text = message ?: "This system has been suspended by the license server. Contact your provider."
                if (isEnforcing()) {
                    logger.error("$NAME: SUSPENDED directive from license server: $text")
                    LicenseFacade.setRemoteSuspension(text)
                } else {
                    // Enforcement disabled: report-only mode never blocks. Log the directive and
                    // explicitly clear any prior suspension so a transition from enforce to
                    // report-only heals an active suspension immediately.
                    logger.error("$NAME: SUSPENDED directive from license server (enforcement disabled, " +
                        "report-only mode; system unaffected): $text")
                    LicenseFacade.setRemoteSuspension(null)
                }
            }
            "WARNING" -> {
                // Surface the pre-notice to operators; never a suspension by itself.
                logger.warn("$NAME: WARNING directive from license server: ${message ?: "(no message)"}")
                // A WARNING directive also clears any prior remote suspension.
                LicenseFacade.setRemoteSuspension(null)
            }
            else -> {
                // OK or an unknown status: clear any previous remote suspension.
                LicenseFacade.setRemoteSuspension(null)
            }
        }
    }


    /**
     * Escalation only logs or sets a suspension. Clearing one happens only through a delivered
     * reply in applyDirective.
     */
    private fun applyUnreachableEscalation(cfg: LicenseServerDriverConfig) {
        val since = unreachableSince ?: return
        // An explicit server SUSPENDED takes precedence; do not let an unreachable-clock
        // threshold re-write that suspension message.
        if ("SUSPENDED" == lastLicenseStatus) return

        // Integer division rounds down. At 59.9 days this gives 59, so the default 60-day
        // suspension waits for a cycle at least 60 full days after the first failure.
        val unreachableDays = (System.currentTimeMillis() - since.time) / MILLIS_PER_DAY
        val warnDays = cfg.warnAfterUnreachableDays ?: 14
        val suspendDays = cfg.suspendAfterUnreachableDays ?: 60

        if (unreachableDays >= suspendDays) {
            val text = "Unable to verify license: the license server has been unreachable for ${unreachableDays} days. Contact your provider."
            if (isEnforcing()) {
                logger.error("$NAME: $text")
                LicenseFacade.setRemoteSuspension(text)
            } else {
                logger.error("$NAME: $text (enforcement disabled, report-only mode; system unaffected)")
            }
        } else if (unreachableDays >= warnDays) {
            logger.warn("$NAME: license server unreachable for ${unreachableDays} days " +
                "(warning threshold $warnDays, suspension threshold $suspendDays)")
        }
    }


    @Throws(InterruptedException::class)
    override fun join(millis: Int) {
        // join() is valid only after stop().
        check(stopping.get()) { "Not stopping" }
        if (executor != null) {
            // Zero means a 5000 ms wait, not an unbounded one. The awaitTermination result is not
            // checked.
            executor!!.awaitTermination((if (millis == 0) 5000 else millis).toLong(), TimeUnit.MILLISECONDS)
        }
    }


    override fun stop() {
        // Later calls to stop() do nothing.
        if (stopping.getAndSet(true)) return
        logger.info("Stopping $NAME...")
        // shutdownNow stops further cycles and interrupts a running one before the lease is
        // released.
        try { if (executor != null) executor!!.shutdownNow() }
        catch (e: Exception) { logger.warn(e.toString(), e) }
        // Release the singleton lease.
        try { singletonManager?.stop() }
        catch (e: Exception) { logger.warn(e.toString(), e) }
        logger.info("Stopped $NAME")
    }


    private inner class ReportTask : Runnable {
        override fun run() {
            // A node without the lease skips the cycle but stays scheduled, so it starts reporting
            // once it gains the lease.
            if (!stopping.get() && isSingletonActive())
                performReportCycle()
        }
    }
}
