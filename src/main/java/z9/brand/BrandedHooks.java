/*
 * Defines the set of brand-specific services the application asks for. A branded package supplies
 * them by implementing these getters, usually by extending the default implementation and
 * overriding only what differs.
 */
package z9.brand;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import z9.db.importexport.demodata.AccountCreationTemplateDataFactory;
import z9.license.LicenseHandler;
import z9.meta.ObjectModel;
import z9.obfuscation.Obfuscate;
import z9.om.api.AccountCreationTemplateType;
import z9.om.evt.EvtAccountRef;
import z9.presentation.StringFormatter;
import z9.report.ImportExportFormatMgr;

/**
 * Allows branded (proprietary) packages to specify things in a customized
 * manner, such as a different license handler
 */
@Obfuscate
public interface BrandedHooks {

	BrandedNodeRegistrationHandler getNodeRegistrationHandler();

	/**
	 * Builds the import/export format manager from a formatter, which must be non-null; the
	 * language, object model and account reference may each be null.
	 */
	ImportExportFormatMgr getImportExportFormatMgr(@NonNull StringFormatter stringFormatter,
		@CheckForNull String language, @CheckForNull ObjectModel objectModel,
		@CheckForNull EvtAccountRef evtAccountRef);

	PermissionMgr getPermissionMgr();

	LicenseHandler getLicenseHandler();

	/**
	 * The template type lets an implementation choose a factory per kind of account-creation
	 * template.
	 */
	AccountCreationTemplateDataFactory getAccountCreationTemplateDataFactory(AccountCreationTemplateType accountCreationTemplateType);
}
