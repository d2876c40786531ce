package z9.license;

import z9.obfuscation.Obfuscate;
import z9.om.AccountLicense;

/**
 * Fingerprints for this handler use the MAC addresses, the first disk serial number lsblk
 * reports and the DMI system UUID. There is no default account license.
 */
@Obfuscate
public class DefaultLicenseHandler implements LicenseHandler {

	@Override
	public String getFullCmd(SystemFingerprintExecutable systemFingerprintExecutable) {
		switch (systemFingerprintExecutable) {
		case HD_SERIAL_NUM:
			return "lsblk -dno SERIAL";
		case SYSTEM_UUID:
			return "cat /sys/class/dmi/id/product_uuid";
		default:
			return null;
		}
	}

	@Override
	public boolean noMacAddresses() {
		return false;
	}

	@Override
	public boolean noHdSerialNum() {
		return false;
	}

	@Override
	public boolean useNodeUuidAsSystemUuid() {
		return false;
	}

	@Override
	public boolean useNodeUuidAsSystemUuid_IfOtherwiseUnavailable() {
		return false;
	}

	@Override
	public boolean useDefaultGlobalAccountLicense() {
		return false;
	}

	@Override
	public AccountLicense defaultGlobalAdminAccountLicense() {
		return null;
	}
}
