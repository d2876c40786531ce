package z9.drivers.mercury.om

import z9.om.dev.DevType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.om.dev.types.Sensor
import z9.presentation.StringFormatter

/**
 * The monitors every Mercury / HID AERO panel has on board: its tamper, power and battery. Each
 * is a [Sensor] child of the panel at a fixed address, above the addresses of ordinary inputs.
 */
object MercuryBuiltInMonitors {

    /** The fixed address on the panel of each built-in monitor, by its use. */
    private val ADDRESSES: Map<DevUse, Int> = linkedMapOf(
        DevUse.SENSOR_TAMPER to 1000,
        DevUse.SENSOR_POWER to 1001,
        DevUse.SENSOR_BATTERY to 1002)

    /**
     * New, unsaved [Sensor]s for the built-in monitors [panel] does not have among its stored
     * children, named through [fmt] after the panel. Account, partition and auto properties are
     * left to the caller.
     */
    fun createMissing(panel: Controller, fmt: StringFormatter): List<Sensor> {
        val present = panel.physicalChildren.filter { ADDRESSES[it.devUse] == it.address }.map { it.devUse }
        return ADDRESSES.filterKeys { it !in present }.map { (use, address) ->
            Sensor().apply {
                devType = DevType.SENSOR
                devUse = use
                this.address = address
                physicalParent = panel
                name = fmt.format("MercuryBuiltInMonitors.$use", panel.name)
            }
        }
    }

    /** Whether [sensor] is a panel's built-in monitor: a child of a panel at its use's fixed address. */
    fun isBuiltInMonitor(sensor: Sensor): Boolean =
        sensor.physicalParent?.devType == DevType.IO_CONTROLLER && ADDRESSES[sensor.devUse] == sensor.address
}
