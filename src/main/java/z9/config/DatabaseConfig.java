package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * The JDBC URL of the database and the credentials to reach it.
 */
public class DatabaseConfig {

	private String url;
	private String username;
	private String password;

	@XmlAttribute
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@XmlAttribute
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@XmlAttribute
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
