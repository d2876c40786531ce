package z9.license;

import java.util.List;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.dev.DevPlatform;

/**
 * A part of a license, named in the license file's bundles line. Each bundle grants
 * device platforms and quantifiables.
 */
@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
public enum Bundle {
	CORE(List.of(DevPlatform.CORE), List.of(Quantifiable.DOOR_VISIBLE)),
	WIRED_CONTROLLERS(List.of(DevPlatform.MERCURY, DevPlatform.HID_AERO), List.of(Quantifiable.WIRED_CONTROLLERS)),
	INTEGRATION(List.of(), List.of(Quantifiable.INTEGRATION)),
	MULTI_PARTITION(List.of(), List.of(Quantifiable.MULTI_PARTITION)),
	MULTI_ACCOUNT(List.of(), List.of(Quantifiable.MULTI_ACCOUNT));

	private final List<DevPlatform> devPlatforms;
	private final List<Quantifiable> quantifiables;

	Bundle(List<DevPlatform> devPlatforms, List<Quantifiable> quantifiables) {
		this.devPlatforms = devPlatforms;
		this.quantifiables = quantifiables;
	}

	/**
	 * Whether a second copy of this bundle adds to the first. None of these bundles carries a
	 * count, so a copy adds nothing and merging skips it.
	 */
	public boolean isOnlyAdditive() {
		return false;
	}

	public boolean grants(DevPlatform devPlatform) {
		return devPlatforms.contains(devPlatform);
	}

	public boolean grants(Quantifiable quantifiable) {
		return quantifiables.contains(quantifiable);
	}
}
