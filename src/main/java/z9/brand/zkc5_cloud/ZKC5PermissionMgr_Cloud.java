/*
 * A PermissionMgr implementation in the zkc5_cloud package that declares no members.
 */
package z9.brand.zkc5_cloud;

import z9.brand.PermissionMgr;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class ZKC5PermissionMgr_Cloud implements PermissionMgr {
}
