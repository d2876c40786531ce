package z9.drivers.licenseserver

import java.util.Date

import org.json.JSONObject

/**
 * The parsed application reply to a [LicenseServerClient] report.
 *
 * @param requestId      the request id of the reply
 * @param licenseStatus  the license status, e.g. "OK", "WARNING" or "SUSPENDED", or null when the
 *                       reply carried none
 * @param message        operator-facing text for the status, or null
 * @param graceDeadline  the grace deadline, or null
 * @param instance       the instance object of the reply, or an empty object
 */
class LicenseServerReply(
    val requestId: Long,
    val licenseStatus: String?,
    val message: String?,
    val graceDeadline: Date?,
    val instance: JSONObject = JSONObject())
