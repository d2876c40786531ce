/*
 * A JPA entity for a credential holder, with an ID number and lists of phones and emails kept as
 * element collections, each in its own collection table tied to the holder. The getters return the
 * live lists, which start empty, so callers add or remove entries directly.
 */
package z9.om.credholder;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/** A person who holds credentials. */
@Entity
public class CredHolder {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	/** The holder's ID number (e.g. an employee number). */
	private String idNum;

	@ElementCollection
	private List<CredHolderPhone> phones = new ArrayList<>();

	@ElementCollection
	private List<CredHolderEmail> emails = new ArrayList<>();

	public String getIdNum() {
		return idNum;
	}

	public void setIdNum(String idNum) {
		this.idNum = idNum;
	}

	public List<CredHolderPhone> getPhones() {
		return phones;
	}

	public List<CredHolderEmail> getEmails() {
		return emails;
	}
}
