/*
 * A stand-in for the license server, which can't be had. It was written from the client's code alone
 * (z9.drivers.licenseserver: LicenseServerClient and the request builders), to try the license fetch
 * and the license server driver against. It always refuses: every verified request is answered with
 * licenseStatus SUSPENDED and no license files.
 *
 * It listens on 127.0.0.1 only. At start it makes its own RSA key and self-signed certificate and writes
 * the certificate (PEM) to --certOut, the file -licsrv_serverCertPath is to name. On /usageReport,
 * /licenseState and /licenseFiles it does the client's exchange for real: it takes the multipart part
 * "file", unzips it, RSA-decrypts key.bin.enc and key.reply.bin.enc, decrypts data.enc, verifies
 * data.sig against the request's instance.identityPublicKey, prints the request and answers with the reply zip: the reply
 * JSON encrypted with the reply passphrase and signed SHA256withRSA. A request that does not decrypt or
 * verify gets HTTP 400 with the reason.
 *
 * Start it from the project folder after `mvn package`:
 *   java -cp "target/classes:target/lib/*" stubs/licenseserver/LicenseServerStandIn.java --port 8543 --certOut /tmp/licsrv/cert.pem
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

import z9.drivers.licenseserver.LicenseServerCrypto;
import z9.util.KeystoreUtil;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class LicenseServerStandIn {

	private static final LicenseServerCrypto CRYPTO = LicenseServerCrypto.INSTANCE;
	private static final String MESSAGE = "Refused by the license server stand-in, which grants no license.";
	private static PrivateKey serverKey;

	public static void main(String[] args) throws Exception {
		int port = 8543;
		File certOut = new File("/tmp/licsrv/cert.pem");
		for (int i = 0; i < args.length; i += 2) {
			if (args[i].equals("--port") && i + 1 < args.length) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--certOut") && i + 1 < args.length) {
				certOut = new File(args[i + 1]);
			} else {
				throw new IllegalArgumentException("usage: --port <port> --certOut <cert.pem>");
			}
		}
		Certificate cert = makeKeyAndCertificate();
		certOut.getAbsoluteFile().getParentFile().mkdirs();
		Files.writeString(certOut.toPath(), "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(cert.getEncoded())
				+ "\n-----END CERTIFICATE-----\n");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		for (String type : List.of("usageReport", "licenseState", "licenseFiles")) {
			server.createContext("/" + type, exchange -> handle(exchange, type));
		}
		server.start();
		System.out.println("License server stand-in listening on http://127.0.0.1:" + port
				+ "; its certificate is in " + certOut);
	}

	/** An RSA key and a self-signed certificate for it, made by the JDK's keytool in a folder deleted after. */
	private static Certificate makeKeyAndCertificate() throws Exception {
		Path dir = Files.createTempDirectory("licsrv");
		Path store = dir.resolve("server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=License server stand-in",
				"-validity", "365", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", "standin")
				.inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore ks = KeystoreUtil.loadKeyStore(store.toString(), "standin", "PKCS12");
		Files.delete(store);
		Files.delete(dir);
		serverKey = (PrivateKey) ks.getKey("server", "standin".toCharArray());
		return ks.getCertificate("server");
	}

	private static void handle(HttpExchange exchange, String type) throws IOException {
		byte[] body;
		int status = 200;
		try {
			body = answer(type, exchange.getRequestHeaders().getFirst("Content-Type"),
					exchange.getRequestBody().readAllBytes());
			exchange.getResponseHeaders().set("Content-Type", "application/zip");
		} catch (Exception e) {
			System.out.println("Refused a /" + type + " request that did not decrypt or verify: " + e);
			body = e.toString().getBytes(UTF_8);
			status = 400;
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static byte[] answer(String type, String contentType, byte[] body) throws Exception {
		Map<String, byte[]> zip = CRYPTO.unzip(filePart(contentType, body));
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, serverKey);
		String passphrase = new String(rsa.doFinal(entry(zip, "key.bin.enc")), US_ASCII);
		String replyPassphrase = new String(rsa.doFinal(entry(zip, "key.reply.bin.enc")), US_ASCII);
		byte[] data = CRYPTO.opensslDecrypt(entry(zip, "data.enc"), passphrase);
		JSONObject request = new JSONObject(new String(data, UTF_8));
		JSONObject instance = request.getJSONObject("instance");

		String pem = instance.getString("identityPublicKey");
		PublicKey identityKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
				Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""))));
		Signature ecdsa = Signature.getInstance("SHA256withECDSA");
		ecdsa.initVerify(identityKey);
		ecdsa.update(data);
		if (!ecdsa.verify(entry(zip, "data.sig"))) {
			throw new SecurityException("data.sig does not verify against the request's identityPublicKey");
		}
		System.out.println("Verified /" + type + " request:\n" + request.toString(2));

		JSONObject reply = new JSONObject()
				.put("requestId", request.getLong("requestId"))
				.put("instance", new JSONObject()
						.put("licenseStatus", "SUSPENDED")
						.put("message", MESSAGE)
						.put("files", new JSONArray()));
		byte[] plain = reply.toString(2).getBytes(UTF_8);
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(serverKey);
		signature.update(plain);
		Map<String, byte[]> replyZip = new LinkedHashMap<>();
		replyZip.put(type + ".reply.json.enc", CRYPTO.opensslEncrypt(plain, replyPassphrase));
		replyZip.put(type + ".reply.json.sha256", signature.sign());
		System.out.println("Answered: SUSPENDED, no license files");
		return CRYPTO.zip(replyZip);
	}

	/** The content of the multipart/form-data part named "file". */
	private static byte[] filePart(String contentType, byte[] body) throws IOException {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
		if (!m.find()) {
			throw new IOException("not multipart/form-data: " + contentType);
		}
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + m.group(1)))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			if (headersEnd >= 0 && part.substring(0, headersEnd).contains("name=\"file\"")) {
				return part.substring(headersEnd + 4, part.length() - 2).getBytes(ISO_8859_1);
			}
		}
		throw new IOException("no multipart part named file");
	}

	private static byte[] entry(Map<String, byte[]> zip, String name) throws IOException {
		byte[] bytes = zip.get(name);
		if (bytes == null) {
			throw new IOException("request zip missing " + name);
		}
		return bytes;
	}
}
