package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Loggers named by text rather than by class name, so their names stay readable in an obfuscated build.
 */
public final class UnobfuscatedLoggerFactory {

	private UnobfuscatedLoggerFactory() {
	}

	/** A logger named pkg.name; cls is the class that logs. */
	public static Logger getLogger(Class<?> cls, String pkg, String name) {
		return LogManager.getLogger(pkg + "." + name);
	}
}
