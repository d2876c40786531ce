/*
 * Checks that LicenseServerCrypto's encryption works with the openssl command line in both
 * directions, using AES-256-CBC with PBKDF2 and SHA-256. An openssl binary must therefore be on
 * the PATH. The files live in a JUnit temporary directory.
 */
package z9.drivers.licenseserver

import java.io.File

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class LicenseServerCryptoTest {
    @TempDir
    lateinit var dir: File

    private fun opensslEnc(vararg args: String) {
        val process = ProcessBuilder(listOf("openssl", "enc", "-aes-256-cbc", "-pbkdf2", "-md", "sha256") + args)
            .redirectErrorStream(true).start()
        // All output is read before waitFor, so the process cannot stall on a full pipe. Stderr is
        // merged in and becomes the failure message on a nonzero exit.
        val output = process.inputStream.readBytes().decodeToString()
        assertEquals(0, process.waitFor(), output)
    }

    @Test
    fun encryptionMeetsTheOpensslCommandBothWays() {
        val passphrase = LicenseServerCrypto.randomHexPassphrase()
        val ours = File(dir, "ours.enc")
        ours.writeBytes(LicenseServerCrypto.opensslEncrypt("from us".toByteArray(), passphrase))
        opensslEnc("-d", "-pass", "pass:$passphrase", "-in", ours.path, "-out", File(dir, "ours.txt").path)
        assertEquals("from us", File(dir, "ours.txt").readText())

        File(dir, "theirs.txt").writeText("from openssl")
        opensslEnc("-pass", "pass:$passphrase", "-in", File(dir, "theirs.txt").path, "-out", File(dir, "theirs.enc").path)
        assertEquals("from openssl",
            LicenseServerCrypto.opensslDecrypt(File(dir, "theirs.enc").readBytes(), passphrase).decodeToString())
    }
}
