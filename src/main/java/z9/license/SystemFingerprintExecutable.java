package z9.license;

import z9.obfuscation.Obfuscate;

/** The values of a system fingerprint that are read by running a command. */
@Obfuscate
public enum SystemFingerprintExecutable {
	HD_SERIAL_NUM,
	SYSTEM_UUID
}
