/*
 * An AccountCreationTemplateDataFactory implementation in the zkc5 package that declares no
 * members.
 */
package z9.brand.zkc5;

import z9.db.importexport.demodata.AccountCreationTemplateDataFactory;
import z9.obfuscation.Obfuscate;

@Obfuscate
public class ZKC5AccountCreationTemplateDataFactory implements AccountCreationTemplateDataFactory {
}
