package z9.license;

import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import z9.obfuscation.Obfuscate;
import z9.util.Bytes;

/**
 * Reads this machine's fingerprint as the license handler's policy says.
 */
@Obfuscate
public final class SystemFingerprinter {

	private SystemFingerprinter() {}

	/**
	 * With a network interface name, only that interface's MAC address is taken; otherwise
	 * those of every interface that has one and is neither loopback nor virtual.
	 */
	public static SystemFingerprint read(String alternateNetworkInterface, String nodeUuid, LicenseHandler licenseHandler) throws IOException {
		List<String> macAddresses = new ArrayList<String>();
		if (!licenseHandler.noMacAddresses()) {
			List<NetworkInterface> nics;
			if (alternateNetworkInterface != null) {
				NetworkInterface nic = NetworkInterface.getByName(alternateNetworkInterface);
				if (nic == null) {
					throw new IOException("No network interface: " + alternateNetworkInterface);
				}
				nics = List.of(nic);
			} else {
				nics = Collections.list(NetworkInterface.getNetworkInterfaces());
			}
			for (NetworkInterface nic : nics) {
				byte[] mac = nic.getHardwareAddress();
				if (mac != null && mac.length > 0 && (alternateNetworkInterface != null || !nic.isLoopback() && !nic.isVirtual())) {
					macAddresses.add(Bytes.toHexString(mac));
				}
			}
			Collections.sort(macAddresses);
		}
		String hdSerialNum = licenseHandler.noHdSerialNum() ? null : run(licenseHandler.getFullCmd(SystemFingerprintExecutable.HD_SERIAL_NUM));
		String systemUuid = licenseHandler.useNodeUuidAsSystemUuid() ? nodeUuid : run(licenseHandler.getFullCmd(SystemFingerprintExecutable.SYSTEM_UUID));
		if (systemUuid == null && licenseHandler.useNodeUuidAsSystemUuid_IfOtherwiseUnavailable()) {
			systemUuid = nodeUuid;
		}
		return new SystemFingerprint(macAddresses, hdSerialNum, systemUuid);
	}

	/**
	 * The first non-blank line the command prints, or null when there is no command or it
	 * prints nothing (errors are discarded).
	 */
	private static String run(String cmd) throws IOException {
		if (cmd == null) {
			return null;
		}
		Process process = new ProcessBuilder("sh", "-c", cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try (InputStream in = process.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8).lines()
					.map(String::strip).filter(s -> !s.isEmpty()).findFirst().orElse(null);
		}
	}
}
