/*
 * Implements AccountCreationTemplateDataFactory and adds no members of its own.
 */
package z9.brand;

import z9.db.importexport.demodata.AccountCreationTemplateDataFactory;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class DefaultAccountCreationTemplateDataFactory implements AccountCreationTemplateDataFactory {
}
