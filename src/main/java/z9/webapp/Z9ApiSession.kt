package z9.webapp

import java.io.Serializable
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCredHolderRef
import z9.om.evt.EvtCredRef
import z9.om.evt.EvtPartitionRef

/**
 * A signed-in web API client. Times are epoch milliseconds; -1 means not set. [data] must be
 * Serializable for the session to be stored.
 */
class Z9ApiSession<T>(
    val apiClientType: String,
    val clientId: String?,
    val user: String?,
    val evtCredRef: EvtCredRef?,
    val evtCredHolderRef: EvtCredHolderRef?,
    val evtAccountRef: EvtAccountRef?,
    val evtPartitionRef: EvtPartitionRef?,
    val token: Long,
    val tokenHandle: Long,
    val loggableToken: String,
    val authenticationTime: Long,
    var expires: Long,
    val hardExpires: Long,
    val data: T
) : Serializable {
    var lastUseMillis: Long = -1
}
