package z9.om.dev;

public enum DevType {
	/** A panel: the controller that inputs and outputs hang off. */
	IO_CONTROLLER,
	/** An input. */
	SENSOR
}
