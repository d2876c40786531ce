/*
 * An empty interface: it declares no methods for implementers to provide.
 */
package z9.db.importexport.demodata;

public interface AccountCreationTemplateDataFactory {
}
