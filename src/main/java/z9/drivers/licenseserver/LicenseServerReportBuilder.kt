package z9.drivers.licenseserver

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

import org.hibernate.Session
import org.json.JSONObject

import z9.om.cred.Cred
import z9.om.credholder.CredHolder
import z9.om.dev.types.Controller
import z9.om.dev.types.Sensor
import z9.presentation.SoftwareVersion

/**
 * Builds the requests sent to the license server.
 */
object LicenseServerReportBuilder {
    private val random = SecureRandom()

    /** The billable objects, counted for the usage report under these names. */
    private val BILLABLE = listOf("controllers" to Controller::class.java, "sensors" to Sensor::class.java,
        "creds" to Cred::class.java, "credHolders" to CredHolder::class.java)

    /** A new random, non-negative request id; the reply must carry the same one. */
    fun newRequestId(): Long = random.nextLong() and Long.MAX_VALUE

    /**
     * Builds the `usageReport` request: the envelope of the other requests around an `instance`
     * with this node's identity and the count of each billable object in the database. Null
     * values are left out.
     */
    @JvmStatic
    fun buildReportJson(
        session: Session,
        nodeUuid: String?,
        nodeId: String?,
        productKey: String?,
        identityPublicKeyPem: String?,
        requestId: Long
    ): JSONObject {
        val instance = JSONObject()
            .put("schemaVersion", 1)
            .put("timestamp", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'")
                .apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date()))
            .put("nodeUuid", nodeUuid)
            .put("nodeId", nodeId)
            .put("productKey", productKey)
            .put("brand", SoftwareVersion.BRAND)
            .put("product", SoftwareVersion.PRODUCT)
            .put("version", SoftwareVersion.VERSION)
            .put("identityPublicKey", identityPublicKeyPem)
        for ((name, entity) in BILLABLE) {
            instance.put(name, session.createQuery("select count(*) from ${entity.name}").uniqueResult())
        }
        return JSONObject()
            .put("requestId", requestId)
            .put("requestType", "usageReport")
            .put("instance", instance)
    }
}
