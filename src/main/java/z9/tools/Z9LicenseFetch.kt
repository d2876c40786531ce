/*
 * Builds a daemon config from the bundled resource defaults plus command-line options, runs one
 * license fetch, and prints an XML report to standard output. main loads and applies the options
 * in order and then hands the finished config to fetch. fetch checks the node uuid, provisions the
 * identity signer and computes a hex system fingerprint. It then wires up a LicenseFetcher whose
 * client and whose own signing share that one signer. Early stops and failed server exchanges come
 * back as ERROR reports built by xml, while anything thrown in main is logged and ends the process
 * with status 1.
 */
package z9.tools

import java.io.ByteArrayInputStream
import java.io.File
import java.io.StringWriter
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess

import org.apache.commons.cli.GnuParser
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options
import org.apache.logging.log4j.LogManager

import z9.brand.BrandedHooksSingleton
import z9.config.KeystoreConfig
import z9.config.LicenseServerDriverConfigCommandLineOptions
import z9.config.Z9DaemonConfig
import z9.config.Z9DaemonConfigIO
import z9.drivers.licenseserver.LicenseFetcher
import z9.drivers.licenseserver.LicenseServerClient
import z9.drivers.licenseserver.LicenseServerDriver
import z9.drivers.licenseserver.LicenseServerIdentitySigner
import z9.drivers.licenseserver.LicenseStateReporter
import z9.license.LicenseReader
import z9.license.LicenseVerifier
import z9.license.SystemFingerprintWriter
import z9.license.SystemFingerprinter
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.presentation.SoftwareVersion
import z9.util.Logging

/**
 * Command-line client of the license server: asks the server for this node's
 * license, installs what it receives into the node's config and license folders,
 * and prints the outcome as an XML report.
 *
 * The request is signed with the node's own identity key, created or loaded from
 * the node's keystore.
 */
@NoObfuscate(reason = NoObfuscateReason.ENTRYPOINT)
object Z9LicenseFetch {

  private val logger = LogManager.getLogger(Z9LicenseFetch::class.java)
  private const val APP_NAME = "z9licensefetch"
  /**
   * Namespace URI given to the root and every child element of the report.
   */
  private const val NAMESPACE = "licensing.example"

  @JvmStatic
  fun main(args: Array<String>) {
    // Any Throwable below, including an option parse failure from commons-cli or a null config, is
    // logged as fatal and exits with status 1.
    try {
      // Honour the OS proxy settings when reaching the license server.
      System.setProperty("java.net.useSystemProxies", "true")
      Logging.redirectJulLogging()
      Logging.banner(logger, Z9LicenseFetch::class.java.simpleName)

      // Must run before fetch, which reads BrandedHooksSingleton.licenseHandler for both
      // fingerprinting and verification.
      BrandedHooksSingleton.initInstance()
      SoftwareVersion.log(logger)

      val configIO = Z9DaemonConfigIO()
      // Resource defaults are loaded first so the command-line values applied below override them.
      val config = configIO.loadFromResource()
      val options = Options()
      Z9DaemonConfigIO.addHelpOptions(options)
      Z9DaemonConfigIO.addLicenseOptions(options)
      Z9DaemonConfigIO.addNodeConfigOptions(options)
      val licenseServerOptions = LicenseServerDriverConfigCommandLineOptions()
      licenseServerOptions.addOptions(options)
      val line = GnuParser().parse(options, args)
      // Help prints usage and returns before any option is applied or the network is touched, so
      // the exit status stays 0.
      if (Z9DaemonConfigIO.hasHelpOption(line)) {
        HelpFormatter().printHelp(APP_NAME, options)
        return
      }
      configIO.applyCommandLine(line, config)
      licenseServerOptions.applyCommandLine(line, config)

      // The report goes to stdout while logging goes through log4j, so the XML can be captured on
      // its own.
      println(fetch(config!!))
    } catch (t: Throwable) {
      logger.fatal(t, t)
      exitProcess(1)
    }
  }

  /**
   * Runs a fetch off [config], installs into `<installDir>/config` and
   * `<installDir>/license`, and returns the report as XML. An unreachable server
   * is reported, not thrown.
   */
  internal fun fetch(config: Z9DaemonConfig, installDir: File = File(".")): String {
    val serverUrl = LicenseServerDriver.resolveLicenseServerUrl(config.licenseServerDriverConfig)
    val nodeUuid = config.nodeConfig.nodeUuid
    // A null or blank uuid stops here, before any keystore or network access.
    if (nodeUuid.isNullOrBlank()) {
      return xml("ERROR", "This server has no node uuid.", null)
    }

    // The node's own identity key, created if absent.
    val keystoreConfig = config.identityConfig.keystoreConfig.let {
      KeystoreConfig(resolve(installDir, it.keystore).path, it.keystorePassword)
    }
    val mySubject = SoftwareVersion.getCertificateSubject()
    val nodeIdentitySigner = LicenseServerIdentitySigner(keystoreConfig, mySubject)
    // On failure the report names the resolved keystore path, which helps when a relative path was
    // resolved against installDir.
    if (!nodeIdentitySigner.ensureProvisioned()) {
      return xml(
        "ERROR",
        "This server's identity key could not be created or read (${keystoreConfig.keystore}).",
        null,
      )
    }

    val brandedHooks = BrandedHooksSingleton.licenseHandler
    // The same interface, uuid and hooks feed both the fingerprint sent to the server and the
    // local verification, so the received license is checked against the identity that was sent.
    val alternateNetworkInterface = config.licenseConfig?.alternateNetworkInterface
    val systemFingerprint = SystemFingerprintWriter().writeToHexString(
      SystemFingerprinter.read(alternateNetworkInterface, nodeUuid, brandedHooks)
    )

    // Install paths default to the daemon's own license file and folder config.
    val licenseFilename = config.licenseConfig?.licenseFilename ?: "product.license"
    val licenseFolder = config.licenseConfig?.licenseFolder ?: "license"
    // The signer is passed twice: to the client for its requests and to the fetcher itself.
    val fetcher = LicenseFetcher(
      client = LicenseServerClient(
        serverUrl,
        LicenseStateReporter.loadServerPublicKey(config.licenseServerDriverConfig),
        nodeIdentitySigner,
      ),
      identitySigner = nodeIdentitySigner,
      nodeUuid = nodeUuid,
      mainLicenseFile = File(File(installDir, "config"), licenseFilename),
      licenseFolder = resolve(installDir, licenseFolder),
      verifyLicense = { bytes ->
        val license = LicenseReader().read(ByteArrayInputStream(bytes))
        LicenseVerifier().verify(license, alternateNetworkInterface, nodeUuid, brandedHooks)
        license.trialExpirationDate
      },
    )

    // Only Exceptions from the fetch become an ERROR report here; Errors reach the catch in main.
    return try {
      val result = fetcher.fetch(systemFingerprint)
      // The result attribute is the outcome's enum name, and installed and not-installed files are
      // listed beneath it.
      xml(result.outcome.name, null, result)
    } catch (e: Exception) {
      logger.warn("z9licensefetch: license server unreachable or its reply did not verify: $e", e)
      xml("ERROR", "The license server could not be reached: ${e.message}", null)
    }
  }

  /**
   * Relative paths are taken from installDir and absolute ones are kept, e.g. "license" with
   * installDir "/opt/n" gives "/opt/n/license".
   */
  private fun resolve(installDir: File, path: String): File {
    val f = File(path)
    return if (f.isAbsolute) f else File(installDir, path)
  }

  /**
   * With fetched null the report is just the root element carrying result and, when given,
   * message. Otherwise children follow in list order, installed files first.
   */
  private fun xml(result: String, message: String?, fetched: LicenseFetcher.Result?): String {
    val dbf = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
    val doc = dbf.newDocumentBuilder().newDocument()
    val root = doc.createElementNS(NAMESPACE, "LicenseFetch")
    root.setAttribute("result", result)
    if (message != null) root.setAttribute("message", message)
    doc.appendChild(root)
    fetched?.installed?.forEach { f ->
      root.appendChild(doc.createElementNS(NAMESPACE, "installed").apply {
        setAttribute("role", f.role.name)
        setAttribute("sha256", f.sha256)
        // expiresAt is left out when the file has no expiry.
        f.expiresAt?.let { setAttribute("expiresAt", it) }
        setAttribute("file", f.installedAs.path)
      })
    }
    fetched?.notInstalled?.forEach { f ->
      root.appendChild(doc.createElementNS(NAMESPACE, "notInstalled").apply {
        setAttribute("role", f.role.name)
        setAttribute("sha256", f.sha256)
        setAttribute("reason", f.reason)
      })
    }
    val sw = StringWriter()
    // A default identity transformer writes the DOM indented into the StringWriter.
    TransformerFactory.newInstance().newTransformer().apply {
      setOutputProperty(OutputKeys.INDENT, "yes")
    }.transform(DOMSource(doc), StreamResult(sw))
    return sw.toString()
  }
}
