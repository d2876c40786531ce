package z9.drivers.licenseserver

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlin.jvm.JvmStatic

import org.apache.logging.log4j.Logger
import org.json.JSONArray
import org.json.JSONObject

import z9.license.LicenseFileState
import z9.presentation.SoftwareVersion
import z9.util.UnobfuscatedLoggerFactory

/**
 * Fetches license files from the license server with a `licenseFiles` request
 * and installs the ones this node does not hold yet.
 *
 * The main license is replaced in place (the previous one is kept beside it as
 * `.bak`). Supplementary files are written as uniquely-named new files in
 * `licenseFolder`. A fetched main license is only installed if it ends after
 * the installed one (see [reasonToKeepInstalledMain]).
 */
internal class LicenseFetcher(
    private val client: LicenseServerClient,
    private val identitySigner: LicenseServerIdentitySigner,
    private val nodeUuid: String,
    private val mainLicenseFile: File,
    private val licenseFolder: File,
    private val verifyLicense: (mainLicenseFileBytes: ByteArray) -> Date?
) {

    enum class Outcome {
        /** One or more license files were installed. */
        UPDATED,

        /** No license file was installed. */
        UP_TO_DATE
    }

    /** A license file written to disk. */
    class InstalledFile(
        val role: LicenseFileState.Role,
        val sha256: String,
        val expiresAt: String?,
        val installedAs: File
    )

    /**
     * A file the server offered that this node did not install, with the
     * reason -- e.g. an offered main license not ending after the one already
     * installed.
     */
    class NotInstalledFile(
        val role: LicenseFileState.Role,
        val sha256: String,
        val reason: String
    )

    class Result(
        val outcome: Outcome,
        val installed: List<InstalledFile>,
        val notInstalled: List<NotInstalledFile>
    )

    /**
     * Build and send a `licenseFiles` request for [fingerprintHex], install
     * every new file the server returns that verifies, and report what was
     * and was not installed. The `have` list is built from
     * [licenseFilesHere].
     */
    fun fetch(fingerprintHex: String): Result {
        val have = licenseFilesHere()
        val request = buildRequestJson(
            nodeUuid = nodeUuid,
            fingerprintHex = fingerprintHex,
            have = have,
            identityPublicKeyPem = identitySigner.getPublicKeyPem(),
            requestId = LicenseServerReportBuilder.newRequestId()
        )
        val payload = client.fetchLicenseFiles(request)
        /**
         * A response without a `files` array counts as no files, giving UP_TO_DATE.
         */
        val files = payload.instance.optJSONArray("files") ?: JSONArray()

        val installed = mutableListOf<InstalledFile>()
        val notInstalled = mutableListOf<NotInstalledFile>()
        for (i in 0 until files.length()) {
            val entry = files.getJSONObject(i)
            // Any role other than "MAIN", including a missing one, is treated as supplementary.
            val role = if (entry.optString("role") == "MAIN") {
                LicenseFileState.Role.MAIN
            } else {
                LicenseFileState.Role.SUPPLEMENTARY
            }
            // A missing `license` string or invalid Base64 throws here and ends the whole fetch.
            val bytes = Base64.getDecoder().decode(entry.getString("license"))
            val sha256 = sha256Hex(bytes)
            // Never install anything from the server whose content does not
            // match the sha256 sent with it as part of the response
            if (sha256 != entry.optString("sha256")) {
                notInstalled.add(
                    NotInstalledFile(
                        role, sha256, "its contents do not match the SHA-256 the license server sent"
                    )
                )
                continue
            }
            // Files already held are skipped silently and appear in neither result list.
            if (sha256 in have) {
                continue
            }
            // Verify before installing anything. A file that does not verify is
            // reported and skipped, so one bad file does not cost the others.
            val fetchedExpiry: Date? = try {
                // Returns the license's end date, null for a license that never ends, and throws
                // when it does not verify.
                verifyLicense.invoke(bytes)
            } catch (e: Exception) {
                notInstall(notInstalled, role, sha256, "it does not verify on this system: $e")
                continue
            }
            if (role == LicenseFileState.Role.MAIN) {
                val reason = reasonToKeepInstalledMain(fetchedExpiry)
                if (reason != null) {
                    notInstall(notInstalled, role, sha256, reason)
                    continue
                }
            }
            val target = when (role) {
                LicenseFileState.Role.MAIN -> {
                    installMain(bytes)
                }
                else -> {
                    installSupplementary(bytes)
                }
            }
            logger.info("LicenseFetcher: installed $role license sha256:$sha256 as $target")
            installed.add(
                InstalledFile(
                    role, sha256, entry.optString("expiresAt", null), target
                )
            )
        }
        /**
         * UP_TO_DATE does not mean nothing was refused; notInstalled may still hold entries.
         */
        return Result(
            if (installed.isEmpty()) Outcome.UP_TO_DATE else Outcome.UPDATED, installed, notInstalled
        )
    }

    private fun notInstall(
        notInstalled: MutableList<NotInstalledFile>,
        role: LicenseFileState.Role,
        sha256: String,
        reason: String
    ) {
        logger.warn("LicenseFetcher: not installing $role license sha256:$sha256 -- $reason")
        notInstalled.add(NotInstalledFile(role, sha256, reason))
    }

    /**
     * SHA-256 hashes of the license files this node holds right now, reported
     * as the `have` array.
     */
    fun licenseFilesHere(): Set<String> {
        val candidates = mutableListOf<File>()
        if (mainLicenseFile.isFile) candidates.add(mainLicenseFile)
        // listFiles() returns null when the folder is missing, and then only the main license is
        // counted. The set merges duplicate contents.
        licenseFolder.listFiles()
            ?.filter { it.isFile && it.name.endsWith(LICENSE_SUFFIX) }
            ?.let { candidates.addAll(it) }
        return candidates
            .map { sha256Hex(it.readBytes()) }
            .toSet()
    }

    /**
     * Reason the installed main license (if any) is to be kept over one ending
     * at [fetchedExpiry], or null when the fetched one may be installed --
     * which includes the case where nothing is installed yet at all, or the
     * installed one does not verify.
     *
     * The fetched main license is accepted only if it ends strictly after the
     * installed one. A null date means the license never ends.
     */
    private fun reasonToKeepInstalledMain(fetchedExpiry: Date?): String? {
        if (!mainLicenseFile.isFile) return null  // nothing installed yet: any verified main is accepted
        // An installed license that never ends (null expiry) is always kept, whatever is offered.
        val installedExpiry = try {
            verifyLicense.invoke(mainLicenseFile.readBytes())
        } catch (e: Exception) {
            return null  // an unverifiable installed file is not grounds to refuse a verified new one
        } ?: return "the installed server license never ends"
        // Only a strictly later end, or none, is accepted; a fetched license ending at the same
        // instant as the installed one is refused.
        if (fetchedExpiry == null || fetchedExpiry.after(installedExpiry)) return null  // never ends or ends later
        val ends = "ends ${day(installedExpiry)}"
        val offered = " (${day(fetchedExpiry)})"
        return "the installed server license $ends, not before this one$offered"
    }

    /**
     * Days are formatted in UTC so the reason text does not depend on the host's time zone. A new
     * formatter is built per call because SimpleDateFormat is not thread-safe.
     */
    private fun day(date: Date): String =
        SimpleDateFormat("yyyy-MM-dd").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    private fun installMain(bytes: ByteArray): File {
        mainLicenseFile.parentFile?.mkdirs()
        // The temp file is created in the target's own directory, so the final move stays on one
        // file system. Any existing main license becomes `.bak`, replacing an earlier `.bak`, so
        // only one backup is kept.
        val tmp = writeBeside(mainLicenseFile, bytes)
        if (mainLicenseFile.exists()) {
            Files.move(
                mainLicenseFile.toPath(), File(mainLicenseFile.path + ".bak").toPath(),
                StandardCopyOption.REPLACE_EXISTING
            )
        }
        // No REPLACE_EXISTING is needed: the old file was just moved away, and between these two
        // moves no main license is on disk.
        Files.move(tmp.toPath(), mainLicenseFile.toPath())
        return mainLicenseFile
    }

    private fun writeBeside(target: File, bytes: ByteArray): File {
        // absoluteFile is used so that a bare file name with no parent still gets its own
        // directory.
        val tmp = File.createTempFile(target.name, ".tmp", target.absoluteFile.parentFile)
        tmp.writeBytes(bytes)
        return tmp
    }

    private fun installSupplementary(bytes: ByteArray): File {
        licenseFolder.mkdirs()
        // The file name is the current time in milliseconds, bumped until free: if N.license
        // exists, N+1.license is tried, and so on.
        var serial = System.currentTimeMillis()
        var target = File(licenseFolder, "$serial$LICENSE_SUFFIX")
        while (target.exists()) {
            target = File(licenseFolder, "${++serial}$LICENSE_SUFFIX")
        }
        // The move fails rather than overwrite if the name was taken after the exists() check.
        Files.move(writeBeside(target, bytes).toPath(), target.toPath())
        return target
    }

    companion object {
        /** `requestType` value for a fetch request. */
        const val REQUEST_TYPE = "licenseFiles"

        /** `schemaVersion` for a fetch request. */
        const val SCHEMA_VERSION = 1

        private const val LICENSE_SUFFIX = ".license"

        /** Lower-case hex SHA-256 of [bytes]. */
        @JvmStatic
        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { "%02x".format(Locale.ROOT, it) }

        /**
         * Build the `licenseFiles` request JSON object: `requestId`,
         * `requestType` and an `instance` object with `schemaVersion`,
         * `timestamp`, `nodeUuid`, brand, product, version, the optional
         * `identityPublicKey`, `fingerprint` and the `have` array.
         */
        @JvmStatic
        fun buildRequestJson(
            nodeUuid: String,
            fingerprintHex: String,
            have: Collection<String>,
            identityPublicKeyPem: String?,
            requestId: Long
        ): JSONObject {
            val instance = JSONObject()
                .put("schemaVersion", SCHEMA_VERSION)
                .put(
                    "timestamp",
                    SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").apply {
                        // The literal 'Z' is correct only because the zone is set to UTC.
                        timeZone = TimeZone.getTimeZone("UTC")
                    }.format(Date())
                )
                .put("nodeUuid", nodeUuid)
                .put("brand", SoftwareVersion.BRAND)
                .put("product", SoftwareVersion.PRODUCT)
                .put("version", SoftwareVersion.VERSION)
            // The key is omitted entirely, not sent as null, when there is no identity key.
            if (identityPublicKeyPem != null) {
                instance.put("identityPublicKey", identityPublicKeyPem)
            }
            instance
                .put("fingerprint", fingerprintHex)
                .put("have", JSONArray(have.toList()))
            return JSONObject()
                .put("requestId", requestId)
                .put("requestType", REQUEST_TYPE)
                .put("instance", instance)
        }
    }
}

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    LicenseFetcher::class.java, "z9.drivers.licenseserver", "LicenseFetcher"
)
