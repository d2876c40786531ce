package z9.license;

import z9.obfuscation.Obfuscate;

/**
 * The features a license grants (through its bundles) beyond the device platforms.
 */
@Obfuscate
public enum Quantifiable {
	INTEGRATION,
	WIRED_CONTROLLERS,
	DOOR_VISIBLE,
	MULTI_PARTITION,
	MULTI_ACCOUNT
}
