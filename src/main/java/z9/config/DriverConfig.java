package z9.config;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlTransient;

/**
 * Base of the driver configurations: whether the driver runs.
 */
@XmlTransient
public class DriverConfig {

	// Null means not configured.
	private Boolean run;

	public DriverConfig() {
	}

	public DriverConfig(@NonNull DriverConfig src) {
		this.run = src.getRun();
	}

	@XmlAttribute
	public Boolean getRun() {
		return run;
	}

	public void setRun(Boolean run) {
		this.run = run;
	}
}
