/*
 * Holds the Safetrust driver's settings: the executor thread count, the API base URL, the API
 * token and the telephone country code. Every getter is marked @Transient, so these values are
 * kept out of entity persistence but are still written as XML attributes in the declared order.
 * The copy constructor copies the base state and then each of the four fields, so any new field
 * must also be added there. The default constants are not applied here.
 */
package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;

import javax.persistence.Entity;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import z9.meta.annotations.ApiDocumentation;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

@ApiDocumentation("Configuration for the Safetrust Driver (SafetrustDriver).")
@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@XmlType(name = "SafetrustDriverConfig", namespace = "z9security.com",
		propOrder = {"numExecutorThreads", "apiUrl", "apiToken", "countryCode"})
@NoObfuscate(reason = NoObfuscateReason.MULTIPLE)
public class SafetrustDriverConfig extends DriverConfig {

	/** Default Safetrust cloud host. */
	public static final String DEFAULT_API_URL = "https://access.safetrust.com";

	/** Default telephone country code sent with person creation. */
	public static final String DEFAULT_COUNTRY_CODE = "1";

	// Boxed so that null can mean not configured.
	private Integer numExecutorThreads;

	private String apiUrl;

	private String apiToken;

	private String countryCode;

	public SafetrustDriverConfig() {
		super();
	}

	// The base constructor copies the inherited state first, then the driver-specific fields are
	// copied one by one from the source's getters.
	public SafetrustDriverConfig(@NonNull SafetrustDriverConfig src) {
		super(src);
		this.numExecutorThreads = src.getNumExecutorThreads();
		this.apiUrl = src.getApiUrl();
		this.apiToken = src.getApiToken();
		this.countryCode = src.getCountryCode();
	}

	// @Transient excludes the value from entity persistence, while @XmlAttribute still includes it
	// in the XML.
	@XmlAttribute
	@Transient
	public Integer getNumExecutorThreads() {
		return numExecutorThreads;
	}

	public void setNumExecutorThreads(Integer numExecutorThreads) {
		this.numExecutorThreads = numExecutorThreads;
	}

	@XmlAttribute
	@Transient
	public String getApiUrl() {
		return apiUrl;
	}

	public void setApiUrl(String apiUrl) {
		this.apiUrl = apiUrl;
	}

	@XmlAttribute
	@Transient
	public String getApiToken() {
		return apiToken;
	}

	public void setApiToken(String apiToken) {
		this.apiToken = apiToken;
	}

	@XmlAttribute
	@Transient
	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
}
