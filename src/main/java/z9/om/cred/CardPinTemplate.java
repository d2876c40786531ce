/*
 * An embeddable value stored in its CredTemplate's row; the technology is stored by constant name,
 * so renaming a CredTechnology constant breaks rows already saved.
 */
package z9.om.cred;

import javax.persistence.Embeddable;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

/** The card / PIN part of a {@link CredTemplate}. */
@Embeddable
public class CardPinTemplate {

	@Enumerated(EnumType.STRING)
	private CredTechnology credTechnology;

	public CredTechnology getCredTechnology() {
		return credTechnology;
	}

	public void setCredTechnology(CredTechnology credTechnology) {
		this.credTechnology = credTechnology;
	}
}
