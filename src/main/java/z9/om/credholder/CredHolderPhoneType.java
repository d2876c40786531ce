/*
 * The values a CredHolderPhone's type can take, stored by their names.
 */
package z9.om.credholder;

public enum CredHolderPhoneType {
	MOBILE,
	WORK
}
