package z9.om.dev;

/** What a device is used for. */
public enum DevUse {
	SENSOR_TAMPER,
	SENSOR_POWER,
	SENSOR_BATTERY
}
