package z9.om.dev.types;

import javax.persistence.Embeddable;

@Embeddable
public class ControllerConfig {

	/** The language the panel's texts are in (e.g. "de"), or null for the default. */
	private String language;

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
