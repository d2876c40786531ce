/*
 * A JPA entity for one credential, with a generated id and many-to-one links to the CredTemplate
 * it was made from and to the CredHolder holding it; the class-level annotation from z9.validation
 * applies a constraint to the entity as a whole.
 */
package z9.om.cred;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import z9.om.credholder.CredHolder;
import z9.validation.CredValid_CredTechnologyCredHolderConstraints;

/** A credential, made from a template and held by a credential holder. */
@Entity
@CredValid_CredTechnologyCredHolderConstraints
public class Cred {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	@ManyToOne
	private CredTemplate credTemplate;

	@ManyToOne
	private CredHolder credHolder;

	public Long getId() {
		return id;
	}

	public CredTemplate getCredTemplate() {
		return credTemplate;
	}

	public void setCredTemplate(CredTemplate credTemplate) {
		this.credTemplate = credTemplate;
	}

	public CredHolder getCredHolder() {
		return credHolder;
	}

	public void setCredHolder(CredHolder credHolder) {
		this.credHolder = credHolder;
	}
}
