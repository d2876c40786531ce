package z9.drivers.licenseserver

import java.io.File
import java.security.PrivateKey
import java.security.PublicKey
import java.util.Base64

import org.apache.logging.log4j.Logger

import z9.config.KeystoreConfig
import z9.util.KeystoreUtil
import z9.util.UnobfuscatedLoggerFactory

private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
    LicenseServerIdentitySigner::class.java, "z9.drivers.licenseserver", "LicenseServerIdentitySigner")

/**
 * Signs the license-server reports with the system identity key.
 *
 * The key is read from the configured keystore under the alias `mykey`, and the keystore is generated
 * with an EC key under the build-time certificate subject when it is missing. The license server pins
 * the first key it accepts, so the keystore must persist across restarts. Provisioning is lazy and
 * attempted once: a keystore failure is logged and means reports go unsigned. The loaded key is
 * reused for the daemon's lifetime.
 */
class LicenseServerIdentitySigner(private val keystoreConfig: KeystoreConfig, private val certificateSubject: String) {
    private var loadAttempted = false
    private var privateKey: PrivateKey? = null
    private var publicKey: PublicKey? = null


    /** Keystore type by file extension: PKCS12 for .p12/.pfx, JKS otherwise. */
    private fun keystoreTypeFor(keystorePath: String) =
        if (keystorePath.endsWith(".pfx") || keystorePath.endsWith(".p12")) "PKCS12" else "JKS"


    /**
     * Ensures the system identity key exists (generating it if missing) and is loaded. Loading is
     * attempted only once. Returns true when the key is available for signing.
     */
    fun ensureProvisioned(): Boolean {
        // The lock lives in the companion object, so it is shared by every signer instance. Two
        // signers on the same keystore path cannot generate it at the same time.
        return synchronized(lock) {
            if (!loadAttempted) {
                // This is set before the attempt, so a failure is not retried. Signing stays
                // unavailable until a new instance is created.
                loadAttempted = true
                try {
                    // The file is checked before generation. This is how a freshly generated key
                    // is told apart from one that was loaded.
                    val keystoreExisted = File(keystoreConfig.keystore).exists()
                    KeystoreUtil.generateKeystoreIfMissing(keystoreConfig, certificateSubject,
                        KeystoreUtil.KeyAlgorithmType.EC)
                    val ks = KeystoreUtil.loadKeyStore(keystoreConfig.keystore, keystoreConfig.keystorePassword,
                        keystoreTypeFor(keystoreConfig.keystore))
                    val pk = ks.getKey("mykey", keystoreConfig.keystorePassword.toCharArray())
                    if (pk is PrivateKey) {
                        privateKey = pk
                        // A missing certificate leaves publicKey null. Signing still works, but
                        // getPublicKeyPem returns null.
                        publicKey = ks.getCertificate("mykey")?.publicKey
                        if (keystoreExisted) {
                            logger.info("LicenseServerIdentitySigner: loaded system identity key from ${keystoreConfig.keystore}")
                        } else {
                            // A key was GENERATED now, not loaded. That is correct on a first
                            // install -- but the license server pins whatever key signs a node's
                            // first report and rejects every later report signed with a different
                            // one, so a keystore that does not survive a restart stops the node's
                            // reports from being recorded.
                            logger.warn("LicenseServerIdentitySigner: generated a NEW system identity key " +
                                "at ${keystoreConfig.keystore} -- the license server pins the first key it " +
                                "accepts and rejects every report signed with a different one, so unless " +
                                "this path is on storage that survives a restart or redeploy, this system's " +
                                "reports will stop being recorded after the first. On a first install this " +
                                "is expected; seeing it after every restart is not.")
                        }
                        true
                    } else {
                        logger.error("LicenseServerIdentitySigner: keystore ${keystoreConfig.keystore} has no private key under alias " +
                            "mykey; report signing unavailable")
                        false
                    }
                } catch (e: Exception) {
                    logger.error("LicenseServerIdentitySigner: unable to provision/load the system identity key " +
                        "(${keystoreConfig.keystore}); report signing unavailable: $e", e)
                    false
                }
            } else {
                // Later calls only report whether the first attempt loaded a private key.
                privateKey != null
            }
        }
    }


    /** Signs [payload] (the raw request body) with the system identity key, or null when the key is not available. */
    fun sign(payload: ByteArray): ByteArray? {
        if (!ensureProvisioned())
            return null
        return try {
            // ensureProvisioned returned true, so privateKey is non-null here.
            LicenseServerCrypto.signSha256Ecdsa(payload, privateKey!!)
        } catch (e: Exception) {
            logger.error("LicenseServerIdentitySigner: signing failed: $e", e)
            null
        }
    }


    /** The system identity public key in PEM form, or null when the key is not available. */
    fun getPublicKeyPem(): String? {
        if (!ensureProvisioned())
            return null
        val pk = publicKey ?: return null
        // The Base64 body is written on a single line, without 64-character wrapping.
        val b64 = Base64.getEncoder().encodeToString(pk.encoded)
        return "-----BEGIN PUBLIC KEY-----\n${b64}\n-----END PUBLIC KEY-----\n"
    }


    companion object {
        private val lock = Any()
    }
}
