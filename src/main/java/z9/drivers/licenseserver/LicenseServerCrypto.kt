/*
 * Wraps the JCA primitives of the license server exchange as stateless functions that share one
 * SecureRandom. opensslEncrypt and opensslDecrypt both get their cipher from aes, using the
 * passphrase and the salt in the header, so decryption needs the exact passphrase string used to
 * encrypt. The RSA, ECDSA and zip helpers each stand alone.
 */
package z9.drivers.licenseserver

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

import z9.util.Bytes

/**
 * The primitives of the license server exchange. The symmetric format is the one of
 * `openssl enc -aes-256-cbc -pbkdf2 -md sha256 -pass pass:<passphrase>`: "Salted__", an 8-byte salt,
 * then AES-256-CBC with key and IV from PBKDF2-HMAC-SHA256 (10000 iterations) over the passphrase.
 */
object LicenseServerCrypto {
    private val random = SecureRandom()
    private val SALTED = "Salted__".toByteArray(Charsets.US_ASCII)

    /** 32 random bytes as 64 lower-case hex characters. */
    fun randomHexPassphrase(): String = Bytes.toHexString(ByteArray(32).also { random.nextBytes(it) })

    /**
     * Each call draws a new salt, so the same data and passphrase encrypt differently; the output
     * is 16 header bytes plus data padded up to the next multiple of 16, e.g. 20 bytes give 16 +
     * 32 = 48.
     */
    fun opensslEncrypt(data: ByteArray, passphrase: String): ByteArray {
        val salt = ByteArray(8).also { random.nextBytes(it) }
        return SALTED + salt + aes(Cipher.ENCRYPT_MODE, passphrase, salt).doFinal(data)
    }

    fun opensslDecrypt(data: ByteArray, passphrase: String): ByteArray {
        // Input shorter than the 16-byte header, or without the marker, fails before any key
        // derivation; a wrong passphrase shows up only later, as a padding failure in doFinal.
        if (data.size < 16 || !data.copyOfRange(0, 8).contentEquals(SALTED))
            throw IOException("not in openssl salted format")
        return aes(Cipher.DECRYPT_MODE, passphrase, data.copyOfRange(8, 16)).doFinal(data, 16, data.size - 16)
    }

    private fun aes(mode: Int, passphrase: String, salt: ByteArray): Cipher {
        // 48 * 8 bits asks PBKDF2 for 48 bytes: the first 32 become the AES-256 key, the next 16
        // the CBC IV.
        val keyIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(passphrase.toCharArray(), salt, 10000, 48 * 8)).encoded
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(keyIv, 0, 32, "AES"), IvParameterSpec(keyIv, 32, 16))
        }
    }

    /**
     * One PKCS#1 v1.5 block, so data must be at most the key's byte size minus 11, e.g. 245 bytes
     * for a 2048-bit key.
     */
    fun rsaEncrypt(data: ByteArray, publicKey: PublicKey): ByteArray =
        Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, publicKey) }.doFinal(data)

    fun verifySha256Rsa(data: ByteArray, signature: ByteArray, publicKey: PublicKey): Boolean =
        Signature.getInstance("SHA256withRSA").run {
            initVerify(publicKey)
            update(data)
            // A malformed signature is answered false like a mismatch; a key of the wrong type
            // still throws from initVerify.
            try { verify(signature) } catch (_: java.security.SignatureException) { false }
        }

    fun signSha256Ecdsa(data: ByteArray, privateKey: PrivateKey): ByteArray =
        Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(data)
            sign()
        }

    /** A zip holding [entries] in their order. */
    fun zip(entries: Map<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the stream, which writes the central directory, before out is read below.
        ZipOutputStream(out).use { zip ->
            for ((name, bytes) in entries) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** The files of [zip], by name, in their order. */
    fun unzip(zip: ByteArray): LinkedHashMap<String, ByteArray> {
        val entries = LinkedHashMap<String, ByteArray>()
        ZipInputStream(ByteArrayInputStream(zip)).use { stream ->
            while (true) {
                val entry = stream.nextEntry ?: break
                // readBytes reads to the end of the current entry; a repeated name keeps its first
                // position but its last content.
                if (!entry.isDirectory) entries[entry.name] = stream.readBytes()
            }
        }
        return entries
    }

    /** The public key of an X.509 certificate, PEM or DER. */
    fun readCertificatePublicKey(stream: InputStream): PublicKey =
        CertificateFactory.getInstance("X.509").generateCertificate(stream).publicKey
}
