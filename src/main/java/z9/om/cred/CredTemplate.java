/*
 * A JPA entity whose CardPinTemplate is embedded, so the credential technology is a column of this
 * template's own table rather than a separate entity; many Cred rows can reference one template.
 */
package z9.om.cred;

import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/** What the credentials made from it have in common. */
@Entity
public class CredTemplate {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@Embedded
	private CardPinTemplate cardPinTemplate;

	public Long getId() {
		return id;
	}

	public CardPinTemplate getCardPinTemplate() {
		return cardPinTemplate;
	}

	public void setCardPinTemplate(CardPinTemplate cardPinTemplate) {
		this.cardPinTemplate = cardPinTemplate;
	}
}
