/*
 * Runs the license fetch against a separate Java process that serves on a free local port, and
 * checks the XML result for a refusing server, a node without uuid and an unreachable address. The
 * companion starts that process once before all tests and waits until its log says it is
 * listening. It destroys the process and deletes the temporary folder after all tests. Each test
 * builds a config from the bundled resource and points it at that process and at the certificate
 * file the process wrote.
 */
package z9.tools

import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.UUID

import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

import z9.brand.BrandedHooksSingleton
import z9.config.Z9DaemonConfig
import z9.config.Z9DaemonConfigIO

/** Fetches from the license server stand-in of stubs/licenseserver, run as a process. */
class Z9LicenseFetchTest {
    companion object {
        private val dir = Files.createTempDirectory("licensefetch").toFile()
        /**
         * Chosen once, so the launched process and every config built by the tests use the same
         * port.
         */
        private val port = freePort()
        private lateinit var standIn: Process

        /**
         * Port 0 lets the system pick a free port, and use closes the socket again so another
         * process can bind that port.
         */
        private fun freePort() = ServerSocket(0).use { it.localPort }

        @BeforeAll
        @JvmStatic
        fun startStandIn() {
            val log = File(dir, "standin.log")
            // Uses the java launcher of the running JDK with the test classpath to run the source
            // file directly. Stderr is merged into the log so the wait loop and the failure
            // message see both streams.
            standIn = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
                "-cp", System.getProperty("java.class.path"), "stubs/licenseserver/LicenseServerStandIn.java",
                "--port", "$port", "--certOut", File(dir, "cert.pem").path)
                .redirectErrorStream(true).redirectOutput(log).start()
            val deadline = System.currentTimeMillis() + 60_000
            // Polls the log every 200 ms. The check fails with the whole log as its message if the
            // process has exited or 60 seconds have passed without "listening".
            while (!log.readText().contains("listening")) {
                check(standIn.isAlive && System.currentTimeMillis() < deadline) { log.readText() }
                Thread.sleep(200)
            }
            BrandedHooksSingleton.initInstance()
        }

        @AfterAll
        @JvmStatic
        fun stopStandIn() {
            standIn.destroy()
            dir.deleteRecursively()
        }
    }

    /**
     * The default url is the port of the launched process. The certificate path is the file that
     * process was told to write, so the client can check the server it reaches.
     */
    private fun config(nodeUuid: String?, url: String = "http://127.0.0.1:$port"): Z9DaemonConfig {
        val config = Z9DaemonConfigIO().loadFromResource()
        config.nodeConfig.nodeUuid = nodeUuid
        config.licenseServerDriverConfig.licenseServerUrl = url
        config.licenseServerDriverConfig.serverCertPath = File(dir, "cert.pem").path
        return config
    }

    @Test
    fun refusingServerLeavesTheNodeUpToDateWithNothingInstalled() {
        val installDir = File(dir, "node")
        val config = config(UUID.randomUUID().toString())
        // With a fresh random uuid, the server's refusal still yields UP_TO_DATE rather than an
        // error, and no license file is written under the install folder.
        val xml = Z9LicenseFetch.fetch(config, installDir)
        assertTrue(xml.contains("result=\"UP_TO_DATE\""), xml)
        assertFalse(xml.contains("installed"), xml)
        assertFalse(File(installDir, "config/product.license").exists())
        // A second run signs with the identity key the first one made.
        val keystore = File(installDir, "config/identity.p12").readBytes()
        Z9LicenseFetch.fetch(config, installDir)
        assertArrayEquals(keystore, File(installDir, "config/identity.p12").readBytes())
    }

    @Test
    fun nodeWithoutUuidIsNotFetchedFor() {
        val xml = Z9LicenseFetch.fetch(config(null), File(dir, "anonymous"))
        assertTrue(xml.contains("result=\"ERROR\"") && xml.contains("This server has no node uuid."), xml)
    }

    @Test
    fun unreachableServerIsReported() {
        // A second freePort call gives a port on which nothing listens, so the connection is
        // refused and the fetch reports it in its message.
        val xml = Z9LicenseFetch.fetch(config(UUID.randomUUID().toString(), "http://127.0.0.1:${freePort()}"),
            File(dir, "unreachable"))
        assertTrue(xml.contains("message=\"The license server could not be reached: "), xml)
    }
}
