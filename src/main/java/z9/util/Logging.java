package z9.util;

import java.lang.reflect.Method;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.jul.Log4jBridgeHandler;

import z9.presentation.SoftwareVersion;

public final class Logging {

	private Logging() {
	}

	/** Sends java.util.logging records (e.g. from libraries) into log4j. */
	public static void redirectJulLogging() {
		Log4jBridgeHandler.install(true, null, true);
	}

	/** Logs a start line naming the program and this build. */
	public static void banner(Logger logger, String name) {
		logger.info("==== " + name + " (" + SoftwareVersion.BRAND + " " + SoftwareVersion.PRODUCT + " " + SoftwareVersion.VERSION + ") ====");
	}

	/** A log line prefix naming the object, e.g. "[Controller#12] ". */
	public static String logPrefix(Object obj) {
		return "[" + toRefString(obj) + "] ";
	}

	/** Short text naming an object for log lines: its class, its id and its name where it has them. */
	public static String toRefString(Object obj) {
		if (obj == null) {
			return "null";
		}
		Object id = call(obj, "getId");
		Object name = call(obj, "getName");
		return obj.getClass().getSimpleName() + (id != null ? "#" + id : "@" + Integer.toHexString(System.identityHashCode(obj)))
				+ (name != null ? " '" + name + "'" : "");
	}

	private static Object call(Object obj, String getter) {
		try {
			Method m = obj.getClass().getMethod(getter);
			return m.invoke(obj);
		} catch (Exception e) {
			return null;
		}
	}
}
