package z9.license;

import java.util.List;

import z9.obfuscation.Obfuscate;

/**
 * What identifies a machine: its MAC addresses (hex, sorted), disk serial number and system
 * UUID; each may be absent (empty list or null).
 */
@Obfuscate
public class SystemFingerprint {

	final List<String> macAddresses;
	final String hdSerialNum;
	final String systemUuid;

	SystemFingerprint(List<String> macAddresses, String hdSerialNum, String systemUuid) {
		this.macAddresses = macAddresses;
		this.hdSerialNum = hdSerialNum;
		this.systemUuid = systemUuid;
	}
}
