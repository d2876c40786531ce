package z9.presentation;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.logging.log4j.Logger;

/**
 * What this build is: brand, product and version (the version comes from the build, through the
 * filtered resource version.properties).
 */
public final class SoftwareVersion {

	public enum Product {
		ACCESS_CONTROL_SERVER
	}

	public static final String BRAND = "Z9";
	public static final Product PRODUCT = Product.ACCESS_CONTROL_SERVER;
	public static final String VERSION = readVersion();

	private SoftwareVersion() {
	}

	/** Subject of the certificates this system makes for itself, such as its identity key's. */
	public static String getCertificateSubject() {
		return "CN=" + PRODUCT + ", O=" + BRAND;
	}

	public static void log(Logger logger) {
		logger.info("Brand: " + BRAND + ", product: " + PRODUCT + ", version: " + VERSION);
	}

	private static String readVersion() {
		try (InputStream is = SoftwareVersion.class.getResourceAsStream("version.properties")) {
			Properties p = new Properties();
			if (is != null) {
				p.load(is);
			}
			return p.getProperty("version", "unknown");
		} catch (IOException e) {
			return "unknown";
		}
	}
}
