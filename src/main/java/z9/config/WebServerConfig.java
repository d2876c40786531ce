/*
 * A mutable settings bean used only through its getters and setters. It has no XML binding
 * annotations, and nothing here checks the values.
 */
package z9.config;

/** Where and how a z9.webserver.WebServer listens. */
public class WebServerConfig {

	/**
	 * A primitive, so it reads 0 until setListenPort is called.
	 */
	private int listenPort;

	/**
	 * Null until set.
	 */
	private String listenHost;

	/**
	 * Like useAuthorization, this is false on a new instance.
	 */
	private boolean useHttps;

	private boolean useAuthorization;

	// False asks for a denial-of-service filter in front of the servlets.
	private boolean noDOSFilter;

	public int getListenPort() {
		return listenPort;
	}

	public void setListenPort(int listenPort) {
		this.listenPort = listenPort;
	}

	public String getListenHost() {
		return listenHost;
	}

	public void setListenHost(String listenHost) {
		this.listenHost = listenHost;
	}

	public boolean isUseHttps() {
		return useHttps;
	}

	public void setUseHttps(boolean useHttps) {
		this.useHttps = useHttps;
	}

	public boolean isUseAuthorization() {
		return useAuthorization;
	}

	public void setUseAuthorization(boolean useAuthorization) {
		this.useAuthorization = useAuthorization;
	}

	public boolean isNoDOSFilter() {
		return noDOSFilter;
	}

	public void setNoDOSFilter(boolean noDOSFilter) {
		this.noDOSFilter = noDOSFilter;
	}
}
