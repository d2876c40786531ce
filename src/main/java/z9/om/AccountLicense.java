/*
 * Two EnumSets of licensed quantifiables and device platforms, both empty at construction; the
 * getters hand out the sets themselves, so callers grant or revoke by changing them in place.
 */
package z9.om;

import java.util.EnumSet;
import java.util.Set;

import z9.license.Quantifiable;
import z9.om.dev.DevPlatform;

/**
 * What an account is licensed for: boolean quantifiables and device platforms.
 */
public class AccountLicense {

	private final Set<Quantifiable> licensedBooleanQuantifiables = EnumSet.noneOf(Quantifiable.class);
	private final Set<DevPlatform> licensedDevPlatforms = EnumSet.noneOf(DevPlatform.class);

	public Set<Quantifiable> getLicensedBooleanQuantifiables() {
		return licensedBooleanQuantifiables;
	}

	public Set<DevPlatform> getLicensedDevPlatforms() {
		return licensedDevPlatforms;
	}
}
