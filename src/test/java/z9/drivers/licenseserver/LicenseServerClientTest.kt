/*
 * Builds reply zips the way the license server sends them and feeds them to
 * LicenseServerClient.parseReply. It expects refusal when the signature comes from another key or
 * when the requestId differs from the one awaited. The client trusts serverKeys.public, so only
 * replies signed with the matching private key can verify.
 */
package z9.drivers.licenseserver

import java.io.IOException
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

import z9.config.KeystoreConfig

class LicenseServerClientTest {
    private fun rsaKeyPair() = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private val serverKeys = rsaKeyPair()
    private val client = LicenseServerClient("http://127.0.0.1:1", serverKeys.public,
        LicenseServerIdentitySigner(KeystoreConfig("unused.p12", "unused"), "CN=unused"))

    /** A reply zip as the server sends it: the JSON encrypted with [passphrase], signed with [signingKey]. */
    private fun replyZip(requestId: Long, passphrase: String, signingKey: PrivateKey): ByteArray {
        val plain = JSONObject().put("requestId", requestId)
            .put("instance", JSONObject().put("licenseStatus", "OK")).toString().toByteArray()
        // The signature covers the plaintext JSON, not the encrypted bytes.
        val signature = Signature.getInstance("SHA256withRSA").run { initSign(signingKey); update(plain); sign() }
        return LicenseServerCrypto.zip(linkedMapOf(
            LicenseServerClient.REPLY_ENC_ENTRY to LicenseServerCrypto.opensslEncrypt(plain, passphrase),
            LicenseServerClient.REPLY_SIG_ENTRY to signature))
    }

    @Test
    fun replySignedWithAnotherKeyIsRefused() {
        // The passphrase is right and requestId 7 matches, but a fresh key signed the reply, so
        // only the signature check can fail.
        val zip = replyZip(7, "passphrase", rsaKeyPair().private)
        assertThrows<LicenseServerReplyUnverifiedException> { client.parseReply(zip, "passphrase", 7) }
    }

    @Test
    fun replyToAnotherRequestIsRefused() {
        // The server key signs this reply, so verification passes, and what gets refused is
        // requestId 8 against the expected 7.
        val zip = replyZip(8, "passphrase", serverKeys.private)
        val e = assertThrows<IOException> { client.parseReply(zip, "passphrase", 7) }
        assertTrue(e.message!!.contains("requestId mismatch"), e.message)
    }
}
