package z9.platform;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import z9.om.dev.DevPlatform;

/**
 * The device platforms this system has enabled (Z9DaemonConfig.getEnabledDevPlatforms); the daemon
 * sets them at start, before the drivers run.
 */
public final class DevPlatformMgr {

	private static volatile Set<DevPlatform> enabledDevPlatforms = EnumSet.noneOf(DevPlatform.class);

	private DevPlatformMgr() {
	}

	public static void setEnabledDevPlatforms(Collection<DevPlatform> devPlatforms) {
		enabledDevPlatforms = devPlatforms.isEmpty() ? EnumSet.noneOf(DevPlatform.class) : EnumSet.copyOf(devPlatforms);
	}

	/** Throws when devPlatform is not among this system's enabled platforms. */
	public static void verifyDevPlatformsContains(DevPlatform devPlatform) {
		if (!enabledDevPlatforms.contains(devPlatform)) {
			throw new IllegalStateException("Device platform not enabled on this system: " + devPlatform);
		}
	}
}
