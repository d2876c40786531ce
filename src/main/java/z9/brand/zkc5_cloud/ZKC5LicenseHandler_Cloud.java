package z9.brand.zkc5_cloud;

import z9.license.DefaultCloudLicenseHandler;
import z9.obfuscation.Obfuscate;

/**
 * The cloud handler: the fingerprint is the node UUID alone.
 */
@Obfuscate
public class ZKC5LicenseHandler_Cloud extends DefaultCloudLicenseHandler {
}
