/*
 * The values a CredHolderEmail's type can take, stored by their names.
 */
package z9.om.credholder;

public enum CredHolderEmailType {
	HOME,
	WORK
}
