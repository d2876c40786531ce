package z9.xml;

import z9.om.cred.Cred;

/** A reference to a {@link Cred} by its id. */
public class CredRef {

	private final Long id;

	public CredRef(Cred cred) {
		this.id = cred.getId();
	}

	@Override
	public String toString() {
		return "CredRef(" + id + ")";
	}
}
