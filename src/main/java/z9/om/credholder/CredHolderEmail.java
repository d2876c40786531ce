/*
 * An embeddable email entry of a CredHolder whose type is stored by constant name; there are no
 * setters, so the constructor fixes both values, and JPA needs the no-argument constructor to load
 * entries.
 */
package z9.om.credholder;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

@Embeddable
public class CredHolderEmail {

	@Enumerated(EnumType.STRING)
	private CredHolderEmailType type;

	private String emailAddress;

	public CredHolderEmail() {
	}

	public CredHolderEmail(CredHolderEmailType type, String emailAddress) {
		this.type = type;
		this.emailAddress = emailAddress;
	}

	public CredHolderEmailType getType() {
		return type;
	}

	public String getEmailAddress() {
		return emailAddress;
	}
}
