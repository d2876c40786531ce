/*
 * Customizes the base brand hooks for a cloud brand by substituting its own permission manager,
 * license handler and template data factory. The node registration handler and import/export
 * format manager are inherited from the base class.
 */
package z9.brand.zkc5_cloud;

import z9.brand.BrandedHooksBase;
import z9.brand.PermissionMgr;
import z9.brand.zkc5.ZKC5AccountCreationTemplateDataFactory;
import z9.db.importexport.demodata.AccountCreationTemplateDataFactory;
import z9.license.LicenseHandler;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.api.AccountCreationTemplateType;

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public class ZKC5BrandedHooks_Cloud extends BrandedHooksBase {

    /**
     * The base class still creates its own permission manager and license handler, but the
     * overriding getters below hide them.
     */
    private final ZKC5PermissionMgr_Cloud zkc5PermissionMgr = new ZKC5PermissionMgr_Cloud();
    private final ZKC5LicenseHandler_Cloud licenseHandler = new ZKC5LicenseHandler_Cloud();

    @Override
    public PermissionMgr getPermissionMgr() {
        return zkc5PermissionMgr;
    }

    @Override
    public AccountCreationTemplateDataFactory getAccountCreationTemplateDataFactory(AccountCreationTemplateType accountCreationTemplateType) {
        // As in the base class, the template type is ignored and each call returns a new factory.
        return new ZKC5AccountCreationTemplateDataFactory();
    }

    @Override
    public LicenseHandler getLicenseHandler() {
        return licenseHandler;
    }
}
