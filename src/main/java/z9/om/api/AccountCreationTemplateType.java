/*
 * Declares no constants, so a variable of this type can only ever be null.
 */
package z9.om.api;

public enum AccountCreationTemplateType {
}
