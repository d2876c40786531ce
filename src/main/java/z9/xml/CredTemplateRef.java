package z9.xml;

import z9.om.cred.CredTemplate;

/** A reference to a {@link CredTemplate} by its id. */
public class CredTemplateRef {

	private final Long id;

	public CredTemplateRef(CredTemplate credTemplate) {
		this.id = credTemplate.getId();
	}

	@Override
	public String toString() {
		return "CredTemplateRef(" + id + ")";
	}
}
