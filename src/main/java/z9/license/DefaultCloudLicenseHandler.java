/*
 * Supplies the license handler's answers for a deployment that uses no hardware identifiers: the
 * MAC address and disk serial checks are turned off, and the node UUID stands in for the system
 * UUID. No fingerprint command is returned. A default global account license is offered only when
 * the multi-account quantifiable passes, and the default admin license is built with a fixed set
 * of features and device platforms.
 */
package z9.license;

import java.util.Set;

import z9.obfuscation.Obfuscate;
import z9.om.AccountLicense;
import z9.om.dev.DevPlatform;

@Obfuscate
public class DefaultCloudLicenseHandler extends DefaultLicenseHandler {

	/**
	 * Returns null for any executable; the argument is not read.
	 */
	@Override
	public String getFullCmd(SystemFingerprintExecutable systemFingerprintExecutable) {
		return null;
	}
	
	/**
	 * This flag and the three after it return true unconditionally.
	 */
	@Override
	public boolean noMacAddresses() {
		return true;
	}

	@Override
	public boolean noHdSerialNum() {
		return true;
	}

	@Override
	public boolean useNodeUuidAsSystemUuid() {
		return true;
	}

	@Override
	public boolean useNodeUuidAsSystemUuid_IfOtherwiseUnavailable() {
		return true;
	}
	
	/**
	 * True only when LicenseFacade.check passes for MULTI_ACCOUNT.
	 */
	@Override
	public boolean useDefaultGlobalAccountLicense() {		
		return LicenseFacade.check(Quantifiable.MULTI_ACCOUNT);
	}

	/**
	 * Builds a new AccountLicense on every call, so a caller can change the result without
	 * affecting later calls. It grants four boolean quantifiables and 26 device platforms.
	 */
	@Override
	public AccountLicense defaultGlobalAdminAccountLicense() {		
		AccountLicense result = new AccountLicense();
		result.getLicensedBooleanQuantifiables().add(Quantifiable.INTEGRATION);
		result.getLicensedBooleanQuantifiables().add(Quantifiable.WIRED_CONTROLLERS);
		result.getLicensedBooleanQuantifiables().add(Quantifiable.DOOR_VISIBLE);
		result.getLicensedBooleanQuantifiables().add(Quantifiable.MULTI_PARTITION);
		// The additions below only take effect if this getter returns the license's own mutable
		// set.
		Set<DevPlatform> devPlatforms = result.getLicensedDevPlatforms();
		devPlatforms.add(DevPlatform.MERCURY);
		devPlatforms.add(DevPlatform.HID_AERO);
		devPlatforms.add(DevPlatform.ASSA_APERIO);
		devPlatforms.add(DevPlatform.Z9_ZKC5);
		devPlatforms.add(DevPlatform.Z9_APOLLO);
		devPlatforms.add(DevPlatform.Z9_MDI);
		devPlatforms.add(DevPlatform.Z9_DORMAKABA);
		devPlatforms.add(DevPlatform.Z9_LOCK);
		devPlatforms.add(DevPlatform.KORELOCK);
		devPlatforms.add(DevPlatform.KORELOCK_TRUESECURE);
		devPlatforms.add(DevPlatform.KORELOCK_KEYINCODE);
		devPlatforms.add(DevPlatform.FATH_TANLOCK);
		devPlatforms.add(DevPlatform.ZK_OMNI);
		devPlatforms.add(DevPlatform.ANY2ANY_LOOP);
		devPlatforms.add(DevPlatform.ALLEGION_ENGAGE);
		devPlatforms.add(DevPlatform.ALLEGION_YONOMI);
		devPlatforms.add(DevPlatform.AUTEC_XMP);
		devPlatforms.add(DevPlatform.LAST_LOCK);
		devPlatforms.add(DevPlatform.ACCESSGRID);
		devPlatforms.add(DevPlatform.BADGEHUB);
		devPlatforms.add(DevPlatform.VIDEO_Z9);
		devPlatforms.add(DevPlatform.VIDEO_EAGLE_EYE);
		devPlatforms.add(DevPlatform.VIDEO_VERKADA);
		devPlatforms.add(DevPlatform.VIDEO_IPRO);
		devPlatforms.add(DevPlatform.SUPREMA);
		devPlatforms.add(DevPlatform.SAFETRUST);
		return result;
	}

}
