/*
 * Supplies the default brand services and serves as the base class for branded variants. The
 * permission manager and license handler are created once per hooks object, while the
 * import/export format manager and template data factory are created on every call. A subclass
 * overrides only the getters it needs and inherits the rest.
 */
package z9.brand;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import z9.db.importexport.demodata.AccountCreationTemplateDataFactory;
import z9.license.DefaultLicenseHandler;
import z9.license.LicenseHandler;
import z9.meta.ObjectModel;
import z9.obfuscation.Obfuscate;
import z9.om.api.AccountCreationTemplateType;
import z9.om.evt.EvtAccountRef;
import z9.presentation.StringFormatter;
import z9.report.DefaultImportExportFormatMgr;
import z9.report.ImportExportFormatMgr;

@Obfuscate
public class BrandedHooksBase implements BrandedHooks {

	/**
	 * One instance per hooks object, so every caller of getPermissionMgr shares the same manager
	 * and any state it holds.
	 */
	private final DefaultPermissionMgr permissionMgr = new DefaultMultiflowPermissionMgr();
	private final DefaultLicenseHandler licenseHandler = new DefaultLicenseHandler();

	@Override
	public BrandedNodeRegistrationHandler getNodeRegistrationHandler() {
		// The default brand has no node registration handler, so callers must handle a null
		// result.
		return null;
	}

	@Override
	public ImportExportFormatMgr getImportExportFormatMgr(@NonNull StringFormatter stringFormatter,
		@CheckForNull String language, @CheckForNull ObjectModel objectModel, @CheckForNull EvtAccountRef evtAccountRef) {

		// Creates a new manager on each call and passes the four arguments through unchanged,
		// nulls included.
		return new DefaultImportExportFormatMgr(stringFormatter, language, objectModel, evtAccountRef);
	}

	@Override
	public PermissionMgr getPermissionMgr() {
		return permissionMgr;
	}

	@Override
	public LicenseHandler getLicenseHandler() {
		return licenseHandler;
	}

	@Override
	public AccountCreationTemplateDataFactory getAccountCreationTemplateDataFactory(AccountCreationTemplateType accountCreationTemplateType) {
		// The template type is ignored: every type gets a new default factory.
		return new DefaultAccountCreationTemplateDataFactory();
	}

}
