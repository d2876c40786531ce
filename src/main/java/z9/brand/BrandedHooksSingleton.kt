/*
 * Forwards every BrandedHooks call to one delegate whose class the z9.brandedHooksClass system
 * property picks. The delegate is built once and kept in a shared field. Z9Daemon calls
 * initInstance while it starts up, and the hooks getter creates the delegate if a call comes
 * earlier.
 */
package z9.brand

import z9.db.importexport.demodata.AccountCreationTemplateDataFactory
import z9.license.LicenseHandler
import z9.meta.ObjectModel
import z9.obfuscation.Obfuscate
import z9.om.api.AccountCreationTemplateType
import z9.om.evt.EvtAccountRef
import z9.presentation.StringFormatter
import z9.report.ImportExportFormatMgr

/**
 * The process's branded hooks. [initInstance] creates the class that the system property
 * `z9.brandedHooksClass` names ([BrandedHooksBase] when unset); every hook is handed to it.
 */
@Obfuscate
object BrandedHooksSingleton : BrandedHooks {

    /**
     * Volatile so that a delegate written on one thread is seen by the unlocked first read in the
     * hooks getter on other threads.
     */
    @Volatile
    private var instance: BrandedHooks? = null

    fun initInstance() {
        val className = System.getProperty("z9.brandedHooksClass") ?: BrandedHooksBase::class.java.name
        // The named class must implement BrandedHooks and have an accessible no-argument
        // constructor, or a reflection exception or ClassCastException is thrown. A second call
        // replaces the delegate.
        instance = Class.forName(className).getDeclaredConstructor().newInstance() as BrandedHooks
    }

    /** Hooks asked for before [initInstance] ran are created then. */
    private val hooks: BrandedHooks
        get() = instance ?: synchronized(this) {
            // Checked again under the lock, so threads racing through this getter create only one
            // delegate.
            if (instance == null) initInstance()
            instance!!
        }

    /**
     * Property syntax calls the delegate's getNodeRegistrationHandler, whose result may be null.
     */
    override fun getNodeRegistrationHandler(): BrandedNodeRegistrationHandler? = hooks.nodeRegistrationHandler

    override fun getImportExportFormatMgr(stringFormatter: StringFormatter, language: String?,
        objectModel: ObjectModel?, evtAccountRef: EvtAccountRef?): ImportExportFormatMgr =
        hooks.getImportExportFormatMgr(stringFormatter, language, objectModel, evtAccountRef)

    override fun getPermissionMgr(): PermissionMgr = hooks.permissionMgr

    override fun getLicenseHandler(): LicenseHandler = hooks.licenseHandler

    override fun getAccountCreationTemplateDataFactory(accountCreationTemplateType: AccountCreationTemplateType): AccountCreationTemplateDataFactory =
        hooks.getAccountCreationTemplateDataFactory(accountCreationTemplateType)
}
