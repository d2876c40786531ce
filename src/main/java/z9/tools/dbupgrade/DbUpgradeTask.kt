package z9.tools.dbupgrade

import org.hibernate.Session

/** A change to the stored data, run in the caller's transaction through [Session]. */
interface DbUpgradeTask {
    fun execute(session: Session)
}
