package z9.config;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlElement;

/**
 * The systems this one was cloned from: their backups may be restored here.
 */
public class CloneConfig {

	private List<CloneSourceConfig> cloneSourceConfigs = new ArrayList<>();

	@XmlElement(name = "cloneSource")
	public List<CloneSourceConfig> getCloneSourceConfigs() {
		return cloneSourceConfigs;
	}
}
