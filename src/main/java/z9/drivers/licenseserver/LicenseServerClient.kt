/*
 * Exchanges JSON requests with the license server as encrypted, signed zip archives sent by HTTP
 * POST. Each public submit method hands its endpoint path and reply entry names to submit, which
 * serializes the JSON and calls buildRequestZip. That method encrypts the body under a fresh
 * passphrase, passes both this passphrase and a second reply passphrase to rsaEncrypt with the
 * server key, and adds the identity signature. submit posts the zip and passes the response to
 * parseReply, which decrypts with the reply passphrase, verifies the server signature and checks
 * the requestId. The reply passphrase lives only in memory between building the request and
 * parsing its reply.
 */
package z9.drivers.licenseserver

import java.io.IOException
import java.net.ProxySelector
import java.security.PublicKey
import org.apache.http.client.config.RequestConfig
import org.apache.http.client.methods.HttpPost
import org.apache.http.entity.mime.MultipartEntity
import org.apache.http.entity.mime.content.ByteArrayBody
import org.apache.http.impl.client.HttpClients
import org.apache.http.impl.conn.SystemDefaultRoutePlanner
import org.apache.http.util.EntityUtils
import org.json.JSONObject

/**
 * Builds, sends, and decrypts/verifies the signed-encrypted zip exchange with
 * the license server.
 */
class LicenseServerClient(
    private val baseUrl: String,
    private val serverPublicKey: PublicKey,
    private val signer: LicenseServerIdentitySigner
) {
    /**
     * Each endpoint has a path plus the names of the encrypted and signature entries its reply zip
     * must contain.
     */
    companion object {
        /** Endpoint paths and reply zip entry names. */
        const val ENDPOINT_PATH = "/usageReport"
        const val REPLY_ENC_ENTRY = "usageReport.reply.json.enc"
        const val REPLY_SIG_ENTRY = "usageReport.reply.json.sha256"

        const val LICENSE_STATE_ENDPOINT_PATH = "/licenseState"
        const val LICENSE_STATE_REPLY_ENC_ENTRY = "licenseState.reply.json.enc"
        const val LICENSE_STATE_REPLY_SIG_ENTRY = "licenseState.reply.json.sha256"

        const val LICENSE_FILES_ENDPOINT_PATH = "/licenseFiles"
        const val LICENSE_FILES_REPLY_ENC_ENTRY = "licenseFiles.reply.json.enc"
        const val LICENSE_FILES_REPLY_SIG_ENTRY = "licenseFiles.reply.json.sha256"

        /**
         * One value, in milliseconds, shared by the connect, socket and connection-pool timeouts.
         */
        private const val TIMEOUT_MILLIS = 30_000
    }

    /**
     * Builds the request zip.
     * Returns Pair(zipBytes, replyPassphrase). The replyPassphrase is generated
     * here and RSA-encrypted into the zip as "key.reply.bin.enc"; the reply is
     * decrypted with it.
     */
    fun buildRequestZip(reportJsonBytes: ByteArray): Pair<ByteArray, String> {
        // The request passphrase encrypts the body; the reply passphrase travels to the server
        // only in RSA-encrypted form and is returned so the caller can decrypt the reply.
        val requestPassphrase = LicenseServerCrypto.randomHexPassphrase()
        val replyPassphrase = LicenseServerCrypto.randomHexPassphrase()

        // The signature covers the plaintext JSON bytes, not the ciphertext; a null from the
        // signer aborts before anything is encrypted.
        val signature = signer.sign(reportJsonBytes)
            ?: throw IOException("report signing unavailable (identity key not loaded)")

        // linkedMapOf keeps insertion order, so the entries reach zip in this order.
        val entries = linkedMapOf(
            "data.enc" to LicenseServerCrypto.opensslEncrypt(reportJsonBytes, requestPassphrase),
            "key.bin.enc" to LicenseServerCrypto.rsaEncrypt(
                requestPassphrase.toByteArray(Charsets.US_ASCII), serverPublicKey),
            "key.reply.bin.enc" to LicenseServerCrypto.rsaEncrypt(
                replyPassphrase.toByteArray(Charsets.US_ASCII), serverPublicKey),
            "data.sig" to signature
        )
        // The caller must keep the second component and pass it to parseReply.
        return Pair(LicenseServerCrypto.zip(entries), replyPassphrase)
    }

    /** Submits [reportJson] to the /usageReport endpoint and returns the parsed reply. */
    fun submitReport(reportJson: JSONObject): LicenseServerReply {
        return submit(reportJson, ENDPOINT_PATH, REPLY_ENC_ENTRY, REPLY_SIG_ENTRY)
    }

    /**
     * Submits [reportJson] to the /licenseState endpoint. Same encrypted
     * exchange + reply as a usage report, different endpoint/reply entries.
     */
    fun submitLicenseState(reportJson: JSONObject): LicenseServerReply {
        return submit(reportJson, LICENSE_STATE_ENDPOINT_PATH, LICENSE_STATE_REPLY_ENC_ENTRY, LICENSE_STATE_REPLY_SIG_ENTRY)
    }

    /**
     * Submits [requestJson] to the /licenseFiles endpoint and returns the parsed reply.
     */
    fun fetchLicenseFiles(requestJson: JSONObject): LicenseServerReply {
        return submit(requestJson, LICENSE_FILES_ENDPOINT_PATH, LICENSE_FILES_REPLY_ENC_ENTRY, LICENSE_FILES_REPLY_SIG_ENTRY)
    }

    private fun submit(reportJson: JSONObject, endpointPath: String, replyEncEntry: String, replySigEntry: String): LicenseServerReply {
        // The same pretty-printed bytes are both signed and encrypted.
        val reportJsonBytes = reportJson.toString(2).toByteArray(Charsets.UTF_8)
        // getLong throws if requestId is missing or not numeric, before any network call; the
        // value is later matched against the reply.
        val requestId = reportJson.getLong("requestId")

        val (zip, replyPassphrase) = buildRequestZip(reportJsonBytes)

        val requestConfig = RequestConfig.custom()
            .setConnectTimeout(TIMEOUT_MILLIS)
            .setSocketTimeout(TIMEOUT_MILLIS)
            .setConnectionRequestTimeout(TIMEOUT_MILLIS)
            .build()

        // Route via the JVM's default proxy selector.
        val routePlanner = SystemDefaultRoutePlanner(ProxySelector.getDefault())
        // A new client is built for every call and closed by use, so no connections are reused
        // between submits.
        HttpClients.custom()
            .setDefaultRequestConfig(requestConfig)
            .setRoutePlanner(routePlanner)
            .build().use { httpClient ->
                val post = HttpPost(baseUrl.trimEnd('/') + endpointPath)
                val entity = MultipartEntity()
                // Every endpoint uses the part name "file" and the filename "usageReport.data",
                // including licenseState and licenseFiles.
                entity.addPart("file", ByteArrayBody(zip, "application/binary", "usageReport.data"))
                post.entity = entity

                httpClient.execute(post).use { response ->
                    val code = response.statusLine.statusCode
                    // The body is read before the status check so an error message can include it;
                    // a missing entity counts as empty.
                    val body = response.entity?.let { EntityUtils.toByteArray(it) } ?: ByteArray(0)
                    if (code !in 200..299) {
                        throw IOException("license server returned HTTP $code: ${String(body, Charsets.UTF_8).take(500)}")
                    }
                    val contentType = response.getFirstHeader("Content-Type")?.value.orEmpty()
                    // Any Content-Type containing "json", such as one with a charset suffix, means
                    // no reply zip came back, so it is reported as unverified.
                    if (contentType.contains("json")) {
                        throw LicenseServerReplyUnverifiedException(
                            "license server accepted the report but returned an unsigned JSON acknowledgment instead of a reply zip"
                        )
                    }
                    // Returning here leaves both use blocks, which closes the response and then
                    // the client.
                    return parseReply(body, replyPassphrase, requestId, replyEncEntry, replySigEntry)
                }
            }
    }

    /** Decrypts + verifies a reply zip and decodes it into a [LicenseServerReply]. */
    fun parseReply(replyZip: ByteArray, replyPassphrase: String, expectedRequestId: Long, replyEncEntry: String = REPLY_ENC_ENTRY, replySigEntry: String = REPLY_SIG_ENTRY): LicenseServerReply {
        // Defaults select the usageReport entry names, so other endpoints must pass their own.
        val entries = LicenseServerCrypto.unzip(replyZip)
        val enc = entries[replyEncEntry] ?: throw IOException("reply zip missing $replyEncEntry")
        val sig = entries[replySigEntry] ?: throw IOException("reply zip missing $replySigEntry")

        // Decryption comes first because the server signature is checked over the plaintext.
        val plain = LicenseServerCrypto.opensslDecrypt(enc, replyPassphrase)
        if (!LicenseServerCrypto.verifySha256Rsa(plain, sig, serverPublicKey)) {
            throw LicenseServerReplyUnverifiedException("reply signature verification failed")
        }

        val json = JSONObject(String(plain, Charsets.UTF_8))
        val requestId = json.getLong("requestId")
        // This ties a validly signed reply to this request; a signed reply carrying another
        // requestId is rejected.
        if (requestId != expectedRequestId) {
            throw IOException("reply requestId mismatch: expected $expectedRequestId, got $requestId")
        }
        // If "instance" is absent, every reply field becomes null and instance is empty.
        val instance = json.optJSONObject("instance") ?: JSONObject()
        return LicenseServerReply(
            requestId = requestId,
            licenseStatus = instance.optString("licenseStatus", null),
            message = instance.optString("message", null),
            graceDeadline = parseDate(instance.optString("graceDeadline", null)),
            instance = instance
        )
    }

    private fun parseDate(s: String?): java.util.Date? {
        if (s.isNullOrBlank()) return null
        // Patterns are tried in order, so a full timestamp with a literal Z matches the first one,
        // and a date-only value falls through to midnight UTC; if neither matches, the result is
        // null instead of an error.
        for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd")) {
            try {
                // A new formatter is made for each attempt because SimpleDateFormat is not
                // thread-safe, and its zone is set to UTC.
                val f = java.text.SimpleDateFormat(pattern)
                f.timeZone = java.util.TimeZone.getTimeZone("UTC")
                return f.parse(s)
            } catch (_: Exception) { /* try next */ }
        }
        return null
    }
}
