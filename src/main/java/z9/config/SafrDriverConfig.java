/*
 * Holds the SAFR driver's settings: the base URLs of three separate services, the login
 * credentials, the data directory and two on/off switches for syncing face data. Every getter is
 * @Transient, so the values take part in XML binding in the declared property order but not in
 * entity persistence. The copy constructor copies the base state and then all nine fields. The
 * default URL and directory constants are exposed but not assigned by this class, so unset fields
 * stay null.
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

@ApiDocumentation("Configuration for the SAFR Driver (SafrDriver).")
@Entity
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
@XmlType(name = "SafrDriverConfig", namespace = "z9security.com", propOrder = {"numExecutorThreads", "coviUrl", "cvosUrl",
	"eventsUrl", "userId", "password", "directory", "syncIdPhotoDirectly", "importFacesFromSafr"})
@NoObfuscate(reason = NoObfuscateReason.MULTIPLE)
public class SafrDriverConfig extends DriverConfig {

	/** Default SAFR (RealNetworks) cloud service hosts. */
	public static final String DEFAULT_COVI_URL = "https://covi.real.com";
	// Separate defaults for each service, because the people, face-image and event APIs use
	// different hosts.
	public static final String DEFAULT_CVOS_URL = "https://cvos.real.com";
	public static final String DEFAULT_EVENTS_URL = "https://cv-event.real.com";
	// Default data partition name used when no directory is configured.
	public static final String DEFAULT_DIRECTORY = "main";

	// Boxed, like every field here, so that null means not configured.
	private Integer numExecutorThreads;

	private String coviUrl;

	private String cvosUrl;

	private String eventsUrl;

	private String userId;

	private String password;

	private String directory;
	// The command-line help gives false as the default, but null is possible here until the value
	// is set.
	private Boolean syncIdPhotoDirectly;
	private Boolean importFacesFromSafr;

	public SafrDriverConfig() {
		super();
	}

	// The base constructor copies the inherited state first. Each of the nine fields is then read
	// through its getter, so a new field must be added here as well.
	public SafrDriverConfig(@NonNull SafrDriverConfig src) {
		super(src);
		this.numExecutorThreads = src.getNumExecutorThreads();
		this.coviUrl = src.getCoviUrl();
		this.cvosUrl = src.getCvosUrl();
		this.eventsUrl = src.getEventsUrl();
		this.userId = src.getUserId();
		this.password = src.getPassword();
		this.directory = src.getDirectory();
		// The Boolean fields are copied as the objects themselves, and a null value stays null.
		this.syncIdPhotoDirectly = src.isSyncIdPhotoDirectly();
		this.importFacesFromSafr = src.isImportFacesFromSafr();
	}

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
	public String getCoviUrl() {
		return coviUrl;
	}

	public void setCoviUrl(String coviUrl) {
		this.coviUrl = coviUrl;
	}

	@XmlAttribute
	@Transient
	public String getCvosUrl() {
		return cvosUrl;
	}

	public void setCvosUrl(String cvosUrl) {
		this.cvosUrl = cvosUrl;
	}

	@XmlAttribute
	@Transient
	public String getEventsUrl() {
		return eventsUrl;
	}

	public void setEventsUrl(String eventsUrl) {
		this.eventsUrl = eventsUrl;
	}

	@XmlAttribute
	@Transient
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@XmlAttribute
	@Transient
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	@XmlAttribute
	@Transient
	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	// The getter uses the "is" prefix even though it returns a boxed Boolean. @XmlAttribute is
	// placed on it explicitly.
	@XmlAttribute
	@Transient
	public Boolean isSyncIdPhotoDirectly() {
		return syncIdPhotoDirectly;
	}

	public void setSyncIdPhotoDirectly(Boolean syncIdPhotoDirectly) {
		this.syncIdPhotoDirectly = syncIdPhotoDirectly;
	}

	@XmlAttribute
	@Transient
	public Boolean isImportFacesFromSafr() {
		return importFacesFromSafr;
	}

	public void setImportFacesFromSafr(Boolean importFacesFromSafr) {
		this.importFacesFromSafr = importFacesFromSafr;
	}
}
