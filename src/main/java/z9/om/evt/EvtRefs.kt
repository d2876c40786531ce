package z9.om.evt

import java.io.Serializable

// References by id to the objects an API session acts for.

data class EvtCredRef(val id: Long) : Serializable

data class EvtCredHolderRef(val id: Long) : Serializable

data class EvtAccountRef(val id: Long) : Serializable

data class EvtPartitionRef(val id: Long) : Serializable
