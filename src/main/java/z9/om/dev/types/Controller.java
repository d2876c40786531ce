/*
 * A Dev subclass whose ControllerConfig fields are mapped as columns of this same entity, so they
 * sit in the shared device table.
 */
package z9.om.dev.types;

import javax.persistence.Embedded;
import javax.persistence.Entity;

import z9.om.dev.Dev;

/** A panel. */
@Entity
public class Controller extends Dev {

	@Embedded
	private ControllerConfig controllerConfig;

	public ControllerConfig getControllerConfig() {
		return controllerConfig;
	}

	public void setControllerConfig(ControllerConfig controllerConfig) {
		this.controllerConfig = controllerConfig;
	}
}
