/*
 * Holds a host and a port, bound as XML attributes; Z9Daemon hands both to DistributedCache.
 */
package z9.config;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * The Redis server that holds the distributed cache.
 */
public class RedisConfig {

	private String host;
	/**
	 * Boxed, so a missing attribute leaves it null.
	 */
	private Integer port;

	@XmlAttribute
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	@XmlAttribute
	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}
}
