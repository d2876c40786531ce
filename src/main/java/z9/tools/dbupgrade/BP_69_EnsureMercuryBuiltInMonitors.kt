package z9.tools.dbupgrade

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.db.DbFacade
import z9.drivers.mercury.om.MercuryBuiltInMonitors
import z9.om.ObjPropertyAuto
import z9.om.dev.DevPlatform
import z9.om.dev.DevType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.om.dev.types.Sensor
import z9.presentation.StringFormatter
import z9.util.Logging

/**
 * Creates the missing built-in monitor [Sensor]s (see [MercuryBuiltInMonitors]) on every
 * existing Mercury / HID AERO panel and saves them through the given [Session]. Also warns
 * about ordinary inputs on Mercury marked as tamper / power / battery, which are not
 * built-in monitors.
 *
 * Only panels of type [DevType.IO_CONTROLLER] without a sub-type on the Mercury or HID AERO
 * platforms are considered; when there are none, nothing is created.
 */
object BP_69_EnsureMercuryBuiltInMonitors : DbUpgradeTask {

    /**
     * The query's only filters are type IO_CONTROLLER, a null sub-type and the Mercury or HID AERO
     * platform, so other controller types are never touched.
     */
    override fun execute(session: Session) {
        @Suppress("UNCHECKED_CAST")
        val panels: List<Controller> = session.createCriteria(Controller::class.java)
            .add(Restrictions.eq(ObjPropertyAuto.Dev.devType.propertyName, DevType.IO_CONTROLLER))
            .add(Restrictions.isNull(ObjPropertyAuto.Dev.devSubType.propertyName))
            .add(Restrictions.`in`(ObjPropertyAuto.Dev.devPlatform.propertyName, listOf(DevPlatform.MERCURY, DevPlatform.HID_AERO)))
            .list() as List<Controller>

        var created = 0
        for (panel in panels) {
            // Use the panel's configured language, else the default formatter.
            val fmt = panel.controllerConfig?.language?.let { StringFormatter(it) } ?: StringFormatter
            // The monitors come back unsaved; the loop below is the only place they are saved.
            val monitors = MercuryBuiltInMonitors.createMissing(panel, fmt)
            // Account, partition and auto properties must be set before session.save so each
            // monitor is stored with the panel's account and partition.
            DbFacade.setAccountOnAll(monitors, panel.account)
            DbFacade.setPartitionOnAll(monitors, panel.partition)
            DbFacade.setAutoPropertiesOnAll(monitors)

            for (m in monitors) {
                session.save(m)
                // One line is logged per created monitor, naming its use and address on the panel.
                logger.info(Logging.logPrefix(panel) + "Creating built-in ${m.devUse} monitor at address ${m.address} for ${Logging.toRefString(panel)}")
                created++
            }
        }
        // The summary is skipped when nothing was created, including when no panel matched.
        if (created > 0) {
            logger.info("Created $created built-in monitor Sensors for existing Mercury panels")
        }
        // The warnings run on every execution, even when no panel matched.
        warnUnsupportedMonitorInputs(session)
    }

    /**
     * Logs a warning for each input on Mercury / AERO controllers whose use is *tamper*, *power*
     * or *battery* but which is not one of the panel's own built-in monitors. Read-only apart
     * from the log output.
     */
    private fun warnUnsupportedMonitorInputs(session: Session) {
        @Suppress("UNCHECKED_CAST")
        val inputs: List<Sensor> = session.createCriteria(Sensor::class.java)
            .add(Restrictions.`in`(ObjPropertyAuto.Dev.devUse.propertyName, listOf(DevUse.SENSOR_TAMPER, DevUse.SENSOR_POWER, DevUse.SENSOR_BATTERY)))
            .add(Restrictions.`in`(ObjPropertyAuto.Dev.devPlatform.propertyName, listOf(DevPlatform.MERCURY, DevPlatform.HID_AERO)))
            .list() as List<Sensor>

        for (input in inputs) {
            // Built-in monitors share these uses, so without this check every panel's own monitors
            // would also be reported.
            if (MercuryBuiltInMonitors.isBuiltInMonitor(input)) {
                // Built-in monitors are supported; only ordinary inputs are reported.
                continue
            }
            logger.warn(Logging.logPrefix(input) + "Unsupported Mercury input with use ${input.devUse}: ${Logging.toRefString(input)} on ${Logging.toRefString(input.physicalParent)}. " +
                "Mercury does not support an ordinary input as tamper / power / battery; it is no longer reported and will " +
                "fail validation on its next save until its use is changed. The panel's own tamper / power / battery are " +
                "reported through its built-in monitors.")
        }
    }

    private val logger = LogManager.getLogger(BP_69_EnsureMercuryBuiltInMonitors::class.java)!!
}
