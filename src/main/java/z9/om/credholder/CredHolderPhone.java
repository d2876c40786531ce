/*
 * An embeddable phone entry of a CredHolder whose type is stored by constant name; there are no
 * setters, so the constructor fixes both values, and JPA needs the no-argument constructor to load
 * entries.
 */
package z9.om.credholder;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Embeddable
public class CredHolderPhone {

	@Enumerated(EnumType.STRING)
	private CredHolderPhoneType type;

	private String phoneNumber;

	public CredHolderPhone() {
	}

	public CredHolderPhone(CredHolderPhoneType type, String phoneNumber) {
		this.type = type;
		this.phoneNumber = phoneNumber;
	}

	public CredHolderPhoneType getType() {
		return type;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
